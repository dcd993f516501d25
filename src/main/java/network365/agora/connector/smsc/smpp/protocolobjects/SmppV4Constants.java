package network365.agora.connector.smsc.smpp.protocolobjects;

/**
 * SMPP constants for version 4
 *
 */

public class SmppV4Constants extends SmppConstants
{
   /**
    * Names for the contents of the PDU header
    */
   public interface PduHeaderParameters
   {
      /**
       * Names for the command status values
       */
      public interface CommandStatus
      {
       /**
        * Interface fields are implicitly public, static and final, and the nested interfaces only
        * group names, as in PduHeaderParameters.CommandStatus.ESME_ROK. The status codes are
        * sparse: 0x10, 0x15 to 0x17 and others are unassigned. They therefore suit equality tests
        * or maps, but not dense array indexing.
        */
       public static final int ESME_ROK              = 0x00000000;  // No errors
       public static final int ESME_RINVMSGLEN       = 0x00000001;  // Message too long
       public static final int ESME_RINVCMDLEN       = 0x00000002;  // Command too long
       public static final int ESME_RINVCMDID        = 0x00000003;  // Invalid command ID.
       public static final int ESME_RINVBNDSTS       = 0x00000004;  // Incorrect BIND status for given command
       public static final int ESME_RALYBND          = 0x00000005;  // ESME Already in bound state
       public static final int ESME_RINVPRTFLG       = 0x00000006;  // Invalid priority flag
       public static final int ESME_RINVREGDLVFLG    = 0x00000007;  // Invalid registered delivery flag
       public static final int ESME_RSYSERR          = 0x00000008;  // System error
       public static final int ESME_RINVPAR          = 0x00000009;  // The parameter was invalid
       public static final int ESME_RINVSRCADR       = 0x0000000A;  // Invalid source address
       public static final int ESME_RINVDSTADR       = 0x0000000B;  // Invalid destination address
       public static final int ESME_RINVMSGID        = 0x0000000C;  // Message ID is invalid
       public static final int ESME_RINVPASWD        = 0x0000000D;  // Bind failed, bad password
       public static final int ESME_RINVPASWDLEN     = 0x0000000E;  // Password length is too long
       public static final int ESME_RINVSYSIDSRV     = 0x0000000F;  // Invalid system id
       public static final int ESME_RCNTCANMSG       = 0x00000011;  // Can't cancel message
       public static final int ESME_RINVDATFMT       = 0x00000012;  // Invalid data coding
       public static final int ESME_RCNTREPMSG       = 0x00000013;  // Can't replace message
       public static final int ESME_RMSGQFUL         = 0x00000014;  // Message queue is full
       public static final int ESME_RINVREPADDR      = 0x00000018;  // Reply address not allowed
       public static final int ESME_RINVADRLEN       = 0x00000022;  // Address length is invalid
       public static final int ESME_RINVNUMDESTS     = 0x00000033;  // Number of destinations is invalid
       public static final int ESME_RINVDLNAME       = 0x00000034;  // Distribution list name is invalid
       public static final int ESME_RINVSUBREP       = 0x00000042;  // Incorrect submit or deliver command parameter combination
       public static final int ESME_RCNTSUBDL        = 0x00000044;  // Submitter is not authorized on the distribution
       public static final int ESME_RSUBMITFAIL      = 0x00000045;  // Submit or deliver of DL PDU failed
       public static final int ESME_RINVSRCADDRLEN   = 0x00000046;  // The source address is too long
       public static final int ESME_RINVDSTADDRLEN   = 0x00000047;  // The destination address is too long
       public static final int ESME_RINVSRCTON       = 0x00000048;  // The source TON is invalid
       public static final int ESME_RINVSRCNPI       = 0x00000049;  // The source NPI is invalid
       public static final int ESME_RINVDSTTON       = 0x00000050;  // The destinataion TON is invalid
       public static final int ESME_RINVDSTNPI       = 0x00000051;  // The destination NPI is invalid
       public static final int ESME_RINVSYSTYP       = 0x00000053;  // The system type is invalid
       public static final int ESME_RINVREPFLAG      = 0x00000054;  // The message replacement flag is invalid.
       public static final int ESME_RINVNUMMSGS      = 0x00000055;  // The number of messages is too large or out of range
       public static final int ESME_RLIMITEXCEED     = 0x00000056;  // The limit for the interface has been exceeded.
       public static final int ESME_RTXNOTALLOWD     = 0x00000057;  // Transaction operations are not allowed.
       public static final int ESME_RTHROTTLEXCD     = 0x00000058;  // Message throughput exceeded for this interface.
       public static final int ESME_RTXEXCEED        = 0x00000060;  // Exceeded the number of permissible open transactions.
       public static final int ESME_RINVSCHED        = 0x00000061;  // The schedule time is invalid or beyond the permissible range.
       public static final int ESME_RINVEXPIRY       = 0x00000062;  // The expiry time is invalid or beyond the permissible range.
       public static final int ESME_RINVPREDEFMSG    = 0x00000063;  // The predefined message identifier is invalid.
       public static final int ESME_RINVTON          = 0x00000064;  // The TON value is not valid in this context.
       public static final int ESME_RINVNPI          = 0x00000065;  // The NPI value is not valid in this context.
       public static final int ESME_RX_R_APPN        = 0x00000066;  // The application specific reject code in the X_R_MSGID PVAR.
       public static final int ESME_RQUERYFAIL       = 0x00000067;  // The query has failed.
       public static final int ESME_RUGTHROTTLED     = 0x0000009D;  // The sender's access to User Groups has been throttled graded.
       public static final int ESME_RDLNOTALLOW      = 0x0000009E;  // Specified DL is restricted and this ESME is not allowed to use it.
       public static final int ESME_RINVOPTPAR       = 0x0000009F;  // Optional parameter not allowed
       public static final int ESME_RINVOPTPARLEN    = 0x000000A0;  // Invalid optional parameter length
       public static final int ESME_RINVOPTPARFACMSK = 0x000000A1;  // An optional parameter value is invalid for the specified facility mask (fac_mask)
       public static final int ESME_RINVOPTPARCMD    = 0x000000A2;  // An optional parameter value is not allowed for the specified command_id
       public static final int ESME_RINVMSGMODE      = 0x000000A3;  // The message mode is invalid.
       public static final int ESME_RINVMSGREF       = 0x000000A4;  // Invalid src_msg_mode_reference
       public static final int ESME_RINVPRTLEVEL     = 0x000000A5;  // Invalid src_ref_num
       public static final int ESME_RINVREGDLVMODE   = 0x000000A6;  // Invalid regdlv_mode
       public static final int ESME_RINVVLDPRD       = 0x000000A7;  // Invalid msg_vld_prd
       public static final int ESME_RINVDTACODE      = 0x000000A8;  // Invalid data_coding
       public static final int ESME_RINVMSGCLASS     = 0x000000A9;  // Invalid msg_class
       public static final int ESME_RINVTELINTWORK   = 0x000000AA;  // Invalid esm_class
       public static final int ESME_RINVDFTMSGID     = 0x000000AB;  // Invalid default_msg_id
       public static final int ESME_RMSGNOTFOUND     = 0x000000AC;  // The specified message was not found
       public static final int ESME_RCNTCANALL       = 0x000000AD;  // The Cancel All attempt failed
       public static final int ESME_RINVMULTI        = 0x000000AE;  // The multi part parameters are invalid
       public static final int ESME_RLISTEXPAND      = 0x000000AF;  // Operation failed - List will be expanded
       public static final int ESME_RCNTIDUG         = 0x000000B0;  // ESME does not suport I/DUG operations
       /**
        * This is the highest code defined here. A received status outside this list has no named
        * constant.
        */
       public static final int ESME_RUNKNOWNERR      = 0x000000FF;  // An unknown error.
      }
    }

