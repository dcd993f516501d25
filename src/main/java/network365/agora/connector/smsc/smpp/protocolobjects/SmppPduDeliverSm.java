package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * SMPP DELIVER_SM PDU
 */
public class SmppPduDeliverSm extends SmppPduRequest 
{
   /**
    * This is a free form NULL terminated alphanumeric field of up 
    * to six characters in length. This parameter can be used to indicate the 
    * SMS Application service associated with the message.
    * In older versions of the SMPP protocol it was not possible to specify a 
    * service_type for a message. This parameter has been added to the SMPP API 
    * specifically to support:
    * <ul>
    * <li>messaging application identification where an ESME wishes to 
    *     perform an application speciﬁc function (such as replace, cancel 
    *     or query) on a specific sequence of messages.</li>
    * <li>enhanced message handling through value added application services 
    *     such as voice mail notification, Wireless Application Protocol based 
    *     services or electronic business card. </li>
    * </ul>
    * In the SMPP context, the concept of a service_type is implemented as a “soft 
    * field”. By 'soft', we mean that MC behaviour with respect to the contents of 
    * this parameter is entirely implementation specific and is irrelevant to the 
    * operation of the SMPP protocol. In other words, MCs may use this parameter for
    * providing additional functionality and may ignore the field altogether. Regardless 
    * of whether the field is used by the MC or not, ESME’s should populate this field 
    * with a legal value, to allow compatibility across all types of MC’s.
    */
   private String serviceType;
   
   /**
    * Type of Number for source address. 
    */
   private byte sourceAddrTon;
   
   /**
    * Numbering Plan Identification for source address. 
    */
   private byte sourceAddrNpi;
   
   /**
    * Address of SME which originate this message.
    */
   private String sourceAddr;
   
   /**
    * Type of Number for destination. 
    */
   private byte destAddrTon;
   
   /**
    * Numbering Plan Identification for destination address. 
    */
   private byte destAddrNpi;
   
   /**
    * Destination address of this short message. 
    */
   private String destinationAddr;
   
   /**
    * Indicates Message Mode and Message Type. 
    */
   private byte esmClass;
   
   /**
    * Protocol Identifier. 
    * Network specific field. 
    */
   private byte protocolId;
   
   /**
    * Designates the priority level of the message. 
    */
   private int priorityFlag;
   
   /**
    * The short message is to be scheduled by the MC for delivery. 
    * Set to NULL for immediate message delivery. Set to NULL to leave unchanged.
    */
   private String scheduleDeliveryTime;
   
   /**
    * The validity period of this message.
    */
   private String validityPeriod;
   
   /**
    * Indicator to signify if an SMSC delivery receipt or an SME acknowledgement 
    * is required. It combines, in one octet, the following:
    * <br>SMSC Delivery Receipt (bits 1 and 0)
    * <br>SME Originated Acknowledgement (bits 3 and 2)
    * <br>Intermediate Notification request (bit 4)
    */
   private byte registeredDelivery;
   
   /**
    * Flag indicating if submitted message should replace an existing 
    * message.
    */
   private int replaceIfPresentFlag;
   
   /**
    * Indicates the Message Coding scheme used.
    */
   private byte dataCoding;
   
   /**
    * Indicates the short message to send from a list of predefined ('canned') 
    * short messages stored on the MC. If not using  sm_default_msg_id set this 
    * field to NULL.
    */
   private int smDefaultMessageId;
   
   /**
    * Length in octets of the short_message user data. <br>
    * The field is never set explicitly, it has the same value as short_message. <br>
    * See {@link #setShortMessage(byte[])}.
    */
   private int smLength;
   
   /*
      Explanation from SMPP v3.4:
      Up to 254 octets (possibly encoded) of actual short message user data. 
      The short_message field may contain binary data.
      NULL octets are allowed anywhere in the short message. 
      Where the short message is communicated in more than one SUBMIT_SM, 
      P_DU or DELIVER_SM, P_DU (concatenated short messages), the short message 
      field of the first SUBMIT_SM or DELIVER_SM P_DU may contain a UDH, 
      thus providing further information regarding the message.
      In the case of a concatenated short message, where the UDHI (short 
      message user data header indicator) flag in the esm_class field is set, 
      the complete short message will consist of the UDH, immediately followed
      by the remainder of short message user data. In this case UDH is defined 
      as follows:
      
      +---------------------------------+---------------------------+---------------+
      | Field	                          | Size (octets)             | Value         |
      +---------------------------------+---------------------------+---------------+
      | User Data Header Length (UDHL)  | 1	                   | 05H           |
      | Information Element Identifier  | 1	                   | 00H           |
      | Header Length (IEHL)            |          		   | 03H           |
      | Information Element Data (IED)  | 3                         | -             |
      | 00H + 08H + 03H                 |          		   |               |
      | Reference Number (CSMS)         |         		   |               |
      | Total Number of Messages (CSMS) |                           |               |
      | Sequence Number (CSMS)          |          		   |               |
      +---------------------------------+---------------------------+---------------+
      
      * The Reference Number for the SAR parameter should be increased by 1 for successive concatenated messages. 
      * The Total Number of Messages (CSMS) should correspond to the total number of message segments. 
      * The Sequence Number (CSMS) identifies the segment number within the total message. For example,
      * “2 of 4” would be represented as Total Message “04” (04H) Sequence Number “02” (02H).
      * 
      * 
      * Parameter has value set from shortMessage member variable. Long messages should use the TLV parameter message_payload.
      */
   private byte[] shortMessage;
   
