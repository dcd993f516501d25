/*
 * Collects the SMPP protocol's numeric and string constants in nested interfaces whose nesting
 * follows a PDU's layout: header fields, mandatory body parameters, then optional tag-length-value
 * parameters. Nothing here holds state or runs logic; other code reads these compile-time
 * constants to build, parse and check PDUs. Each parameter interface pairs its size limits
 * (LENGTH, LENGTH_MIN and LENGTH_MAX, or MIN and MAX) with a nested Value interface of codes.
 * Where one byte packs several subfields, Value pairs each *_MASK with the codes that can appear
 * under it. Version-dependent bounds sit in Smpp33 and Smpp34 sub-interfaces, and the caller picks
 * the one that matches the bound interface version.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

/**
 * Every field declared in these interfaces is implicitly public, static and final, and each one is
 * initialised with a constant expression. Java therefore inlines the values into every class that
 * reads them, so changing a value here takes effect only after all of those readers are
 * recompiled. Java bytes and shorts are signed: a constant written as (byte)0x80 or (short)0x8000
 * or above holds a negative number, and it only compares correctly against a value of the same
 * type.
 */
public class SmppConstants {

    /**
     * Groups the four fixed header fields, one nested interface each, in header order: Length,
     * CommandId, CommandStatus and SequenceNumber.
     */
    public interface PduHeaderParameters {

        /**
         * The header is four 32-bit fields of 4 bytes each, so 4 x 4 = 16 bytes. The body length
         * is command_length minus 16; for example, a command_length of 33 leaves 17 body bytes. A
         * command_length below 16 cannot even hold a header, and a body of 0 bytes is possible,
         * for example for an ENQUIRE_LINK.
         */
        public static final int LENGTH = 16;

        public interface Length {}

        /**
         * Each *_RESP id is its request id with the top bit set; for example, SUBMIT_SM 0x00000004
         * | 0x80000000 gives SUBMIT_SM_RESP 0x80000004. As Java ints, all response ids and
         * GENERIC_NACK are negative, so id < 0, or (id & 0x80000000) != 0, tells a response from a
         * request. GENERIC_NACK equals Integer.MIN_VALUE and has no request partner. OUTBIND and
         * ALERT_NOTIFICATION have no *_RESP constant here. All ids are distinct, so they can serve
         * as switch case labels.
         */
        public interface CommandId {

            public static final int GENERIC_NACK                       = 0x80000000;
            public static final int BIND_RECEIVER                      = 0x00000001;
            public static final int BIND_RECEIVER_RESP                 = 0x80000001;
            public static final int BIND_TRANSMITTER                   = 0x00000002;
            public static final int BIND_TRANSMITTER_RESP              = 0x80000002;
            public static final int QUERY_SM                           = 0x00000003;
            public static final int QUERY_SM_RESP                      = 0x80000003;
            public static final int SUBMIT_SM                          = 0x00000004;
            public static final int SUBMIT_SM_RESP                     = 0x80000004;
            public static final int DELIVER_SM                         = 0x00000005;
            public static final int DELIVER_SM_RESP                    = 0x80000005;
            public static final int UNBIND                             = 0x00000006;
            public static final int UNBIND_RESP                        = 0x80000006;
            public static final int REPLACE_SM                         = 0x00000007;
            public static final int REPLACE_SM_RESP                    = 0x80000007;
            public static final int CANCEL_SM                          = 0x00000008;
            public static final int CANCEL_SM_RESP                     = 0x80000008;
            public static final int BIND_TRANSCEIVER                   = 0x00000009;
            public static final int BIND_TRANSCEIVER_RESP              = 0x80000009;
            public static final int OUTBIND                            = 0x0000000B;
            public static final int ENQUIRE_LINK                       = 0x00000015;
            public static final int ENQUIRE_LINK_RESP                  = 0x80000015;
            public static final int SUBMIT_MULTI                       = 0x00000021;
            public static final int SUBMIT_MULTI_RESP                  = 0x80000021;
            public static final int ALERT_NOTIFICATION                 = 0x00000102;
            public static final int DATA_SM                            = 0x00000103;
            public static final int DATA_SM_RESP                       = 0x80000103;

        }

        /**
         * ESME_ROK, which is zero, is the only success code; every other status is an error. The
         * gaps marked Reserved have no constant, so a status that arrives from one of those
         * ranges, or from the extension and vendor ranges above 0xFF, matches no name here. Any
         * switch over these values therefore needs a default branch. All the named codes fit in
         * the lowest byte, from 0x00 up to 0xFF.
         */
        public interface CommandStatus {

            public static final int ESME_ROK                 = 0x00000000;     // No Error
            public static final int ESME_RINVMSGLEN          = 0x00000001;     // Message Length is invalid
            public static final int ESME_RINVCMDLEN          = 0x00000002;     // Command Length is invalid
            public static final int ESME_RINVCMDID           = 0x00000003;     // Invalid Command ID
            public static final int ESME_RINVBNDSTS          = 0x00000004;     // Incorrect BIND Status for given command
            public static final int ESME_RALYBND             = 0x00000005;     // ESME Already in Bound State
            public static final int ESME_RINVPRTFLG          = 0x00000006;     // Invalid Priority Flag
            public static final int ESME_RINVREGDLVFLG       = 0x00000007;     // Invalid Registered Delivery Flag
            public static final int ESME_RSYSERR             = 0x00000008;     // System Error
                                                              //               0x00000009;       Reserved
            public static final int ESME_RINVSRCADR          = 0x0000000A;     // Invalid Source Address
            public static final int ESME_RINVDSTADR          = 0x0000000B;     // Invalid Dest Addr
            public static final int ESME_RINVMSGID           = 0x0000000C;     // Message ID is invalid
            public static final int ESME_RBINDFAIL           = 0x0000000D;     // Bind Failed
            public static final int ESME_RINVPASWD           = 0x0000000E;     // Invalid Password
            public static final int ESME_RINVSYSID           = 0x0000000F;     // Invalid System ID
                                                              //               0x00000010;       Reserved
            public static final int ESME_RCANCELFAIL         = 0x00000011;     // Cancel SM Failed
                                                              //               0x00000012;       Reserved
            public static final int ESME_RREPLACEFAIL        = 0x00000013;     // Replace SM Failed
            public static final int ESME_RMSGQFUL            = 0x00000014;     // Message Queue Full
            public static final int ESME_RINVSERTYP          = 0x00000015;     // Invalid Service Type
                                                              //               0x00000016 - 0x00000032; Reserved
            public static final int ESME_RINVNUMDESTS        = 0x00000033;     // Invalid number of destinations
            public static final int ESME_RINVDLNAME          = 0x00000034;     // Invalid Distribution List name
                                                              //               0x00000035 - 0x0000003F; Reserved
            public static final int ESME_RINVDESTFLAG        = 0x00000040;     // Destination flag is invalid (submit_multi)
                                                              //               0x00000041;       Reserved
            public static final int ESME_RINVSUBREP          = 0x00000042;     // Invalid 'submit with replace' request (i.e. submit_sm with replace_if_present_flag set)
            public static final int ESME_RINVESMCLASS        = 0x00000043;     // Invalid esm_class field data
            public static final int ESME_RCNTSUBDL           = 0x00000044;     // Cannot Submit to Distribution List
            public static final int ESME_RSUBMITFAIL         = 0x00000045;     // submit_sm or submit_multi failed
                                                              //               0x00000046 - 0x00000047;         Reserved
            public static final int ESME_RINVSRCTON          = 0x00000048;     // Invalid Source address TON
            public static final int ESME_RINVSRCNPI          = 0x00000049;     // Invalid Source address NPI
                                                              //               0x0000004A - 0x0000004F;         Reserved
            public static final int ESME_RINVDSTTON          = 0x00000050;     // Invalid Destination address TON
            public static final int ESME_RINVDSTNPI          = 0x00000051;     // Invalid Destination address NPI
                                                              //               0x00000052;       Reserved
            public static final int ESME_RINVSYSTYP          = 0x00000053;     // Invalid system_type field
            public static final int ESME_RINVREPFLAG         = 0x00000054;     // Invalid replace_if_present flag
            public static final int ESME_RINVNUMMSGS         = 0x00000055;     // Invalid number of messages
                                                              //               0x00000056 - 0x00000057;         Reserved
            public static final int ESME_RTHROTTLED          = 0x00000058;     // Throttling error (ESME has exceeded allowed message limits)
                                                              //               0x00000059 - 0x00000060;         Reserved
            public static final int ESME_RINVSCHED           = 0x00000061;     // Invalid Scheduled Delivery Time
            public static final int ESME_RINVEXPIRY          = 0x00000062;     // Invalid message validity period (Expiry time)
            public static final int ESME_RINVDFTMSGID        = 0x00000063;     // Predefined Message Invalid or Not Found
            public static final int ESME_RX_T_APPN           = 0x00000064;     // ESME Receiver Temporary App Error Code
            public static final int ESME_RX_P_APPN           = 0x00000065;     // ESME Receiver Permanent App Error Code
            public static final int ESME_RX_R_APPN           = 0x00000066;     // ESME Receiver Reject Message Error Code
            public static final int ESME_RQUERYFAIL          = 0x00000067;     // query_sm request failed
                                                              //               0x00000068 - 0x000000BF;         Reserved
            public static final int ESME_RINVOPTPARSTREAM    = 0x000000C0;     // Error in the optional part of the PDU Body.
            public static final int ESME_ROPTPARNOTALLWD     = 0x000000C1;     // Optional Parameter not allowed
            public static final int ESME_RINVPARLEN          = 0x000000C2;     // Invalid Parameter Length.
            public static final int ESME_RMISSINGOPTPARAM    = 0x000000C3;     // Expected Optional Parameter missing
            public static final int ESME_RINVOPTPARAMVAL     = 0x000000C4;     // Invalid Optional Parameter Value
                                                              //               0x000000C5 - 0x000000FD;         Reserved
            public static final int ESME_RDELIVERYFAILURE    = 0x000000FE;     // Delivery Failure (used for data_sm_resp)
            public static final int ESME_RUNKNOWNERR         = 0x000000FF;     // Unknown Error
                                                              //               0x00000400 - 0x000004FF;         Reserved for SMPP extension
                                                              //               0x00000500 - 0x000005FF;         Reserved for SMSC vendor specific errors
                                                              //               0x00000600 - 0xFFFFFFFF;         Reserved
        }