   /**
    * Fixed length (mandatory) field parameter values
    */
   public interface PduMandatoryParameters
   {
      /**
       * The numbers below are plain lengths. Callers use them as
       * PduMandatoryParameters.AddressRange.LENGTH_MAX and
       * PduMandatoryParameters.MsgReference.LENGTH.
       */
      public static interface AddressRange
      {
       public static final int LENGTH_MAX         = 41;
      }

      public static interface MsgReference
      {
       public static final int LENGTH             = 9;
      }
   }

   /**
    * Command IDs
    */
   public interface CommandId
   {
       /**
        * Each response ID is its request ID with bit 0x80000000 set. For example, SUBMIT_SM
        * 0x00010004 becomes SUBMIT_SM_RESP 0x80010004. NACK has the same form with low part 0x0000
        * and no matching request. Java int is signed, so every response ID is negative. Compare
        * IDs with == or test the 0x80000000 bit, rather than ordering them with < or >.
        */
       public static final int NACK                = 0x80010000;
       public static final int BIND_RECEIVER       = 0x00010001;
       public static final int BIND_RECEIVER_RESP  = 0x80010001;
       public static final int BIND_TRANSMITTER    = 0x00010002;
       public static final int BIND_TRANSMITTER_RESP = 0x80010002;
       public static final int QUERY_SM              = 0x00010003;
       public static final int QUERY_SM_RESP         = 0x80010003;
       public static final int SUBMIT_SM             = 0x00010004;
       public static final int SUBMIT_SM_RESP        = 0x80010004;
       public static final int DELIVER_SM            = 0x00010005;
       public static final int DELIVER_SM_RESP       = 0x80010005;
       public static final int UNBIND                = 0x00010006;
       public static final int UNBIND_RESP           = 0x80010006;
       public static final int REPLACE_SM            = 0x00010007;
       public static final int REPLACE_SM_RESP       = 0x80010007;
       public static final int CANCEL_SM             = 0x00010008;
       public static final int CANCEL_SM_RESP        = 0x80010008;
       public static final int DELIVERY_RECEIPT      = 0x00010009;
       public static final int DELIVERY_RECEIPT_RESP = 0x80010009;
       public static final int ENQUIRE_LINK          = 0x0001000A;
       public static final int ENQUIRE_LINK_RESP     = 0x8001000A;
       /**
        * OUTBIND has no response ID listed here.
        */
       public static final int OUTBIND               = 0x0001000B;
   }