   /**
    * Optional TLV parameter user_message_reference - Allows the ESME to assign a reference number to a specific message. 
    * This is intended for use in connection with delivery receipts, so that an ESME can identify to which message a delivery receipt or delivery notification belongs. 
    * Possible use is to enable an ESME to redefine its default time-out period for delivery receipts on a per-message basis. 
    */
   private int userMessageReference;
   /**
    * Each optional TLV pairs its value with a present flag. Only the matching setter sets the
    * flag, and nothing here clears it, so once a TLV is set or decoded it is encoded on every
    * later call. While the flag is false, the value field keeps its Java default of 0 or null.
    */
   private boolean isPresentUserMessageReference;


   /**
    * Optional TLV parameter source_port - message originator application port number used for application addressing. 
    */
   private int sourcePort;
   private boolean isPresentSourcePort;

   /**
    * Optional TLV parameter destination_port - Message destination application port number used for application addressing. 
    */
   private int destinationPort;
   private boolean isPresentDestinationPort;
   
   /**
    * Optional TLV parameter sar_msg_ref_num - used for all concatenated short messages. Set TLV to 
    * reference a particular short message from the sequence of short messages. 
    */
   private int sarMsgRefNum;
   private boolean isPresentSarMsgRefNum;
   
   /**
    * Optional TLV parameter sar_total_segments - set to indicate the total number of short messages within the concatenated short message.
    */
   private int sarTotalSegments;
   private boolean isPresentSarTotalSegments;

   /**
    * Optional TLV parameter sar_segment_sequnum - set to indicate the sequence number of a particular short message from the sequence of short messages.
    * This parameter should be used in conjunction of with sar_msg_ref_num and sar_total_segments.
    */
   private int sarSegmentSeqnum;
   private boolean isPresentSarSegmentSeqnum;
   
   /**
    * Optional TLV parameter user_response_code - An ESME (delivering application) specific response code.
    * The default value is of this field is NULL (00H). Other values at the MS manufacturers’ discretion.
    */
   private int userResponseCode;
   private boolean isPresentUserResponseCode;

   /**
    * Optional TLV parameter privacy_indicator - Indicates the level of privacy associated with 
    * a message, and is typically used to prevent access by Value Added Services or MS users.
    * An example of such a Value added Service is a Location Service 
    * application, which determines the geographic location of an MS and returns it to the ESME.
    *  It is anticipated that MS users may indicate they do not wish to have the location service used by third parties.
    */
   private int privacyIndicator;
   private boolean isPresentPrivacyIndicator;

   /**
    * Optional TLV parameter payload_type - Defines the type of payload, such as Cell Broadcast Service.
    */
   private int payloadType;
   private boolean isPresentPayloadType;

   /**
    * Optional TLV parameter message_payload - Contains the extended short message user data.
    * Up to 64k octets can be transported.
    */
   private byte[] messagePayload;
   private boolean isPresentMessagePayload;

   /**
    * Optional TLV parameter callback_num - Callback number associated with the short message originator.
    * I.e. destination address for reply message from MS user.
    */
   private byte[] callbackNum;
   private boolean isPresentCallbackNum;

   /**
    * Optional TLV parameter source_subaddress - Subaddress to which this SMS is addressed. 
    * Each subaddress is encoded according to the Digit Encoding defined 
    * in 3GPP TS 23.040, with the exception of the Type of Number (TON) 
    * and Numbering Plan Indicator (NPI) fields, which are fully defined 
    * in this specification. The receiving MS may or may not choose to report 
    * the subaddress information to the user. Whether or not this subaddress 
    * information is presented to the user is vendor/implementation dependent.
    * MC’s may need to transport these sub-addresses between MS and ESME’s according to
    * 3GPP TS 23.040
    */
   private byte[] sourceSubaddress;
   private boolean isPresentSourceSubaddress;

   /**
    * Optional TLV parameter dest_subaddress - Subaddress to which this SMS is addressed. 
    * Each subaddress is encoded according to the Digit Encoding defined 
    * in 3GPP TS 23.040, with the exception of the Type of Number (TON) 
    * and Numbering Plan Indicator (NPI) fields, which are fully defined 
    * in this specification. The receiving MS may or may not choose to report 
    * the subaddress information to the user. Whether or not this subaddress 
    * information is presented to the user is vendor/implementation dependent.
    * MC’s may need to transport these sub-addresses between MS and ESME’s according to
    * 3GPP TS 23.040
    */
   private byte[] destSubaddress;
   private boolean isPresentDestSubaddress;
   
   /**
    * Optional TLV parameter language_indicator - message content according to the language.
    */
   private int languageIndicator;
   private boolean isPresentLanguageIndicator;
   