        /**
         * MIN is 1, so 0 lies outside the valid range, and MAX equals Integer.MAX_VALUE
         * (2147483647). A Java int counter incremented past MAX overflows to -2147483648, so a
         * generator must wrap back to MIN instead; after 0x7FFFFFFF the next number is 1. Because
         * the range holds no negative ints, reading the 32-bit field as signed or as unsigned
         * gives the same value for every valid number.
         */
        public interface SequenceNumber {

            public static final int MIN = 0x00000001;
            public static final int MAX = 0x7FFFFFFF;

        }

    }

    /**
     * Holds the body fields. Where a string field's size is limited, its interface gives
     * LENGTH_MIN and LENGTH_MAX in bytes, and the allowed codes go in a nested Value interface.
     * Several fields have different bounds per interface version. Those are split into Smpp33 and
     * Smpp34, and the caller must check against the pair that matches the version in use.
     */
    public interface PduMandatoryParameters {

        /**
         * The named service types are three or four characters long, so each one fits under
         * LENGTH_MAX of 6. LENGTH_MIN of 1 is the smallest size accepted.
         */
        public interface ServiceType {

            public static final int LENGTH_MIN = 1;
            public static final int LENGTH_MAX = 6;

            public interface Value {

                public static final String DEFAULT = "";
                public static final String CMT     = "CMT";
                public static final String CPT     = "CPT";
                public static final String VMN     = "VMN";
                public static final String VMA     = "VMA";
                public static final String WAP     = "WAP";
                public static final String USSD    = "USSD";

            }

        }

        /**
         * Uses the same 1 to 65 bounds as the Smpp34 forms of DestinationAddr and SourceAddr, so
         * an address that passes one of those checks also passes this one.
         */
        public interface EsmeAddr {

            public static final int LENGTH_MIN = 1;
            public static final int LENGTH_MAX = 65;

        }

        /**
         * The Smpp34 bound of 65 is more than three times the Smpp33 bound of 21. An address of 30
         * bytes, for example, passes the Smpp34 check but fails the Smpp33 check, so a value
         * accepted for one version cannot be assumed valid for the other.
         */
        public interface DestinationAddr {

            public interface Smpp34 {

                public static final int LENGTH_MIN = 1;
                public static final int LENGTH_MAX = 65;

            }

            public interface Smpp33 {

                public static final int LENGTH_MIN = 1;
                public static final int LENGTH_MAX = 21;

            }

        }

        /**
         * Carries the same two pairs of bounds as DestinationAddr, 1 to 21 for Smpp33 and 1 to 65
         * for Smpp34. The nested interfaces are listed in the opposite order, which has no effect
         * because callers reach each one by name.
         */
        public interface SourceAddr {

            public interface Smpp33 {

                public static final int LENGTH_MIN = 1;
                public static final int LENGTH_MAX = 21;

            }

            public interface Smpp34 {

                public static final int LENGTH_MIN = 1;
                public static final int LENGTH_MAX = 65;

            }

        }

        /**
         * Limits the address-range string to between 1 and 41 bytes. That ceiling sits between the
         * Smpp33 address ceiling of 21 and the Smpp34 ceiling of 65.
         */
        public interface AddressRange {

            public static final int LENGTH_MIN = 1;
            public static final int LENGTH_MAX = 41;

        }

        /**
         * All numbering-plan codes here lie between 0x00 and 0x12. They stay positive as Java
         * bytes, so a comparison gives the same answer whether the field was read as a signed byte
         * or as an unsigned int. Codes in the gaps, such as 0x02, 0x05 or 0x07, have no name.
         */
        public interface Npi {

            public interface Value {

                public static final byte UNKNOWN         = 0x00;
                public static final byte ISDN            = 0x01;
                public static final byte DATA            = 0x03;
                public static final byte TELEX           = 0x04;
                public static final byte LAND_MOBILE     = 0x06;
                public static final byte NATIONAL        = 0x08;
                public static final byte PRIVATE         = 0x09;
                public static final byte ERMES           = 0x0A;
                public static final byte INTERNET        = 0x0E;
                public static final byte WAP_CLIENT_ID   = 0x12;

            }

        }

        /**
         * The type-of-number codes run without gaps from 0x00 to 0x06, so any received value above
         * 6 matches none of these names.
         */
        public interface Ton {

            public interface Value {

                public static final byte UNKNOWN          = 0x00;
                public static final byte INTERNATIONAL    = 0x01;
                public static final byte NATIONAL         = 0x02;
                public static final byte NETWORK_SPECIFIC = 0x03;
                public static final byte SUBSCRIBER_NUMBER= 0x04;
                public static final byte ALPHANUMERIC     = 0x05;
                public static final byte ABBREVIATED      = 0x06;

            }

        }

        /**
         * The hex digits of 0x33 and 0x34 spell the version numbers. The three codes rise in the
         * order LEGACY (0x00), 3.3 (0x33) and 3.4 (0x34), so a numeric test such as version >=
         * SMPP_3_4 separates 3.4 from both older forms.
         */
        public interface InterfaceVersion {