   /**
    * Content encodings for application messages
    */
   public interface DataCoding
   {
    /**
     * These codes fit in one octet, inside the 0..0xFF range that SmppV4Integer1Byte accepts.
     * Codes 6, 7, 9 and 10 are not assigned here.
     */
    public static final int GSM_DEFAULT_ALPHABET  = 0;
    public static final int IA5_ASCII             = 1;
    public static final int BINARY_8BIT_DATA      = 2;
    public static final int EXTENDED_ASCII_8BIT   = 3;
    public static final int SHIFT_JIS_16BIT       = 4;
    public static final int JIS_16BIT             = 5;
    public static final int UCS2                  = 8;
    public static final int BCD                   = 11;
   }

   /**
    * Each name here pairs with the DataCoding constant of the same identifier.
    * GSM_DEFAULT_ALPHABET and BINARY_8BIT_DATA have no entry.
    */
   public interface ContentEncodingNames
   {
    public static final String  IA5_ASCII           = "ASCII";
    public static final String  EXTENDED_ASCII_8BIT = "ExtendedASCII";
    public static final String  SHIFT_JIS_16BIT     = "SHIFT_JIS";
    public static final String  JIS_16BIT           = "JIS0208";
    /**
     * UCS2 maps to big-endian UTF-16, which is two octets per character with no byte order mark.
     */
    public static final String  UCS2                = "UTF-16BE";
    public static final String  BCD                 = "";
   }

}