   /**
    * Optional TLV parameter its_session_info - provides status info on an IT service session.
    * Specifies the SMPP IT Session number to be associated with the short message and the IT 
    * session sequence number. TLV is set when message relates to an IT service session operation.
    * This TLV consists of the double octet Session Number and the double octet Sequence Number.
    * Session Number occupies the most significant bytes.
    * Sequence Number occupies the least significant bytes.
    */
   private byte[] itsSessionInfo;
   private boolean isPresentItsSessionInfo;
   
   /**
    * Optional TLV parameter network_error_code, may be used to indicate a non-GSMS 
    * network error or protocol specific error code associated with the rejection or failure of a message delivery, 
    * plus an optional additional vendor specific error code. In situations where multiple error conditions exist, 
    * the MC is permitted to return only the first applicable error condition.
    * 
    * The value of the first octet indicates the actual network type used: 
    * 01H: ANSI-136
    * 02H: IS-95
    * 03H: GSM
    * <br><strong>In case of GSM</strong>, the error code coding scheme is coded according to 4.11.6 
    * cause values from GSM 04.08 (MS – BSS Interface) when generated by an External Short Messaging 
    * Entity to reject a Mobile Originating SM, and Cause values from TS GSM 09.02, 
    * MAP Specification when generated by a MS (MAP error).
    * <br>
    * The next three octets are coded OCTET STRING (1 to 2 octetsDecimal values).
    * The last octet is coded according to Annex T. 
    */
   private byte[] networkErrorCode;
   private boolean isPresentNetworkErrorCode;
   
   /**
    * Optional TLV parameter message_state 
    */
   private int messageState;
   private boolean isPresentMessageState;
   
   /**
    * Optional TLV parameter receipted_message_id - similar to message_id in submit_sm_resp or data_sm_resp,
    * with the exception that it is meant for delivery receipts and not intermediate notifications.
    * Receipted_message_id identifies the SMSC message ID for which the receipt is intended. 
    * It is usually populated with the msg_id from the original submit_sm_resp or data_sm_resp.
    */
   private String receiptedMessageId;
   private boolean isPresentReceiptedMessageId;

   
   
   /**
    * Constructs thie DELIVER_SM PDU with a given connection context.
    * @param cc Connection context
    */
   public SmppPduDeliverSm(ConnectionContext cc)
   {
      // 5 is the DELIVER_SM command id. The response built by makeResponsePdu uses the same id
      // with the high bit set.
      super(cc, 5);
   }

   /**
    * Writes the body in the fixed SMPP order. decodeParameters reads the same fields in the same
    * order, so any change here must be mirrored there, or every later field is read from the wrong
    * offset.
    */
   @Override
   protected SmppByteBuffer encodeParameters(SmppByteBuffer data)
   {
      // Mandatory fields
      data.appendCString(getServiceType());
      // TON, NPI, esm_class, protocol_id, registered_delivery and data_coding are held as signed
      // Java bytes and written as raw octets. Values above 127 therefore appear negative in Java
      // but keep the same octet on the wire.
      data.appendByte(getSourceAddrTon());
      data.appendByte(getSourceAddrNpi());
      data.appendCString(getSourceAddr());
      data.appendByte(getDestAddrTon());
      data.appendByte(getDestAddrNpi());
      data.appendCString(getDestinationAddr());
      data.appendByte(getEsmClass());
      data.appendByte(getProtocolId());
      // priority_flag, replace_if_present_flag and sm_default_msg_id are ints but go out as one
      // unsigned octet, so only 0 to 255 fit.
      data.appendUnsignedByte(getPriorityFlag());
      data.appendCString(getScheduleDeliveryTime());
      data.appendCString(getValidityPeriod());
      data.appendByte(getRegisteredDelivery());
      data.appendUnsignedByte(getReplaceIfPresentFlag());
      data.appendByte(getDataCoding());
      data.appendUnsignedByte(getSmDefaultMessageId());
      // sm_length is written from the stored count, not recomputed here. setShortMessage keeps
      // that count equal to the array length. With no message set, the count stays 0 and the
      // getter below returns an empty array, so the two still agree.
      data.appendUnsignedByte(getSmLength());
      data.appendBytes(getShortMessage());

      // Optional fields
      if (isPresentUserMessageReference) {
          data.appendUnsignedShortTlv((short) 516, getUserMessageReference());
      }
      if (isPresentSourcePort) {
          data.appendUnsignedShortTlv((short) 522, getSourcePort());
      }
      if (isPresentDestinationPort) {
          data.appendUnsignedShortTlv((short) 523, getDestinationPort());
      }
      if (isPresentSarMsgRefNum) {
          data.appendUnsignedShortTlv((short) 524, getSarMsgRefNum());
      }
      if (isPresentSarTotalSegments) {
          // sar_total_segments and sar_segment_seqnum carry one octet, while sar_msg_ref_num above
          // carries two. The matching decode cases use the same widths.
          data.appendUnsignedByteTlv((short) 526, getSarTotalSegments());
      }
      if (isPresentSarSegmentSeqnum) {
          data.appendUnsignedByteTlv((short) 527, getSarSegmentSeqnum());
      }
      if (isPresentUserResponseCode) {
          data.appendUnsignedByteTlv((short) 517, getUserResponseCode());
      }
      if (isPresentPrivacyIndicator) {
          data.appendUnsignedByteTlv((short) 513, getPrivacyIndicator());
      }
      if (isPresentPayloadType) {
          data.appendUnsignedByteTlv((short) 25, getPayloadType());
      }
      if (isPresentMessagePayload) {
          // message_payload is written whenever it is present, even if short_message is also
          // filled; nothing here makes the two exclusive.
          data.appendBytesTlv((short) 1060, getMessagePayload());
      }
      if (isPresentCallbackNum) {
          data.appendBytesTlv((short) 897, getCallbackNum());
      }
      if (isPresentSourceSubaddress) {
          data.appendBytesTlv((short) 514, getSourceSubaddress());
      }
      if (isPresentDestSubaddress) {
          data.appendBytesTlv((short) 515, getDestSubaddress());
      }
      if (isPresentLanguageIndicator) {
          data.appendUnsignedByteTlv((short) 525, getLanguageIndicator());
      }
      if (isPresentItsSessionInfo) {
          data.appendBytesTlv((short) 4995, getItsSessionInfo());
      }
      if (isPresentNetworkErrorCode) {
          data.appendBytesTlv((short) 1059, getNetworkErrorCode());
      }
      if (isPresentMessageState) {
          data.appendUnsignedByteTlv((short) 1063, getMessageState());
      }
      if (isPresentReceiptedMessageId) {
          // Written as a C-string TLV, to match extractCStringTlv in the decode case for tag 30.
          data.appendCStringTlv((short) 30, getReceiptedMessageId());
      }
      
      return data;
   }
   