            public interface Value {

                public static final byte SMPP_3_3_LEGACY  = 0x00;
                public static final byte SMPP_3_3         = 0x33;
                public static final byte SMPP_3_4         = 0x34;

            }

        }

        /**
         * Bounds the system_type string to 1 to 13 bytes. Password below allows 1 to 9 and
         * SystemId allows 1 to 16, and all three are checked the same way against LENGTH_MIN and
         * LENGTH_MAX.
         */
        public interface SystemType {

            public static final int LENGTH_MIN = 1;
            public static final int LENGTH_MAX = 13;

        }

        public interface Password {

            public static final int LENGTH_MIN = 1;
            public static final int LENGTH_MAX = 9;

        }

        public interface SystemId {

            public static final int LENGTH_MIN = 1;
            public static final int LENGTH_MAX = 16;

        }

        /* SUBMIT SM - SUBMIT SM MULTI - DATA SM */

        public interface EsmClass {

            /**
             * esm_class is a single byte with three subfields: messaging mode in bits 0 and 1,
             * message type in bits 2 to 5, and the GSM flags in bits 6 and 7. For example, 0x44
             * splits as follows: 0x44 & 0x03 = 0x00, the default mode; 0x44 & 0x3C = 0x04,
             * MESSAGE_TYPE_SMSC_3_4_DELIVERY_RECEIPT; 0x44 & 0x40 = 0x40, UDHI set.
             */
            public interface Value {

                /**
                 * Masks the low two bits. The four mode codes cover every value those two bits can
                 * take, 0 to 3, so after masking a byte always matches exactly one of them.
                 */
                public static final byte MESSAGING_MODE_MASK                           = (byte)0x03;
                public static final byte MESSAGING_MODE_DEFAULT                        = (byte)0x00;  // Default SMSC Mode (e.g. Store and Forward)
                public static final byte MESSAGING_MODE_DATAGRAM                       = (byte)0x01;  // Datagram mode
                public static final byte MESSAGING_MODE_FORWARD                        = (byte)0x02;  // Forward(i.e.Transaction) mode
                public static final byte MESSAGING_MODE_STORE_AND_FORWARD              = (byte)0x03;  // Store and Forward mode

                /**
                 * All message-type codes from 0x04 to 0x20 lie inside this 0x3C mask. The ESME_*
                 * and SME_* acknowledgement names share 0x08 and 0x10, so a switch cannot use both
                 * names of a pair as separate case labels; Java rejects duplicate case constants
                 * at compile time.
                 */
                public static final byte MESSAGE_TYPE_MASK                             = (byte)0x3C;
                public static final byte MESSAGE_TYPE_DEFAULT                          = (byte)0x00;  // Default message Type (i.e.normal message)
                public static final byte MESSAGE_TYPE_ESME_DELIVERY_ACKNOWLEDGMENT     = (byte)0x08;  // ESME Delivery Acknowledgement
                public static final byte MESSAGE_TYPE_ESME_MANUAL_ACKNOWLEDGMENT       = (byte)0x10;  // ESME Manual/User Acknowledgement
                /**
                 * Both of these constants test bit 0, which under the 3.4 layout belongs to
                 * MESSAGING_MODE_MASK. The byte 0x01 therefore reads as datagram mode under
                 * MESSAGING_MODE_MASK and as a 3.3 delivery receipt under this mask, while 0x01 &
                 * MESSAGE_TYPE_MASK gives 0. The caller decides which reading applies.
                 */
                public static final byte MESSAGE_TYPE_SMSC_3_3_DELIVERY_MASK           = (byte)0x01;  // SMSC 3.3 Delivery Receipt
                public static final byte MESSAGE_TYPE_SMSC_3_3_DELIVERY_RECEIPT        = (byte)0x01;
                public static final byte MESSAGE_TYPE_SMSC_3_4_DELIVERY_RECEIPT        = (byte)0x04;
                public static final byte MESSAGE_TYPE_SME_DELIVERY_ACKNOWLEDGMENT      = (byte)0x08;  // ESME Delivery Acknowledgement
                public static final byte MESSAGE_TYPE_SME_MANUAL_ACKNOWLEDGMENT        = (byte)0x10;  // ESME Manual/User Acknowledgement
                public static final byte MESSAGE_TYPE_CONVERSATION_ABORT               = (byte)0x18;  // Conversation abort (Korean CDMA)
                public static final byte MESSAGE_TYPE_INTERMEDIATE_DELIVERY            = (byte)0x20;  // Intermediate Delivery Notification

                /**
                 * Both masks are negative or near the sign bit as Java bytes; (byte)0x80 is -128.
                 * For a byte e = (byte)0xC0, the expression e & GSM_REPLY_PATH_MASK widens both
                 * operands to int and gives 0xFFFFFF80. That result equals the widened
                 * GSM_NETWORK_SPECIFIC_FEATURES_REPLY_PATH, but it does not equal the int literal
                 * 0x80, so compare against these constants or test for non-zero.
                 */
                public static final byte GSM_REPLY_PATH_MASK                           = (byte)0x80;
                public static final byte GSM_UDHI_INDICATOR_MASK                       = (byte)0x40;
                public static final byte GSM_NETWORK_SPECIFIC_FEATURES_DEFAULT         = (byte)0x00;
                public static final byte GSM_NETWORK_SPECIFIC_FEATURES_UDHI_INDICATOR_SET = (byte)0x40;
                public static final byte GSM_NETWORK_SPECIFIC_FEATURES_REPLY_PATH      = (byte)0x80;


                /**
                 * The 3.3 message-type field uses the same low two bits as MESSAGING_MODE_MASK.
                 * Names come in pairs that share a value (0x00, 0x01, 0x02), so a decoded value
                 * alone matches both names of its pair, and the two names cannot both appear as
                 * switch labels.
                 */
                public static final byte MESSAGE_TYPE_SMPP_3_3_MASK                    = (byte)0x03;
                public static final byte MESSAGE_TYPE_SMPP_3_3_SMS_DELIVER             = (byte)0x00;
                public static final byte MESSAGE_TYPE_SMPP_3_3_SMS_DELIVER_REPORT      = (byte)0x00;
                public static final byte MESSAGE_TYPE_SMPP_3_3_SMS_STATUS_REPORT       = (byte)0x01;
                public static final byte MESSAGE_TYPE_SMPP_3_3_SMS_COMMAND             = (byte)0x01;
                public static final byte MESSAGE_TYPE_SMPP_3_3_SMS_SUBMIT              = (byte)0x02;
                public static final byte MESSAGE_TYPE_SMPP_3_3_SMS_SUBMIT_REPORT       = (byte)0x02;

            }

        }

        /**
         * The protocol_id byte is split by its top two bits into groups. The meaning of the
         * remaining bits depends on which group is selected, and the nested Gsm interface gives
         * the masks and codes for each group.
         */
        public interface ProtocolId {

            public interface Value {

                public interface Gsm {