   /**
    * Reads the fixed-order mandatory fields, then TLVs until the buffer is empty. Every field goes
    * through its public setter, so the setters' length and version checks apply to incoming PDUs
    * too. Any field out of range aborts decoding with SmppProtocolException.
    */
   @Override
   protected void decodeParameters(SmppByteBuffer data)
      throws SmppProtocolException
   {
      // Mandatory fields
       setServiceType(data.extractCString());
       setSourceAddrTon(data.extractByte());
       setSourceAddrNpi(data.extractByte());
       setSourceAddr(data.extractCString());
       setDestAddrTon(data.extractByte());
       setDestAddrNpi(data.extractByte());
       setDestinationAddr(data.extractCString());
       setEsmClass(data.extractByte());
       setProtocolId(data.extractByte());
       setPriorityFlag(data.extractUnsignedByte());
       setScheduleDeliveryTime(data.extractCString());
       setValidityPeriod(data.extractCString());
       setRegisteredDelivery(data.extractByte());
       setReplaceIfPresentFlag(data.extractUnsignedByte());
       setDataCoding(data.extractByte());
       setSmDefaultMessageId(data.extractUnsignedByte());
        // sm_length is read before the message and used as the byte count to extract. For example,
        // a length octet of 12 consumes 12 bytes, leaving the buffer positioned at the first TLV
        // tag.
        setSmLength(data.extractUnsignedByte());
       // setShortMessage then resets sm_length from the extracted array's length and checks it
       // against the per-version limit. For example, an sm_length of 200 on a version 2 connection
       // fails here, because the limit there is 160.
       setShortMessage(data.extractBytes(getSmLength()));

      // Optional fields; unknown tags are kept as extra parameters
       while (data.length() > 0) {
           // The tag is read as a signed short. Every tag handled below is under 32768, so the
           // sign does not affect matching. A tag with the high bit set comes out negative and
           // falls to the default branch.
           short tag = data.extractShort();
           switch (tag) {

               case 516:
                   setUserMessageReference(data.extractUnsignedShortTlv());
                   break;

               case 522:
                   setSourcePort(data.extractUnsignedShortTlv());
                   break;

               case 523:
                   setDestinationPort(data.extractUnsignedShortTlv());
                   break;

               case 524:
                   setSarMsgRefNum(data.extractUnsignedShortTlv());
                   break;

               case 526:
                   setSarTotalSegments(data.extractUnsignedByteTlv());
                   break;

               case 527:
                   setSarSegmentSeqnum(data.extractUnsignedByteTlv());
                   break;

               case 517:
                   setUserResponseCode(data.extractUnsignedByteTlv());
                   break;

               case 513:
                   setPrivacyIndicator(data.extractUnsignedByteTlv());
                   break;

               case 25:
                   setPayloadType(data.extractUnsignedByteTlv());
                   break;

               case 1060:
                   setMessagePayload(data.extractBytesTlv());
                   break;

               case 897:
                   setCallbackNum(data.extractBytesTlv());
                   break;

               case 514:
                   // Passes the same 2 to 23 byte bounds that setSourceSubaddress checks; case 515
                   // does the same for dest_subaddress.
                   setSourceSubaddress(data.extractBytesTlv(2, 23));
                   break;

               case 515:
                   setDestSubaddress(data.extractBytesTlv(2, 23));
                   break;

               case 525:
                   setLanguageIndicator(data.extractUnsignedByteTlv());
                   break;

               case 4995:
                   setItsSessionInfo(data.extractBytesTlv(2, 2));
                   break;

               case 1059:
                   setNetworkErrorCode(data.extractBytesTlv());
                   break;

               case 1063:
                   setMessageState(data.extractUnsignedByteTlv());
                   break;

               case 30:
                   // Bounds 1 to 65 match those checked in setReceiptedMessageId.
                   setReceiptedMessageId(data.extractCStringTlv(1, 65));
                   break;


               default:
                   // Any other tag is stored with its raw value rather than dropped. Reading it
                   // here also consumes it, so the loop stays aligned for the following TLVs.
                   addExtraOptionalParameter(tag, data.extractBytesTlv());
                   break;
           }
       }
   }
   