                /**
                 * To read a protocol_id, mask the top two bits first, then pick the sub-mask for
                 * that group. For example, 0x41 & 0xC0 = 0x40, message replacement. As a Java
                 * byte, GROUP_SC_SPECIFIC is -64. An int read of 0xC5 (197) masked with GROUP_MASK
                 * gives 192, which does not equal -64, so the masking and the comparison must both
                 * be done on bytes, or both on ints masked with 0xFF.
                 */
                public static final byte GROUP_MASK                                                         = (byte)0xC0;
                public static final byte GROUP_TELEMATIC_INTERWORKING                                       = (byte)0x00;
                public static final byte GROUP_MESSAGE_REPLACEMENT                                          = (byte)0x40;
                public static final byte GROUP_SC_SPECIFIC                                                  = (byte)0xC0;
                /**
                 * Inside group 0x00, bit 0x20 says whether a telematic device type is present, and
                 * the low five bits (mask 0x1F) name the device. For example, 0x22 & 0x20 = 0x20,
                 * present, and 0x22 & 0x1F = 0x02, GROUP_3_TELEFAX. The codes skip 0x0E and 0x0F.
                 */
                public static final byte TELEMATIC_INTERWORKING_PRESENT_MASK                                = (byte)0x20;
                public static final byte TELEMATIC_INTERWORKING_PRESENT                                     = (byte)0x20;
                public static final byte TELEMATIC_INTERWORKING_NOT_PRESENT                                 = (byte)0x00;
                public static final byte TELEMATIC_INTERWORKING_MASK                                        = (byte)0x1F;
                public static final byte TELEMATIC_INTERWORKING_IMPLICIT                                    = (byte)0x00;
                public static final byte TELEMATIC_INTERWORKING_TELEX                                       = (byte)0x01;
                public static final byte TELEMATIC_INTERWORKING_GROUP_3_TELEFAX                             = (byte)0x02;
                public static final byte TELEMATIC_INTERWORKING_GROUP_4_TELEFAX                             = (byte)0x03;
                public static final byte TELEMATIC_INTERWORKING_VOICE_TELEFONE                              = (byte)0x04;
                public static final byte TELEMATIC_INTERWORKING_ERMES                                       = (byte)0x05;
                public static final byte TELEMATIC_INTERWORKING_NATIONAL_PAGING_SYSTEM                      = (byte)0x06;
                public static final byte TELEMATIC_INTERWORKING_VIDEOTEX                                    = (byte)0x07;
                public static final byte TELEMATIC_INTERWORKING_TELETEX_UNSPECIFIED                         = (byte)0x08;
                public static final byte TELEMATIC_INTERWORKING_TELETEX_PSPDN                               = (byte)0x09;
                public static final byte TELEMATIC_INTERWORKING_TELETEX_CSPDN                               = (byte)0x0A;
                public static final byte TELEMATIC_INTERWORKING_TELETEX_PSTN                                = (byte)0x0B;
                public static final byte TELEMATIC_INTERWORKING_TELETEX_ISDN                                = (byte)0x0C;
                public static final byte TELEMATIC_INTERWORKING_UCI                                         = (byte)0x0D;
                public static final byte TELEMATIC_INTERWORKING_MESSAGE_HANDLING_FACILITY                   = (byte)0x10;
                public static final byte TELEMATIC_INTERWORKING_X_400                                       = (byte)0x11;
                public static final byte TELEMATIC_INTERWORKING_GSM_MOBILE_STATION                          = (byte)0x1F;
                /**
                 * Inside group 0x40 the low six bits give the message type; for example, 0x47 &
                 * 0x3F = 0x07, REPLACE_SHORT_MESSAGE_TYPE_7. RETURN_CALL_MESSAGE and
                 * TELEMATIC_INTERWORKING_GSM_MOBILE_STATION both equal 0x1F, so only the group
                 * bits tell them apart.
                 */
                public static final byte MESSAGE_TYPE_MASK                                                  = (byte)0x3F;
                public static final byte SHORT_MESSAGE_TYPE_0                                               = (byte)0x00;
                public static final byte REPLACE_SHORT_MESSAGE_TYPE_1                                       = (byte)0x01;
                public static final byte REPLACE_SHORT_MESSAGE_TYPE_2                                       = (byte)0x02;
                public static final byte REPLACE_SHORT_MESSAGE_TYPE_3                                       = (byte)0x03;
                public static final byte REPLACE_SHORT_MESSAGE_TYPE_4                                       = (byte)0x04;
                public static final byte REPLACE_SHORT_MESSAGE_TYPE_5                                       = (byte)0x05;
                public static final byte REPLACE_SHORT_MESSAGE_TYPE_6                                       = (byte)0x06;
                public static final byte REPLACE_SHORT_MESSAGE_TYPE_7                                       = (byte)0x07;
                public static final byte RETURN_CALL_MESSAGE                                                = (byte)0x1F;

                }

            }

        }

        /**
         * The four priority levels 0 to 3 are declared as int, not as byte as in most neighbouring
         * fields. A value read from a byte can be compared directly here, because none of these
         * levels reaches the sign bit.
         */
        public interface PriorityFlag {

            public interface Value {

                public static final int LEVEL_0 = 0x00;
                public static final int LEVEL_1 = 0x01;
                public static final int LEVEL_2 = 0x02;
                public static final int LEVEL_3 = 0x03;

            }

        }

        /**
         * The field has exactly two legal sizes: LENGTH_EMPTY when no time is given, and
         * LENGTH_SET when a time string is present. A parsed length is therefore checked against
         * these two values rather than against a range; a length of 10, for example, matches
         * neither.
         */
        public interface ScheduleDeliveryTime {

            public static final int LENGTH_EMPTY = 1;
            public static final int LENGTH_SET   = 17;

        }

        /**
         * Follows the same two-size rule as ScheduleDeliveryTime, 1 byte when empty or 17 bytes
         * when set, with nothing allowed in between.
         */
        public interface ValidityPeriod {

            public static final int LENGTH_EMPTY = 1;
            public static final int LENGTH_SET   = 17;

        }

        /**
         * registered_delivery packs three subfields into one byte: the SMSC receipt in bits 0 and
         * 1, the SME acknowledgement in bits 2 and 3, and the intermediate notification in bit 4.
         * For example, 0x11 & 0x03 = 0x01, receipt requested; 0x11 & 0x0C = 0x00, no SME
         * acknowledgement; 0x11 & 0x10 = 0x10, notification requested. NO_RECEIPT_REQUIRED and
         * RECEIPT_REQUIRED equal the SMSC_DELIVERY_RECEIPT_NOT_REQUESTED and
         * SMSC_DELIVERY_RECEIPT_REQUESTED values.
         */
        public interface RegisteredDelivery {

            public interface Value {

                public static final byte NO_RECEIPT_REQUIRED                                    = 0x00;
                public static final byte RECEIPT_REQUIRED                                       = 0x01;
                public static final byte SMSC_DELIVERY_RECEIPT_MASK                             = (byte)0x03;
                public static final byte SMSC_DELIVERY_RECEIPT_NOT_REQUESTED                    = (byte)0x00;
                public static final byte SMSC_DELIVERY_RECEIPT_REQUESTED                        = (byte)0x01;
                public static final byte SMSC_DELIVERY_RECEIPT_REQUESTED_ON_FAILURE             = (byte)0x02;
                public static final byte SME_ACKNOWLEDGEMENT_MASK                               = (byte)0x0C;
                public static final byte SME_ACKNOWLEGDMENT_NOT_REQUESTED                       = (byte)0x00;
                public static final byte SME_DELIVERY_ACKNOWLEDGEMENT_REQUESTED                 = (byte)0x04;
                public static final byte SME_MANUAL_ACKNOWLEDGEMENT_REQUESTED                   = (byte)0x08;
                /**
                 * Equals the two request bits combined, 0x04 | 0x08 = 0x0C, which is also the
                 * whole SME_ACKNOWLEDGEMENT_MASK. Masking a byte with 0x0C therefore yields this
                 * value only when both kinds of acknowledgement are requested.
                 */
                public static final byte SME_DELIVERY_AND_MANUAL_ACKNOWLEDGEMENT_REQUESTED      = (byte)0x0C;
                /**
                 * This single bit, 0x10, is separate from the receipt bits and the acknowledgement
                 * bits, so it can be set or cleared with | and & without disturbing them.
                 */
                public static final byte INTERMIDIATE_NOTIFICATION_MASK                         = (byte)0x10;
                public static final byte INTERMIDIATE_NOTIFICATION_NOT_REQUESTED                = (byte)0x00;
                public static final byte INTERMIDIATE_NOTIFICATION_REQUESTED                    = (byte)0x10;

            }

        }


        /**
         * The two flag values, 0 and 1, are declared as int. Any other received value matches
         * neither of them.
         */
        public interface ReplaceIfPresentFlag {

            public interface Value {

                public static final int DONT_REPLACE = 0x00;
                public static final int REPLACE      = 0x01;

            }

        }

        /**
         * Codes from 0x00 to 0x0E use the whole byte as one encoding id, and 0x0B and 0x0C have no
         * name. The GSM_* constants split the byte instead: the upper nibble selects the coding
         * group, and inside the message-class group the low bits give the alphabet and the class.
         * For example, 0xF6 & 0xF0 = 0xF0, class control; 0xF6 & 0x0C = 0x04, 8-bit data; 0xF6 &
         * 0x03 = 0x02, SIM specific.
         */
        public interface DataCoding {

            public interface Value {

                public static final byte SMSC_DEFAULT_ALPHABET                = (byte)0x00;

                public static final byte IA5_ASCII                            = (byte)0x01;
                public static final byte OCTET_UNSPECIFIED_1                  = (byte)0x02;
                public static final byte LATIN_1                              = (byte)0x03;
                public static final byte OCTET_UNSPECIFIED_2                  = (byte)0x04;
                public static final byte JIS                                  = (byte)0x05;
                public static final byte CYRILLIC                             = (byte)0x06;
                public static final byte LATIN_HEBREW                         = (byte)0x07;
                public static final byte UCS2                                 = (byte)0x08;
                public static final byte PICTOGRAM_ENCODING                   = (byte)0x09;
                public static final byte ISO_2022_JP                          = (byte)0x0A;
                public static final byte EXTENDED_KANJI_JIS                   = (byte)0x0D;
                public static final byte KS_C_5601                            = (byte)0x0E;
                /**
                 * GSM_CODING_GROUP_MASK and the three group codes are negative as Java bytes;
                 * (byte)0xF0 is -16. Masking and comparing must both stay in byte type, or be done
                 * on an int that has been masked with 0xFF, for the group test to match.
                 */
                public static final byte GSM_CODING_GROUP_MASK                = (byte)0xF0;
                public static final byte GSM_CODING_GROUP_MWI_CONTROL_1       = (byte)0xC0;
                public static final byte GSM_CODING_GROUP_MWI_CONTROL_2       = (byte)0xD0;
                public static final byte GSM_CODING_GROUP_MESSAGE_CLASS_CONTROL = (byte)0xF0;
                public static final byte GSM_MESSAGE_CLASS_MASK               = (byte)0x03;
                public static final byte GSM_MESSAGE_CLASS_0                  = (byte)0x00;
                public static final byte GSM_MESSAGE_CLASS_ME_SPECIFIC        = (byte)0x01;
                public static final byte GSM_MESSAGE_CLASS_SIM_SPECIFIC       = (byte)0x02;
                public static final byte GSM_MESSAGE_CLASS_TE_SPECIFIC        = (byte)0x03;
                public static final byte GSM_ALPHABET_MASK                    = (byte)0x0C;
                public static final byte GSM_ALPHABET_DEFAULT                 = (byte)0x00;
                public static final byte GSM_ALPHABET_8BIT_DATA               = (byte)0x04;
                public static final byte GSM_ALPHABET_UCS2                    = (byte)0x08;

            }

        }

        public interface SmDefaultMsgId {
        }

        public interface SmLength {
        }

        /**
         * LENGTH_MIN is 0 in both versions, so an empty short message is valid, unlike the address
         * fields whose minimum is 1. The 3.3 ceiling of 160 is lower than the 3.4 ceiling of 254,
         * and both fit in a single unsigned byte.
         */
        public interface ShortMessage {

            public interface Smpp33 {

                public static final int LENGTH_MIN = 0;
                public static final int LENGTH_MAX = 160;

            }

            public interface Smpp34 {

                public static final int LENGTH_MIN = 0;
                public static final int LENGTH_MAX = 254;

            }

        }

        /* QUERY SM */

        public interface MessageId {

            /**
             * The 3.4 bound allows message ids of up to 65 bytes, while the 3.3 bound allows only
             * 9. An id of 20 bytes, for example, is valid under Smpp34 but too long under Smpp33.
             */
            public interface Smpp34 {

                public static final int LENGTH_MIN = 1;
                public static final int LENGTH_MAX = 65;

            }

            public interface Smpp33 {

                public static final int LENGTH_MIN = 1;
                public static final int LENGTH_MAX = 9;

            }

        }

        /* SUBMIT SM MULTI */

        public interface NumberOfDests {

            /**
             * Destination counts run from 1 to 0xFE (254) and fit in one unsigned byte. A count of
             * 0 is below MIN, and 0xFF is above MAX.
             */
            public static final int MIN = 0x01;
            public static final int MAX = 0xFE;

        }

        /**
         * Each destination entry starts with one of these two flags. The flag selects whether an
         * SME address or a distribution-list name follows, and any other flag value matches
         * neither name.
         */
        public interface DestFlag {

            public interface Value {

                public static final int SME_ADDRESS             = 0x01;
                public static final int DISTRIBUTION_LIST_NAME = 0x02;

            }

        }

        /**
         * Unlike NumberOfDests, the count of unsuccessful deliveries may be 0, for the case where
         * every destination succeeded. The ceiling is again 0xFE (254).
         */
        public interface NoUnsuccess {

            public static final int MIN = 0x00;
            public static final int MAX = 0xFE;

        }

        /**
         * A distribution-list name is 1 to 21 bytes long, the same bounds as the Smpp33 address
         * fields.
         */
        public interface DlName {

            public static final int LENGTH_MIN = 1;
            public static final int LENGTH_MAX = 21;

        }

        /* Query SM Response */

        public interface MessageState {

            /**
             * The message states are numbered 1 to 8, so a received 0 matches no name. These
             * numbers equal PduOptionalParameters.MessageState.Value one for one, which lets a
             * state read from either field be compared with either set.
             */
            public interface Value {

                public static final int ENROUTE                    = 0x01;
                public static final int DELIVERED                  = 0x02;
                public static final int EXPIRED                    = 0x03;
                public static final int DELETED                    = 0x04;
                public static final int UNDELIVERABLE              = 0x05;
                public static final int ACCEPTED                   = 0x06;
                public static final int UNKNOWN                    = 0x07;
                public static final int REJECTED                   = 0x08;

            }

        }

        public interface FinalDate {

            public static final int LENGTH_EMPTY = 1;
            public static final int LENGTH_SET   = 17;

        }

    }

    /**
     * Each optional parameter is identified by its 16-bit TAG. Fixed-size parameters give LENGTH,
     * and variable-size ones give LENGTH_MIN and LENGTH_MAX. Every tag here is at most 0x1383, so
     * it stays positive as a Java short, and a tag read as an unsigned 16-bit int compares equal
     * after widening.
     */
    public interface PduOptionalParameters {

        /**
         * The destination tags 0x0005 to 0x0008 each have a source counterpart exactly 8 higher,
         * 0x000D to 0x0010. Each counterpart carries the same Value list, so code written for one
         * side works for the other once the tag is swapped.
         */
        public interface DestAddrSubunit {