   /**
    * @param serviceType the serviceType to set
    * @throws SmppProtocolException Thrown when the param is too long.
    */
   public final void setServiceType(String serviceType)
      throws SmppProtocolException
   {
      // All setters validate before assigning, so a rejected value throws and leaves the previous
      // value in place.
      if (validateCStringLength(serviceType, 1, 6) == false)
      {
         throw new SmppProtocolException(
            "Invalid Service Type parameter length.",
               this, 21);
      }
      this.serviceType = serviceType;
   }

   /**
    * @return the serviceType
    */
   public final String getServiceType()
   {
      // A null field is replaced by "" and stored, so encoding always writes at least the NULL
      // terminator. The same pattern is used by the other string getters, so these fields are
      // never null after the first read.
      return this.serviceType == null ? this.serviceType = "" : 
         this.serviceType;
   }
   
   /**
    * @param sourceAddrTon the sourceAdrrTon to set
    * @throws SmppProtocolException
    */
   public final void setSourceAddrTon(byte sourceAddrTon)
      throws SmppProtocolException
   {
      this.sourceAddrTon = sourceAddrTon;
   }

   /**
    * @return the sourceAdrrTon
    */
   public final byte getSourceAddrTon()
   {
      return this.sourceAddrTon;
   }
   
   /**
    * @param sourceAddrNpi the sourceAddrNpi to set
    * @throws SmppProtocolException
    */
   public final void setSourceAddrNpi(byte sourceAddrNpi)
      throws SmppProtocolException
   {
      this.sourceAddrNpi = sourceAddrNpi;
   }

   /**
    * @return the sourceAddrNpi
    */
   public final byte getSourceAddrNpi()
   {
      return this.sourceAddrNpi;
   }
   
   /**
    * @param sourceAddr the sourceAddr to set
    * @throws SmppProtocolException Thrown when the param is too long.
    */
   public final void setSourceAddr(String sourceAddr)
      throws SmppProtocolException
   {
      if (validateCStringLength(sourceAddr, 1, 21) == false)
      {
         throw new SmppProtocolException(
            "Invalid Source Address parameter length.",
               this, 10);
      }
      this.sourceAddr = sourceAddr;
   }

   /**
    * @return the sourceAddr
    */
   public final String getSourceAddr()
   {
      return this.sourceAddr == null ? this.sourceAddr = "" : 
         this.sourceAddr;
   }
   
   /**
    * @param destAddrTon the destAddrTon to set
    * @throws SmppProtocolException
    */
   public final void setDestAddrTon(byte destAddrTon)
      throws SmppProtocolException
   {
      this.destAddrTon = destAddrTon;
   }

   /**
    * @return the destAddrTon
    */
   public final byte getDestAddrTon()
   {
      return this.destAddrTon;
   }
   
   /**
    * @param destAddrNpi the destAddrNpi to set
    * @throws SmppProtocolException
    */
   public final void setDestAddrNpi(byte destAddrNpi)
      throws SmppProtocolException
   {
      this.destAddrNpi = destAddrNpi;
   }

   /**
    * @return the destAddrNpi
    */
   public final byte getDestAddrNpi()
   {
      return this.destAddrNpi;
   }
   
   /**
    * @param destinationAddr the destinationAddr to set
    * @throws SmppProtocolException Thrown when the param is too long.
    */
   public final void setDestinationAddr(String destinationAddr)
      throws SmppProtocolException
   {
      if (validateCStringLength(destinationAddr, 1, 21) == false)
      {
         throw new SmppProtocolException(
            "Invalid Destination Address parameter length.",
               this, 11);
      }
      this.destinationAddr = destinationAddr;
   }

   /**
    * @return the destinationAddr
    */
   public final String getDestinationAddr()
   {
      return this.destinationAddr == null ? this.destinationAddr = "" : 
         this.destinationAddr;
   }
   
   /**
    * @param esmClass the esmClass to set
    * @throws SmppProtocolException
    */
   public final void setEsmClass(byte esmClass)
      throws SmppProtocolException
   {
      this.esmClass = esmClass;
   }

   /**
    * @return the esmClass
    */
   public final byte getEsmClass()
   {
      return this.esmClass;
   }
   
   /**
    * @param protocolId the protocolId to set
    * @throws SmppProtocolException
    */
   public final void setProtocolId(byte protocolId)
   	throws SmppProtocolException
   {
      this.protocolId = protocolId;
   }

   /**
    * @return the protocolId
    */
   public final byte getProtocolId()
   {
      return this.protocolId;
   }
   
   /**
    * @param priorityFlag the priorityFlag to set
    * @throws SmppProtocolException
    */
   public final void setPriorityFlag(int priorityFlag)
      throws SmppProtocolException
   {
      this.priorityFlag = priorityFlag;
   }

   /**
    * @return the priorityFlag
    */
   public final int getPriorityFlag()
   {
      return this.priorityFlag;
   }
   
   /**
    * @param scheduleDeliveryTime the scheduleDeliveryTime to set
    * @throws SmppProtocolException Thrown when the param is too long.
    */
   public final void setScheduleDeliveryTime(String scheduleDeliveryTime)
      throws SmppProtocolException
   {
	   if(validateCStringLength(scheduleDeliveryTime, 1, 1) == false)
      {
         throw new SmppProtocolException(
            "Invalid Schedule Delivery Time parameter length.",
         	this, 97);
      }
      this.scheduleDeliveryTime = scheduleDeliveryTime;
   }

   /**
    * @return True if scheduleDeliveryTime set, otherwise false.
    */
   public final boolean isScheduleDeliveryTime()
   {
      // Null and empty both count as not set, which matches the getter sending either one as an
      // empty C-string.
      return this.scheduleDeliveryTime == null || 
         this.scheduleDeliveryTime.length() == 0 ? false : true;
   }
   
   /**
    * @return the scheduleDeliveryTime
    */
   public final String getScheduleDeliveryTime()
   {
      return this.scheduleDeliveryTime == null ? this.scheduleDeliveryTime = "" : 
         this.scheduleDeliveryTime;
   }
   
   /**
    * @param validityPeriod the validityPeriod to set
    * @throws SmppProtocolException Thrown when the param is too long.
    */
   public final void setValidityPeriod(String validityPeriod)
      throws SmppProtocolException
   {
      if(validateCStringLength(validityPeriod, 1, 1) == false)
      {
         throw new SmppProtocolException(
            "Invalid Validity Period parameter length.",
               this, 98);
      }
      this.validityPeriod = validityPeriod;
   }

   /**
    * @return True if validityPeriod is set, otherwise false.
    */
   public final boolean isSetValidityPeriod()
   {
      return this.validityPeriod == null || 
         this.validityPeriod.length() == 0 ? false : true;
   }
   
   /**
    * @return the validityPeriod
    */
   public final String getValidityPeriod()
   {
      return this.validityPeriod == null ? this.validityPeriod = "" : 
         this.validityPeriod;
   }
   
   /**
    * @param registeredDelivery the registeredDelivery to set
    * @throws SmppProtocolException
    */
   public final void setRegisteredDelivery(byte registeredDelivery)
      throws SmppProtocolException
   {
      this.registeredDelivery = registeredDelivery;
   }

   /**
    * @return the registeredDelivery
    */
   public final byte getRegisteredDelivery()
   {
      return this.registeredDelivery;
   }
   
   /**
    * @param replaceIfPresentFlag the replaceIfPresentFlag to set
    * @throws SmppProtocolException
    */
   public final void setReplaceIfPresentFlag(int replaceIfPresentFlag)
      throws SmppProtocolException
   {
      this.replaceIfPresentFlag = replaceIfPresentFlag;
   }

   /**
    * @return the replaceIfPresentFlag
    */
   public final int getReplaceIfPresentFlag()
   {
      return this.replaceIfPresentFlag;
   }
   
   /**
    * @param dataCoding the dataCoding to set
    * @throws SmppProtocolException
    */
   public final void setDataCoding(byte dataCoding)
      throws SmppProtocolException
   {
      this.dataCoding = dataCoding;
   }

   /**
    * @return the dataCoding
    */
   public final byte getDataCoding()
   {
      return this.dataCoding;
   }
   
   /**
    * @param smDefaultMessageId the smDefaultMessageId to set
    * @throws SmppProtocolException
    */
   public final void setSmDefaultMessageId(int smDefaultMessageId)
      throws SmppProtocolException
   {
      this.smDefaultMessageId = smDefaultMessageId;
   }

   /**
    * @return the smDefaultMessageId
    */
   public final int getSmDefaultMessageId()
   {
      return this.smDefaultMessageId;
   }
   
   /**
    * @param smLength the smLength to set
    * @throws SmppProtocolException
    */
   private final void setSmLength(int smLength)
      throws SmppProtocolException
   {
      // Private, so outside code changes sm_length only by setting the short message. Decoding
      // sets it briefly from the wire before setShortMessage overwrites it.
      this.smLength = smLength;
   }

   /**
    * @return the smLength
    */
   public final int getSmLength()
   {
      return this.smLength;
   }
   