            public static final short TAG = 0x0005;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int UNKNOWN                     = 0x00;
                public static final int MS_DISPLAY                  = 0x01;
                public static final int MOBILE_EQUIPMENT            = 0x02;
                public static final int SMART_CARD_1                = 0x03;
                public static final int EXTERNAL_UNIT_1             = 0x04;

            }

        }

        /**
         * The one-byte network type has codes 0x00 to 0x08. SourceNetworkType repeats the same
         * list under tag 0x000E.
         */
        public interface DestNetworkType {

            public static final short TAG = 0x0006;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int UNKNOWN                     = 0x00;
                public static final int GSM                         = 0x01;
                public static final int ANSI_136_TDMA               = 0x02;
                public static final int IS_95_CDMA                  = 0x03;
                public static final int PDC                         = 0x04;
                public static final int PHS                         = 0x05;
                public static final int IDEN                        = 0x06;
                public static final int AMPS                        = 0x07;
                public static final int PAGING_NETWORK              = 0x08;

            }

        }

        /**
         * The one-byte bearer type has codes 0x00 to 0x08. SourceBearerType repeats the same list
         * under tag 0x000F.
         */
        public interface DestBearerType {

            public static final short TAG = 0x0007;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int UNKNOWN                     = 0x00;
                public static final int SMS                         = 0x01;
                public static final int CIRCUIT_SWITCHED_DATA       = 0x02;
                public static final int PACKET_DATA                 = 0x03;
                public static final int USSD                        = 0x04;
                public static final int CDPD                        = 0x05;
                public static final int DATATAC                     = 0x06;
                public static final int FLEX_REFLEX                 = 0x07;
                public static final int CELL_BROADCAST              = 0x08;

            }

        }

        /**
         * The value occupies 2 bytes. Value names no codes, so callers work with the raw number.
         */
        public interface DestTelematicsId {

            public static final short TAG = 0x0008;
            public static final int LENGTH = 2;

            public interface Value {}

        }

        /**
         * The source counterpart of DestAddrSubunit, with tag 0x0005 + 8 = 0x000D and identical
         * codes.
         */
        public interface SourceAddrSubunit {

            public static final short TAG = 0x000D;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int UNKNOWN                     = 0x00;
                public static final int MS_DISPLAY                  = 0x01;
                public static final int MOBILE_EQUIPMENT            = 0x02;
                public static final int SMART_CARD_1                = 0x03;
                public static final int EXTERNAL_UNIT_1             = 0x04;

            }

        }

        public interface SourceNetworkType {

            public static final short TAG = 0x000E;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int UNKNOWN                     = 0x00;
                public static final int GSM                         = 0x01;
                public static final int ANSI_136_TDMA               = 0x02;
                public static final int IS_95_CDMA                  = 0x03;
                public static final int PDC                         = 0x04;
                public static final int PHS                         = 0x05;
                public static final int IDEN                        = 0x06;
                public static final int AMPS                        = 0x07;
                public static final int PAGING_NETWORK              = 0x08;

            }

        }

        public interface SourceBearerType {

            public static final short TAG = 0x000F;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int UNKNOWN                     = 0x00;
                public static final int SMS                         = 0x01;
                public static final int CIRCUIT_SWITCHED_DATA       = 0x02;
                public static final int PACKET_DATA                 = 0x03;
                public static final int USSD                        = 0x04;
                public static final int CDPD                        = 0x05;
                public static final int DATATAC                     = 0x06;
                public static final int FLEX_REFLEX                 = 0x07;
                public static final int CELL_BROADCAST              = 0x08;

            }

        }

        public interface SourceTelematicsId {

            public static final short TAG = 0x0010;
            public static final int LENGTH = 2;

            public interface Value {}

        }

        /**
         * The value is 4 bytes. An unsigned 4-byte number can reach 4294967295, which is beyond
         * Integer.MAX_VALUE, so reading the top half of that range into a Java int yields a
         * negative number unless the caller widens it to long.
         */
        public interface QosTimeToLive {

            public static final short TAG = 0x0017;
            public static final int LENGTH = 4;

            public interface Value {}

        }

        /**
         * The one-byte payload type has only the two codes 0x00 and 0x01.
         */
        public interface PayloadType {

            public static final short TAG = 0x0019;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int DEFAULT = 0x00;
                public static final int WCMP_MESSAGE = 0x01;

            }

        }

        /**
         * The text may be 1 to 256 bytes long. 256 does not fit in a single byte, which is no
         * problem here because the TLV length field is 16 bits wide.
         */
        public interface AdditionalStatusInfoText {

            public static final short TAG = 0x001D;
            public static final int LENGTH_MIN = 1;
            public static final int LENGTH_MAX = 256;

            public interface Value {}

        }

        /**
         * Uses the same 1 to 65 bounds as MessageId.Smpp34, so any message id accepted there also
         * fits here.
         */
        public interface ReceiptedMessageId {

            public static final short TAG = 0x001E;
            public static final int LENGTH_MIN = 1;
            public static final int LENGTH_MAX = 65;

            public interface Value {}

        }

        /**
         * The indicator flag is bit 7 and the message type is bits 0 and 1. For example, 0x81 &
         * 0x80 = 0x80, active, and 0x81 & 0x03 = 0x01, FAXL_MESSAGE_WAITING. INDICATOR_ACTIVE is
         * -128 as a Java byte, so follow the same comparison rule as for the other negative byte
         * masks.
         */
        public interface MsMsgWaitFacilities {

            public static final short TAG = 0x0030;
            public static final int LENGTH = 1;

            public interface Value {

                public static final byte INDICATOR_ACTIVE_MASK          = (byte)0x80;
                public static final byte INDICATOR_ACTIVE               = (byte)0x80;
                public static final byte INDICATOR_INACTIVE             = (byte)0x00;
                public static final byte TYPE_OF_MESSAGE_MASK           = (byte)0x03;
                public static final byte VOICEMAIL_MESSAGE_WAITING      = (byte)0x00;
                public static final byte FAXL_MESSAGE_WAITING           = (byte)0x01;
                public static final byte EMAIL_MESSAGE_WAITING          = (byte)0x02;
                public static final byte OTHER_MESSAGE_WAITING          = (byte)0x03;

            }

        }

        /**
         * The one-byte privacy levels run from 0x00 to 0x03 in rising order of restriction.
         */
        public interface PrivacyIndicator {

            public static final short TAG = 0x0201;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int NOT_RESTRICTED  = 0x00;
                public static final int RESTRICTED      = 0x01;
                public static final int CONFIDENTIAL    = 0x02;
                public static final int SECRET          = 0x03;

            }

        }

        /**
         * LENGTH_MIN is 2: one type byte taken from Value, plus at least one byte of subaddress.
         * All three type codes are 0x80 or higher, so they are negative as Java bytes.
         */
        public interface SourceSubaddress {

            public static final short TAG = 0x0202;
            public static final int LENGTH_MIN = 2;
            public static final int LENGTH_MAX = 23;

            public interface Value {

                public static final byte NSAP_EVEN_ITUT_X_213       = (byte)0x80;
                public static final byte NSAP_ODD_ITUT_X_213        = (byte)0x88;
                public static final byte USER_SPECIFIED             = (byte)0xA0;

            }

        }

        /**
         * Follows the same layout and bounds as SourceSubaddress, with tag 0x0203 in place of
         * 0x0202.
         */
        public interface DestSubaddress {

            public static final short TAG = 0x0203;
            public static final int LENGTH_MIN = 2;
            public static final int LENGTH_MAX = 23;

            public interface Value {

                public static final byte NSAP_EVEN_ITUT_X_213       = (byte)0x80;
                public static final byte NSAP_ODD_ITUT_X_213        = (byte)0x88;
                public static final byte USER_SPECIFIED             = (byte)0xA0;

            }

        }

        /**
         * The value is 2 bytes, with a range of 0 to 65535. A Java short only holds up to 32767,
         * so a larger reference read into a short turns negative unless it is masked with 0xFFFF
         * into an int.
         */
        public interface UserMessageReference {

            public static final short TAG = 0x0204;
            public static final int LENGTH = 2;

            public interface Value {}

        }

        /**
         * The one-byte response code names no values and is used as a raw number.
         */
        public interface UserResponseCode {

            public static final short TAG = 0x0205;
            public static final int LENGTH = 1;

            public interface Value {}

        }

        /**
         * The 2-byte port is written high byte first; for example, 9200 is encoded as the bytes
         * 0x23, 0xF0. The same unsigned-range rule as UserMessageReference applies when the port
         * is read into a short.
         */
        public interface SourcePort {

            public static final short TAG = 0x020A;
            public static final int LENGTH = 2;

            public interface Value {}

        }

        /**
         * Uses the same 2-byte encoding as SourcePort, under tag 0x020B.
         */
        public interface DestinationPort {

            public static final short TAG = 0x020B;
            public static final int LENGTH = 2;

            public interface Value {}

        }

        /**
         * All segments of one split message carry the same 2-byte reference number. That number is
         * what ties them together when the message is reassembled.
         */
        public interface SarMsgRefNum {

            public static final short TAG = 0x020C;
            public static final int LENGTH = 2;

            public interface Value {}

        }

        /**
         * The one-byte language codes run from 0 to 5, declared as int.
         */
        public interface LanguageIndicator {

            public static final short TAG = 0x020D;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int UNSPECIFIED = 0;
                public static final int ENGLISH     = 1;
                public static final int FRENCH      = 2;
                public static final int SPANISH     = 3;
                public static final int GERMAN      = 4;
                public static final int PORTUGESE   = 5;

            }

        }

        /**
         * A single byte holds the segment total, so a message can be split into at most 255 parts.
         */
        public interface SarTotalSegments {

            public static final short TAG = 0x020E;
            public static final int LENGTH = 1;

            public interface Value {}

        }

        /**
         * Each segment's position within its message, from 1 up to the value carried in
         * SarTotalSegments.
         */
        public interface SarSegmentSeqnum {

            public static final short TAG = 0x020F;
            public static final int LENGTH = 1;

            public interface Value {}

        }

        /**
         * These two values are defined by reference to the mandatory InterfaceVersion codes, so
         * both places keep the same 0x33 and 0x34 whenever those codes are edited.
         */
        public interface ScInterfaceVersion {

            public static final short TAG = 0x0210;
            public static final int LENGTH = 1;

            public interface Value {

                public static final byte SMPP_3_3 = PduMandatoryParameters.InterfaceVersion.Value.SMPP_3_3;
                public static final byte SMPP_3_4 = PduMandatoryParameters.InterfaceVersion.Value.SMPP_3_4;

            }

        }

        /**
         * The presentation subfield is bits 2 and 3, and the screening subfield is bits 0 and 1.
         * For example, 0x05 & 0x0C = 0x04, PRESENTATION_RESTRICTED, and 0x05 & 0x03 = 0x01,
         * USER_PROVIDED_VERIFIED_AND_PASSED.
         */
        public interface CallbackNumPresInd {

            public static final short TAG = 0x0302;
            public static final int LENGTH = 1;

            public interface Value {

                public static final byte PRESENTATION_MASK            = (byte)0x0C;
                public static final byte PRESENTATION_ALLOWED         = (byte)0x00;
                public static final byte PRESENTATION_RESTRICTED      = (byte)0x04;
                public static final byte NUMBER_NOT_AVAILABLE         = (byte)0x08;
                public static final byte RESERVED_FOR_SCREENING       = (byte)0x0C;
                public static final byte INDICATOR_MASK               = (byte)0x03;
                public static final byte USER_PROVIDED_NOT_SCREENED   = (byte)0x00;
                public static final byte USER_PROVIDED_VERIFIED_AND_PASSED = (byte)0x01;
                public static final byte USER_PROVIDED_VERIFIED_AND_FAILED = (byte)0x02;
                public static final byte NETWORK_PROVIDED             = (byte)0x03;

            }

        }

        /**
         * A variable-length value of 2 to 65 bytes, with no named codes.
         */
        public interface CallbackNumAtag {

            public static final short TAG = 0x0303;
            public static final int LENGTH_MIN = 2;
            public static final int LENGTH_MAX = 65;

            public interface Value {}

        }

        /**
         * A one-byte count, so the largest value it can carry is 255.
         */
        public interface NumberOfMessages {

            public static final short TAG = 0x0304;
            public static final int LENGTH = 1;

            public interface Value {}

        }

        /**
         * A variable-length value of 4 to 19 bytes. A length outside that span fails the bound
         * check before any content is read.
         */
        public interface CallbackNum {

            public static final short TAG = 0x0381;
            public static final int LENGTH_MIN = 4;
            public static final int LENGTH_MAX = 19;

            public interface Value {}

        }

        /**
         * The one-byte result uses only 0 and 1.
         */
        public interface DpfResult {

            public static final short TAG = 0x0420;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int DPF_NOT_SET     = 0x00;
                public static final int DPF_SET         = 0x01;

            }

        }

        /**
         * The one-byte request uses only 0 and 1, with the same numbering as DpfResult.
         */
        public interface SetDpf {

            public static final short TAG = 0x0421;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int NOT_REQUIRED    = 0x00;
                public static final int REQUESTED       = 0x01;

            }

        }

        /**
         * The one-byte availability status has the three codes 0x00 to 0x02.
         */
        public interface MsAvailabilityStatus {

            public static final short TAG = 0x0422;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int AVAILABLE   = 0x00;
                public static final int DENIED      = 0x01;
                public static final int UNAVAILABLE = 0x02;

            }

        }

        /**
         * LENGTH counts 3 bytes in total. The Value codes 0x01 to 0x03 name network types.
         */
        public interface NetworkErrorCode {

            public static final short TAG = 0x0423;
            public static final int LENGTH = 3;

            public interface Value {

                public static final int ANSI_136    = 0x01;
                public static final int IS_95       = 0x02;
                public static final int GSM         = 0x03;

            }

        }

        /**
         * 65535 is 0xFFFF, the largest length a 16-bit TLV length field can hold. That makes this
         * the only way to carry more than ShortMessage's 254 bytes, and a LENGTH_MIN of 0 allows
         * an empty payload.
         */
        public interface MessagePayload {

            public static final short TAG = 0x0424;
            public static final int LENGTH_MIN = 0;
            public static final int LENGTH_MAX = 65535;

            public interface Value {}

        }

        /**
         * The one-byte failure reasons run from 0x00 to 0x03.
         */
        public interface DeliveryFailureReason {

            public static final short TAG = 0x0425;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int DESTINATION_UNAVAILABLE         = 0x00;
                public static final int DESTINATION_ADDRESS_INVALID     = 0x01;
                public static final int PERMANENT_NETWORK_PROBLEM       = 0x02;
                public static final int TEMPORARY_NETWORK_PROBLEM       = 0x03;

            }

        }

        /**
         * The one-byte flag uses only 0 and 1.
         */
        public interface MoreMessagesToSend {

            public static final short TAG = 0x0426;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int NO_MORE_MESSAGES_TO_FOLLOW      = 0x00;
                public static final int MORE_MESSAGES_TO_FOLLOW         = 0x01;

            }

        }

        /**
         * This optional form has numeric codes equal to the mandatory MessageState.Value codes.
         */
        public interface MessageState {

            public static final short TAG = 0x0427;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int ENROUTE                    = 0x01;
                public static final int DELIVERED                  = 0x02;
                public static final int EXPIRED                    = 0x03;
                public static final int DELETED                    = 0x04;
                public static final int UNDELIVERABLE              = 0x05;
                public static final int ACCEPTED                   = 0x06;
                public static final int UNKNOWN                    = 0x07;
                public static final int REJECTED                   = 0x08;

            }

            /**
             * Every text state is exactly 7 characters long, so a fixed 7-character slice of a
             * text receipt can be matched against them directly. No text form exists for ENROUTE,
             * so that state can only appear as its numeric code.
             */
            public interface Value33 {

                public static final String DELIVERED               = "DELIVRD";
                public static final String EXPIRED                 = "EXPIRED";
                public static final String DELETED                 = "DELETED";
                public static final String UNDELIVERABLE           = "UNDELIV";
                public static final String ACCEPTED                = "ACCEPTD";
                public static final String UNKNOWN                 = "UNKNOWN";
                public static final String REJECTED                = "REJECTD";

            }

        }

        /**
         * Each response code equals its request code with bit 4 set; for example, USSR_REQUEST
         * 0x02 | 0x10 = USSR_CONFIRM 0x12. So (op & 0x10) != 0 marks a response.
         */
        public interface UssdServiceOp {

            public static final short TAG = 0x0501;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int PSSD_INDICATION     = 0x00;
                public static final int PSSR_INDICATION     = 0x01;
                public static final int USSR_REQUEST        = 0x02;
                public static final int USSN_REQUEST        = 0x03;
                public static final int PSSD_RESPONSE       = 0x10;
                public static final int PSSR_RESPONSE       = 0x11;
                public static final int USSR_CONFIRM        = 0x12;
                public static final int USSN_CONFIRM        = 0x13;

            }

        }

        /**
         * The one-byte display mode has the three codes 0x00 to 0x02.
         */
        public interface DisplayTime {

            public static final short TAG = 0x1201;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int TEMPORARY   = 0x00;
                public static final int DEFAULT     = 0x01;
                public static final int INVOKE      = 0x02;

            }

        }

        /**
         * The 16-bit value splits into three subfields: pitch in bits 4 and 5, cadence in bits 6
         * to 11, and duration in bits 12 to 15. For example, 0x1050 & 0x0030 = 0x0010, PITCH_HIGH;
         * 0x1050 & 0x0FC0 = 0x0040, CADENCE_LONG; 0x1050 & 0xF000 = 0x1000, DURATION_2_CICLES.
         */
        public interface SmsSignal {

            public static final short TAG = 0x1203;
            public static final int LENGTH = 2;

            public interface Value {

                public static final short PARAMETER_TYPE        = 0x03;
                public static final short PITCH_MASK            = (short)0x0030;
                public static final short PITCH_MEDIUM          = (short)0x0000;
                public static final short PITCH_HIGH            = (short)0x0010;
                public static final short PITCH_LOW             = (short)0x0020;
                public static final short CADENCE_MASK          = (short)0x0FC0;
                public static final short CADENCE_NO_TONE       = (short)0x0000;
                public static final short CADENCE_LONG          = (short)0x0040;
                public static final short CADENCE_SHORT_SHORT   = (short)0x0080;
                public static final short CADENCE_SHORT_SHORT_LONG = (short)0x00C0;
                public static final short CADENCE_SHORT_SHORT_2 = (short)0x0100;
                public static final short CADENCE_SHORT_LONG_SHORT = (short)0x0140;
                public static final short CADENCE_SHORT_SHORT_SHORT_SHORT = (short)0x0180;
                public static final short CADENCE_PBX_LONG      = (short)0x01C0;
                public static final short CADENCE_PBX_SHORT_SHORT = (short)0x0200;
                public static final short CADENCE_PBX_SHORT_SHORT_LONG = (short)0x0240;
                public static final short CADENCE_PBX_SHORT_LONG_SHORT = (short)0x0280;
                public static final short CADENCE_PBX_SHORT_SHORT_SHORT_SHORT = (short)0x02C0;
                public static final short CADENCE_PBX_PIP_PIP_PIP_PIP = (short)0x0300;
                /**
                 * For counts 1 to 15, each DURATION_n equals (n - 1) << 12, and 0xF000 means
                 * continuous. From DURATION_9_CICLES on, the values are negative shorts;
                 * (short)0x8000 is -32768. A shift on such a value must use >>> on an int masked
                 * with 0xFFFF to avoid sign extension.
                 */
                public static final short DURATION_MASK         = (short)0xF000;
                public static final short DURATION_1_CICLE      = (short)0x0000;
                public static final short DURATION_2_CICLES     = (short)0x1000;
                public static final short DURATION_3_CICLES     = (short)0x2000;
                public static final short DURATION_4_CICLES     = (short)0x3000;
                public static final short DURATION_5_CICLES     = (short)0x4000;
                public static final short DURATION_6_CICLES     = (short)0x5000;
                public static final short DURATION_7_CICLES     = (short)0x6000;
                public static final short DURATION_8_CICLES     = (short)0x7000;
                public static final short DURATION_9_CICLES     = (short)0x8000;
                public static final short DURATION_10_CICLES    = (short)0x9000;
                public static final short DURATION_11_CICLES    = (short)0xA000;
                public static final short DURATION_12_CICLES    = (short)0xB000;
                public static final short DURATION_13_CICLES    = (short)0xC000;
                public static final short DURATION_14_CICLES    = (short)0xD000;
                public static final short DURATION_15_CICLES    = (short)0xE000;
                public static final short DURATION_CONTINUOUS   = (short)0xF000;

            }

        }

        /**
         * The one-byte validity behaviours run from 0x00 to 0x03.
         */
        public interface MsValidity {

            public static final short TAG = 0x1204;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int STORE_INDEFINITELY      = 0x00;
                public static final int POWER_DOWN              = 0x01;
                public static final int SID_BASED_REGISTRATION_AREA = 0x02;
                public static final int DISPLAY_ONLY            = 0x03;

            }

        }

        /**
         * LENGTH is 0, so the parameter carries no value bytes, and its presence in the PDU is the
         * whole signal.
         */
        public interface AlertOnMessageDelivery {

            public static final short TAG = 0x130C;
            public static final int LENGTH = 0;

            public interface Value {}

        }

        /**
         * The one-byte reply types run without gaps from 0x00 to 0x08.
         */
        public interface ItsReplyType {

            public static final short TAG = 0x1380;
            public static final int LENGTH = 1;

            public interface Value {

                public static final int DIGIT               = 0x00;
                public static final int NUMBER              = 0x01;
                public static final int TELEPHONE_NO        = 0x02;
                public static final int PASSWORD            = 0x03;
                public static final int CHARACTER_LINE      = 0x04;
                public static final int MENU                = 0x05;
                public static final int DATE                = 0x06;
                public static final int TIME                = 0x07;
                public static final int CONTINUE            = 0x08;

            }

        }

        /**
         * The value is 2 bytes. The only named mask, 0x01, is declared as a byte, so it applies to
         * one of those two bytes rather than to the 16-bit whole.
         */
        public interface ItsSessionInfo {

            public static final short TAG = 0x1383;
            public static final int LENGTH = 2;

            public interface Value {

                public static final byte END_OF_SESSION_INDICATOR_MASK
                                                            = (byte)0x01;
                public static final byte END_OF_SESSION_INDICATOR_INACTIVE
                                                            = (byte)0x00;
                public static final byte END_OF_SESSION_INDICATOR_ACTIVE
                                                            = (byte)0x01;

            }

        }

    }

}