   /**
    * @param shortMessage the shortMessage to set
    * @throws SmppProtocolException
    */
   public final void setShortMessage(byte[] shortMessage)
      throws SmppProtocolException
   {
      // Maximum length depends on the negotiated protocol version
      switch (this.connectionContext.protocolVersion)
      {
         // Version 3 allows up to 254 octets, which fits the single-octet sm_length.
         case 3:
        	    if (!validateBytesLength(shortMessage, 0, 254))
        	    {
               throw new SmppProtocolException(
                   "Invalid Short Message field length.",
                      this, 1);   
        	    }
            break;
         // Version 2 allows up to 160 octets.
         case 2:
        	    if (!validateBytesLength(shortMessage, 0, 160))
        	    {
               throw new SmppProtocolException(
                   "Invalid Short Message field length.",
                      this, 1);   
        	    }
            break;
         // Any other version value throws, so a short message can be neither set nor decoded until
         // the connection context holds version 2 or 3.
         default:
            throw new SmppProtocolException(
               "Invalid protocol verision, can not verify short_message value.",
                  this, 4);
      }

      // Assigned only after validation, so a rejected array leaves the previous message and
      // sm_length unchanged.
      this.shortMessage = shortMessage;
      // Keeps sm_length equal to the array length. For example, a 140-byte array makes sm_length
      // 140.
      setSmLength(shortMessage.length);
   }

   /**
    * @return the shortMessage
    */
   public final byte[] getShortMessage()
   {
      // Null becomes a stored empty array, so encoding writes no message bytes, consistent with
      // the default sm_length of 0.
      return this.shortMessage == null ? this.shortMessage = new byte[0] : 
         this.shortMessage;
   }

    public final void setUserMessageReference(int value) throws SmppProtocolException {
        // Every optional TLV setter first checks for protocol version 3. Decoding goes through
        // these setters, so a PDU carrying any known TLV is checked the same way on receipt.
        verifyProtocolVersion(3, "user_message_reference");
        userMessageReference = value;
        isPresentUserMessageReference = true;
    }

    /**
     * For an absent TLV, the getters return 0 or null, so callers should test the matching
     * presence method first.
     */
    public final int getUserMessageReference() {
        return userMessageReference;
    }

    public final boolean isPresentUserMessageReference() {
        return isPresentUserMessageReference;
    }

    public final void setSourcePort(int value) throws SmppProtocolException {
        verifyProtocolVersion(3, "source_port");
        sourcePort = value;
        isPresentSourcePort = true;
    }

    public final int getSourcePort() {
        return sourcePort;
    }

    public final boolean isPresentSourcePort() {
        return isPresentSourcePort;
    }

    public final void setDestinationPort(int value) throws SmppProtocolException {
        verifyProtocolVersion(3, "destination_port");
        destinationPort = value;
        isPresentDestinationPort = true;
    }

    public final int getDestinationPort() {
        return destinationPort;
    }

    public final boolean isPresentDestinationPort() {
        return isPresentDestinationPort;
    }

    public final void setSarMsgRefNum(int value) throws SmppProtocolException {
        verifyProtocolVersion(3, "sar_msg_ref_num");
        sarMsgRefNum = value;
        isPresentSarMsgRefNum = true;
    }

    public final int getSarMsgRefNum() {
        return sarMsgRefNum;
    }

    public final boolean isPresentSarMsgRefNum() {
        return isPresentSarMsgRefNum;
    }

    public final void setSarTotalSegments(int value) throws SmppProtocolException {
        verifyProtocolVersion(3, "sar_total_segments");
        sarTotalSegments = value;
        isPresentSarTotalSegments = true;
    }

    public final int getSarTotalSegments() {
        return sarTotalSegments;
    }

    public final boolean isPresentSarTotalSegments() {
        return isPresentSarTotalSegments;
    }

    public final void setSarSegmentSeqnum(int value) throws SmppProtocolException {
        verifyProtocolVersion(3, "sar_segment_seqnum");
        sarSegmentSeqnum = value;
        isPresentSarSegmentSeqnum = true;
    }

    public final int getSarSegmentSeqnum() {
        return sarSegmentSeqnum;
    }

    public final boolean isPresentSarSegmentSeqnum() {
        return isPresentSarSegmentSeqnum;
    }

    public final void setPayloadType(int value) throws SmppProtocolException {
        verifyProtocolVersion(3, "payload_type");
        payloadType = value;
        isPresentPayloadType = true;
    }

    public final int getPayloadType() {
        return payloadType;
    }

    public final boolean isPresentPayloadType() {
        return isPresentPayloadType;
    }

    public final void setMessagePayload(byte[] value) throws SmppProtocolException {
        verifyProtocolVersion(3, "message_payload");
        // A TLV length field is two octets, so 65535 is the largest message_payload value that can
        // be encoded.
        if (!validateBytesLength(value, 0, 65535)) {
            throw new SmppProtocolException("Invalid message_payload field length.", this, 1);
        }
        messagePayload = value;
        isPresentMessagePayload = true;
    }

    public final byte[] getMessagePayload() {
        return messagePayload;
    }

    /**
     * @return True if optional parameter message_payload is present, otherwise false.
     */
    public final boolean isMessagePayload() {
        // The presence check for message_payload is named isMessagePayload, and the one for
        // language_indicator is isLanguageIndicator, unlike the isPresent... names used elsewhere.
        return isPresentMessagePayload;
    }

    public final void setPrivacyIndicator(int value) throws SmppProtocolException {
        verifyProtocolVersion(3, "privacy_indicator");
        privacyIndicator = value;
        isPresentPrivacyIndicator = true;
    }

    public final int getPrivacyIndicator() {
        return privacyIndicator;
    }

    public final boolean isPresentPrivacyIndicator() {
        return isPresentPrivacyIndicator;
    }

    public final void setCallbackNum(byte[] value) throws SmppProtocolException {
        verifyProtocolVersion(3, "callback_num");
        // callback_num must be 4 to 19 bytes. The value is stored only after the check passes.
        if (!validateBytesLength(value, 4, 19)) {
            throw new SmppProtocolException("Invalid callback_num field length.", this, 194);
        }
        callbackNum = value;
        isPresentCallbackNum = true;
    }

    public final byte[] getCallbackNum() {
        return callbackNum;
    }

    public final boolean isPresentCallbackNum() {
        return isPresentCallbackNum;
    }

    public final void setSourceSubaddress(byte[] value) throws SmppProtocolException {
        verifyProtocolVersion(3, "source_subaddress");
        if (!validateBytesLength(value, 2, 23)) {
            throw new SmppProtocolException("Invalid source_subaddress field length.", this, 194);
        }
        sourceSubaddress = value;
        isPresentSourceSubaddress = true;
    }

    public final byte[] getSourceSubaddress() {
        return sourceSubaddress;
    }

    public final boolean isPresentSourceSubaddress() {
        return isPresentSourceSubaddress;
    }

    public final void setDestSubaddress(byte[] value) throws SmppProtocolException {
        verifyProtocolVersion(3, "dest_subaddress");
        if (!validateBytesLength(value, 2, 23)) {
            throw new SmppProtocolException("Invalid dest_subaddress field length.", this, 194);
        }
        destSubaddress = value;
        isPresentDestSubaddress = true;
    }

    public final byte[] getDestSubaddress() {
        return destSubaddress;
    }

    public final boolean isPresentDestSubaddress() {
        return isPresentDestSubaddress;
    }

    public final void setUserResponseCode(int value) throws SmppProtocolException {
        verifyProtocolVersion(3, "user_response_code");
        userResponseCode = value;
        isPresentUserResponseCode = true;
    }

    public final int getUserResponseCode() {
        return userResponseCode;
    }

    public final boolean isPresentUserResponseCode() {
        return isPresentUserResponseCode;
    }

    public final void setLanguageIndicator(int value) throws SmppProtocolException {
        verifyProtocolVersion(3, "language_indicator");
        languageIndicator = value;
        isPresentLanguageIndicator = true;
    }

    public final int getLanguageIndicator() {
        return languageIndicator;
    }

    /**
     * @return True if optional parameter language_indicator is present, otherwise false.
     */
    public final boolean isLanguageIndicator() {
        return isPresentLanguageIndicator;
    }

    public final void setItsSessionInfo(byte[] value) throws SmppProtocolException {
        verifyProtocolVersion(3, "its_session_info");
        if (!validateBytesLength(value, 2)) {
            throw new SmppProtocolException("Invalid its_session_info field length.", this, 194);
        }
        itsSessionInfo = value;
        isPresentItsSessionInfo = true;
    }

    public final byte[] getItsSessionInfo() {
        return itsSessionInfo;
    }

    /**
     * @return True if optional parameter its_session_info is present, otherwise false.
     */
    public final boolean isPresentItsSessionInfo() {
        return isPresentItsSessionInfo;
    }

    public final void setNetworkErrorCode(byte[] value) throws SmppProtocolException {
        verifyProtocolVersion(3, "network_error_code");
        if (!validateBytesLength(value, 3)) {
            throw new SmppProtocolException("Invalid network_error_code field length.", this, 194);
        }
        networkErrorCode = value;
        isPresentNetworkErrorCode = true;
    }

    public final byte[] getNetworkErrorCode() {
        return networkErrorCode;
    }

    public final boolean isPresentNetworkErrorCode() {
        return isPresentNetworkErrorCode;
    }

    public final void setMessageState(int value) throws SmppProtocolException {
        verifyProtocolVersion(3, "message_state");
        messageState = value;
        isPresentMessageState = true;
    }

    public final int getMessageState() {
        return messageState;
    }

    public final boolean isPresentMessageState() {
        return isPresentMessageState;
    }

    public final void setReceiptedMessageId(String value) throws SmppProtocolException {
        verifyProtocolVersion(3, "receipted_message_id");
        if (!validateCStringLength(value, 1, 65)) {
            throw new SmppProtocolException("Invalid receipted_message_id field length.", this, 194);
        }
        receiptedMessageId = value;
        isPresentReceiptedMessageId = true;
    }

    public final String getReceiptedMessageId() {
        return receiptedMessageId;
    }

    public final boolean isPresentReceiptedMessageId() {
        return isPresentReceiptedMessageId;
    }

   @Override
   protected SmppPduResponse makeResponsePdu() {
        // The response shares this request's connection context.
        return new SmppPduDeliverSmResp(this.connectionContext);
    }

    }
