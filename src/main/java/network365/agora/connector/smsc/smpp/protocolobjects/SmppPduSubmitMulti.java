package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * 
 * SMPP <Code>submit_multi</code> PDU transmited from ESME 
 * to the SMSC in order to send an SMS message to one or 
 * more destinations. The <code>submit_multi</code> PDU provides an efficient 
 * mechanism for the transfer of a short message to multiple destinations.
 * <br>
 * Destinations are added either as SME addresses or as distribution list names,
 * up to 254 destinations per PDU.
 * <br>
 * Returns a not equal null instance of {@link network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitMultiResp} 
 * in responce to <code>submit_multi<code>.
 *
 *@see network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitMultiResp
 *@see network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDeliverSM
 *@see network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitSMResp
 *@see network365.agora.connector.smsc.smpp.protocolobjects.SmppPduQuerySM
 *@see network365.agora.connector.smsc.smpp.protocolobjects.SmppPduQuerySMResp
 *@see network365.agora.connector.smsc.smpp.protocolobjects.SmppPduReplaceSM
 *@see network365.agora.connector.smsc.smpp.protocolobjects.SmppPduCancelSM
 *
 */
public class SmppPduSubmitMulti extends SmppPduRequest{
	// Constant holders for the values this PDU uses, taken from SmppConstants (SMPP 3.4)
	private interface Command {
		int SUBMIT_MULTI = SmppConstants.PduHeaderParameters.CommandId.SUBMIT_MULTI;
	}
	private interface DestinationAddressFlags {
		int SME_ADDRESS = SmppConstants.PduMandatoryParameters.DestFlag.Value.SME_ADDRESS;
		int DISTRIBUTION_LIST = SmppConstants.PduMandatoryParameters.DestFlag.Value.DISTRIBUTION_LIST_NAME;
	}
	private interface Error {
		int ESME_RINVMSGLEN = SmppConstants.PduHeaderParameters.CommandStatus.ESME_RINVMSGLEN;
		int ESME_RINVSRCADR = SmppConstants.PduHeaderParameters.CommandStatus.ESME_RINVSRCADR;
		int ESME_RINVDSTADR = SmppConstants.PduHeaderParameters.CommandStatus.ESME_RINVDSTADR;
		int ESME_RINVSERTYP = SmppConstants.PduHeaderParameters.CommandStatus.ESME_RINVSERTYP;
		int ESME_RINVNUMDESTS = SmppConstants.PduHeaderParameters.CommandStatus.ESME_RINVNUMDESTS;
		int ESME_RINVSCHED = SmppConstants.PduHeaderParameters.CommandStatus.ESME_RINVSCHED;
		int ESME_RINVEXPIRY = SmppConstants.PduHeaderParameters.CommandStatus.ESME_RINVEXPIRY;
	}
	private interface OptionalParameter {
		short DEST_ADDR_SUBUNIT = SmppConstants.PduOptionalParameters.DestAddrSubunit.TAG;
		short SOURCE_ADDR_SUBUNIT = SmppConstants.PduOptionalParameters.SourceAddrSubunit.TAG;
		short PAYLOAD_TYPE = SmppConstants.PduOptionalParameters.PayloadType.TAG;
		short MS_MSG_WAIT_FACILITIES = SmppConstants.PduOptionalParameters.MsMsgWaitFacilities.TAG;
		short PRIVACY_INDICATOR = SmppConstants.PduOptionalParameters.PrivacyIndicator.TAG;
		short SOURCE_SUBADDRESS = SmppConstants.PduOptionalParameters.SourceSubaddress.TAG;
		short DEST_SUBADDRESS = SmppConstants.PduOptionalParameters.DestSubaddress.TAG;
		short USER_MESSAGE_REFERENCE = SmppConstants.PduOptionalParameters.UserMessageReference.TAG;
		short SOURCE_PORT = SmppConstants.PduOptionalParameters.SourcePort.TAG;
		short DESTINATION_PORT = SmppConstants.PduOptionalParameters.DestinationPort.TAG;
		short SAR_MSG_REF_NUM = SmppConstants.PduOptionalParameters.SarMsgRefNum.TAG;
		short LANGUAGE_INDICATOR = SmppConstants.PduOptionalParameters.LanguageIndicator.TAG;
		short SAR_TOTAL_SEGMENTS = SmppConstants.PduOptionalParameters.SarTotalSegments.TAG;
		short SAR_SEGMENT_SEQNUM = SmppConstants.PduOptionalParameters.SarSegmentSeqnum.TAG;
		short CALLBACK_NUM_PRES_IND = SmppConstants.PduOptionalParameters.CallbackNumPresInd.TAG;
		short CALLBACK_NUM_ATAG = SmppConstants.PduOptionalParameters.CallbackNumAtag.TAG;
		short CALLBACK_NUM = SmppConstants.PduOptionalParameters.CallbackNum.TAG;
		short MESSAGE_PAYLOAD = SmppConstants.PduOptionalParameters.MessagePayload.TAG;
		short DISPLAY_TIME = SmppConstants.PduOptionalParameters.DisplayTime.TAG;
		short SMS_SIGNAL = SmppConstants.PduOptionalParameters.SmsSignal.TAG;
		short MS_VALIDITY = SmppConstants.PduOptionalParameters.MsValidity.TAG;
		short ALERT_ON_MESSAGE_DELIVERY = SmppConstants.PduOptionalParameters.AlertOnMessageDelivery.TAG;
	}

	//initial capacity for the dest_adress fields
	private static final int INITIAL_DEST_ADDRESSES_CAPACITY = 20;
	/**
	 * With 20 initial slots and steps of 20, capacity grows 20, 40, …, 240, 260. The
	 * 254-destination limit is reached at capacity 260, so the arrays never grow past that.
	 */
	private static final int DEST_ADDRESSES_CAPACITY_INCREMENT = 20;

	// Mandatory parameters
	private String serviceType;			// Length: 6 Character Type: C-Octet String
	private byte sourceAddrTon;			// Length: 1 Character Type: Integer 8 bits
	private byte sourceAddrNpi;			// Length: 1 Character Type: Integer 8 bits
	private String sourceAddr;			// Length: 21 Character Type: C-Octet String
	/**
	 * This is both the number of destinations held and the next free index in the parallel arrays.
	 * It only increases, through addDestAddr.
	 */
	private int numberOfDests;			// Length: 1 Character Type: Unsigned Integer
	/**
	 * destFlag, destAddrTon, destAddrNpi, destinationAddr and dlName are parallel: index i
	 * describes the same destination in each one. Only slots 0 to numberOfDests-1 hold data.
	 */
	private int destFlag[];				// Character Type: Unsigned Integer
	private byte destAddrTon[];			// Length: 1 Character Type: Integer 8 bits
	private byte destAddrNpi[];			// Length: 1 Character Type: Integer 8 bits
	private String destinationAddr[];	// Length: 21 Character Type: C-Octet String
	private String dlName[];			// Length: 21 Character Type: C-Octet String
	private byte esmClass;				// Length: 1 Character Type: Integer 8 bits
	private byte protocolId;			// Length: 1 Character Type: Integer 8 bits
	private int priorityFlag;			// Length: 1 Character Type: Unsigned Integer
	private String scheduleDeliveryTime;// Length: 17 Character Type: C-Octet String
	private String validityPeriod;		// Length: 17 Character Type: C-Octet String
	private byte registeredDelivery;	// Length: 1 Character Type: Integer 8 bits
	private int replaceIfPresentFlag;	// Length: 1 Character Type: Unsigned Integer
	private byte dataCoding;			// Length: 1 Character Type: Integer 8 bits
	private int smDefaultMessageId;		// Length: 1 Character Type: Unsigned Integer
	/**
	 * This always equals the length of shortMessage, or 0 before a message is set.
	 */
	private int smLength;				// Length: 1 Character Type: Unsigned Integer
	private byte[] shortMessage;		// Length: 0-254 Character Type: Bytes

	// Optional parameters (these are v3.4 parameters)
	// Character Type: Unsigned Short
	// Length: 2 Octets
	// Valid Range: 0 to 0xFFFF
	private int userMessageReference;
	/**
	 * Each optional value is paired with a present flag. A setter sets the flag, encodeParameters
	 * writes only the flagged values, and nothing in this class clears a flag again.
	 */
	private boolean isPresentUserMessageReference;

	// Character Type: Unsigned Short
	// Length: 2 Octets
	// Valid Range: 0 to 0xFFFF
	private int sourcePort;
	private boolean isPresentSourcePort;

	// Character Type: Unsigned Number
	// Length: 1 Octet
	// Valid Range: 0-255
	private int sourceAddrSubunit;
	private boolean isPresentSourceAddrSubunit;

	// Character Type: Unsigned Short
	// Length: 2 Octets
	// Valid Range: 0 to 0xFFFF
	private int destinationPort;
	private boolean isPresentDestinationPort;

	// Character Type: Unsigned Number
	// Length: 1 Octet
	// Valid Range: 0-255
	private int destAddrSubunit;
	private boolean isPresentDestAddrSubunit;

	// Character Type: Unsigned Short
	// Length: 2 Octets
	// Valid Range: 0 to 0xFFFF
	private int sarMsgRefNum;
	private boolean isPresentSarMsgRefNum;

	// Character Type: Unsigned Number
	// Length: 1 Octet
	// Valid Range: 0-255
	private int sarTotalSegments;
	private boolean isPresentSarTotalSegments;

	// Character Type: Unsigned Number
	// Length: 1 Octet
	// Valid Range: 0-255
	private int sarSegmentSeqnum;
	private boolean isPresentSarSegmentSeqnum;

	// Character Type: Unsigned Number
	// Length: 1 Octet
	// Valid Range: 0-255
	private int payloadType;
	private boolean isPresentPayloadType;

	// Character Type: Octet String
	// Length: 0 to 65535
	// Valid Range: Any octets
	private byte[] messagePayload;
	private boolean isPresentMessagePayload;

	// Character Type: Unsigned Number
	// Length: 1 Octet
	private int privacyIndicator;
	private boolean isPresentPrivacyIndicator;

	// Character Type: Octet String
	// Length: 4-19 Octets
	private byte[] callbackNum;
	private boolean isPresentCallbackNum;

	// Character Type: Integer 8 bits
	// Length: 1 Octet
	private byte callbackNumPresInd;
	private boolean isPresentCallbackNumPresInd;

	// Character Type: Octet String
	// Length: 2-65 Octets
	private byte[] callbackNumAtag;
	private boolean isPresentCallbackNumAtag;

	// Character Type: Octet String
	// Length: 2-23 Octets
	private byte[] sourceSubaddress;
	private boolean isPresentSourceSubaddress;

	// Character Type: Octet String
	// Length: 2-23 Octets
	private byte[] destSubaddress;
	private boolean isPresentDestSubaddress;

	// Character Type: Unsigned Number
	// Length: 1 Octet
	private int displayTime;
	private boolean isPresentDisplayTime;

	// Character Type: Unsigned Short
	// Length: 2 Octets
	private short smsSignal;
	private boolean isPresentSmsSignal;

	// Character Type: Integer 8 bits
	// Length: 1 Octet
	private int msValidity;
	private boolean isPresentMsValidity;

	// Character Type: Integer 8 bits
	// Length: 1 Octet
	private byte msMsgWaitFacilities;
	private boolean isPresentMsMsgWaitFacilities;

	/**
	 * This optional parameter has no value field, so the flag alone is its whole state.
	 */
	private boolean isPresentAlertOnMessageDelivery;

	// Character Type: Unsigned Number
	// Length: 1 Octet
	private int languageIndicator;
	private boolean isPresentLanguageIndicator;

	/**
	 * Constructs new <CODE>SmppPduSubmitMulti</CODE>
	 * to deafaults for further use by user. 
	 * 
	 * @param connectionContext instance of <code>ConnectionContext</code>
	 */
	public SmppPduSubmitMulti(ConnectionContext connectionContext){
		// The destination arrays stay null until the first addDestAddr call creates them.
		super(connectionContext, Command.SUBMIT_MULTI);
	}

	/**
	 *PDU specific encoding method - stores it's
	 *fields and transforms them to bytes stored
	 *in SmppByte buffer instance.
	 *
	 * @param data instance of SmppByteBuffer to append to
	 * @return the same data instance
	 */

	protected SmppByteBuffer encodeParameters(SmppByteBuffer data){
		//mandatory
		data.appendCString(getServiceType());
		// The mandatory fields must be appended in exactly the order decodeParameters extracts
		// them. The destination block sits between source_addr and esm_class, and everything after
		// it is located by position.
		data.appendByte(getSourceAddrTon());
		data.appendByte(getSourceAddrNpi());
		data.appendCString(getSourceAddr());
		//the following fields sequence is sequence dependent
		data.appendUnsignedByte(getNumberOfDests());
		//for every destinarion address field
		for(int i = 0; i < numberOfDests; i++){
			//append field indicator first
			data.appendUnsignedByte(getDestFlag(i));
			// destFlag entries are written only by the two addDestAddr overloads, so one of these
			// two cases always applies. Each case writes the fields that its flag byte announces,
			// in the order that decodeParameters reads them back.
			switch(destFlag[i]){
			case DestinationAddressFlags.SME_ADDRESS:
				//append SME_ADDRESS compatible bytes
				data.appendByte(getDestAddrTon(i));
				data.appendByte(getDestAddrNpi(i));
				data.appendCString(getDestinationAddr(i));
				break;
			case DestinationAddressFlags.DISTRIBUTION_LIST:
				//append DISTRIBUTION_LIST compatible bytes
				data.appendCString(getDlName(i));
				break;
			}
		}
		//mandatory cont.
		data.appendByte(getEsmClass());
		data.appendByte(getProtocolId());
		data.appendUnsignedByte(getPriorityFlag());
		data.appendCString(getScheduleDeliveryTime());
		data.appendCString(getValidityPeriod());
		data.appendByte(getRegisteredDelivery());
		data.appendUnsignedByte(getReplaceIfPresentFlag());
		data.appendByte(getDataCoding());
		data.appendUnsignedByte(getSmDefaultMessageId());
		// sm_length has to come before the message bytes so the receiver knows how many to read.
		// setShortMessage keeps getSmLength() equal to the stored array's length. If no message
		// was ever set, this writes 0 and getShortMessage() returns an empty array, so the two
		// still agree.
		data.appendUnsignedByte(getSmLength());
		data.appendBytes(getShortMessage());
		// Begin optional tlv parameters
		if (isPresentUserMessageReference) {
			// Optional TLVs are written in this fixed order, only when their present flag is set.
			// The decoder accepts them in any order. Each tag is cast to short because the tag
			// field is two octets.
			data.appendUnsignedShortTlv((short) OptionalParameter.USER_MESSAGE_REFERENCE, getUserMessageReference());
		}
		if (isPresentSourcePort) {
			data.appendUnsignedShortTlv((short) OptionalParameter.SOURCE_PORT, getSourcePort());
		}
		if (isPresentSourceAddrSubunit) {
			data.appendUnsignedByteTlv((short) OptionalParameter.SOURCE_ADDR_SUBUNIT, getSourceAddrSubunit());
		}
		if (isPresentDestinationPort) {
			data.appendUnsignedShortTlv((short) OptionalParameter.DESTINATION_PORT, getDestinationPort());
		}
		if (isPresentDestAddrSubunit) {
			data.appendUnsignedByteTlv((short) OptionalParameter.DEST_ADDR_SUBUNIT, getDestAddrSubunit());
		}
		if (isPresentSarMsgRefNum) {
			data.appendUnsignedShortTlv((short) OptionalParameter.SAR_MSG_REF_NUM, getSarMsgRefNum());
		}
		if (isPresentSarTotalSegments) {
			data.appendUnsignedByteTlv((short) OptionalParameter.SAR_TOTAL_SEGMENTS, getSarTotalSegments());
		}
		if (isPresentSarSegmentSeqnum) {
			data.appendUnsignedByteTlv((short) OptionalParameter.SAR_SEGMENT_SEQNUM, getSarSegmentSeqnum());
		}
		if (isPresentPayloadType) {
			data.appendUnsignedByteTlv((short) OptionalParameter.PAYLOAD_TYPE, getPayloadType());
		}
		if (isPresentMessagePayload) {
			data.appendBytesTlv((short) OptionalParameter.MESSAGE_PAYLOAD, getMessagePayload());
		}
		if (isPresentPrivacyIndicator) {
			data.appendUnsignedByteTlv((short) OptionalParameter.PRIVACY_INDICATOR, getPrivacyIndicator());
		}
		if (isPresentCallbackNum) {
			data.appendBytesTlv((short) OptionalParameter.CALLBACK_NUM, getCallbackNum());
		}
		if (isPresentCallbackNumPresInd) {
			data.appendByteTlv((short) OptionalParameter.CALLBACK_NUM_PRES_IND, getCallbackNumPresInd());
		}
		if (isPresentCallbackNumAtag) {
			data.appendBytesTlv((short) OptionalParameter.CALLBACK_NUM_ATAG, getCallbackNumAtag());
		}
		if (isPresentSourceSubaddress) {
			data.appendBytesTlv((short) OptionalParameter.SOURCE_SUBADDRESS, getSourceSubaddress());
		}
		if (isPresentDestSubaddress) {
			data.appendBytesTlv((short) OptionalParameter.DEST_SUBADDRESS, getDestSubaddress());
		}
		if (isPresentDisplayTime) {
			data.appendUnsignedByteTlv((short) OptionalParameter.DISPLAY_TIME, getDisplayTime());
		}
		if (isPresentSmsSignal) {
			data.appendShortTlv((short) OptionalParameter.SMS_SIGNAL, getSmsSignal());
		}
		if (isPresentMsValidity) {
			data.appendUnsignedByteTlv((short) OptionalParameter.MS_VALIDITY, getMsValidity());
		}
		if (isPresentMsMsgWaitFacilities) {
			data.appendByteTlv((short) OptionalParameter.MS_MSG_WAIT_FACILITIES, getMsMsgWaitFacilities());
		}
		if (isPresentAlertOnMessageDelivery) {
			// A zero-length value is written because this TLV is signalled by the tag alone.
			data.appendBytesTlv((short) OptionalParameter.ALERT_ON_MESSAGE_DELIVERY, new byte[] {});
		}
		if (isPresentLanguageIndicator) {
			data.appendUnsignedByteTlv((short) OptionalParameter.LANGUAGE_INDICATOR, getLanguageIndicator());
		}
		// The same buffer is returned so that calls can be chained.
		return data;
	}
	/**
	 *PDU specific buiding method - extracts
	 *fields values from SmppByteBuffer instance
	 *and builds a valid PDU object.
	 *
	 *@param data is an instance of <code>SmppByteBuffer</code>
	 *with bytes that repressents this PDU
	 *@throws SmppProtocolException if bytes
	 *stored in data arguments do not follow
	 *the SMPP protocol specification 
	 */
	protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
		short paramNbr;
		//mandatory		
		setServiceType(data.extractCString());
		setSourceAddrTon(data.extractByte());
		setSourceAddrNpi(data.extractByte());
		setSourceAddr(data.extractCString());
		//number of destinations
		int numberOfDestsTemp = data.extractUnsignedByte();
		// The wire count only bounds this loop. Each destination goes through addDestAddr, which
		// appends and counts it, so numberOfDests ends up as the number of entries actually read.
		// Entries are appended after any destinations this instance already holds. The count is an
		// unsigned byte, so it can be up to 255; in that case the 255th addDestAddr call throws.
		for(int i = 0; i < numberOfDestsTemp; i++){			
			// The flag byte picks the layout of the fields that follow: TON, NPI and an address,
			// or just a distribution list name.
			switch(data.extractUnsignedByte()){
				case DestinationAddressFlags.SME_ADDRESS:
					addDestAddr(data.extractByte(), data.extractByte(), data.extractCString());
					break;
				case DestinationAddressFlags.DISTRIBUTION_LIST:
					addDestAddr(data.extractCString());
					break;					
				default:
					// With an unknown flag, the length of the following fields cannot be known, so
					// decoding stops here and does not misread the rest of the PDU.
					throw new SmppProtocolException("Destination address is of unknown type.", this, 64);
			}
			
		}
		//mandatory cont.
		setEsmClass(data.extractByte());
		setProtocolId(data.extractByte());
		setPriorityFlag(data.extractUnsignedByte());
		setScheduleDeliveryTime(data.extractCString());
		setValidityPeriod(data.extractCString());
		setRegisteredDelivery(data.extractByte());
		setReplaceIfPresentFlag(data.extractUnsignedByte());
		setDataCoding(data.extractByte());
		setSmDefaultMessageId(data.extractUnsignedByte());
		setSmLength(data.extractUnsignedByte());
		// This reads exactly smLength bytes. setShortMessage then checks that length against the
		// connection's protocol version and sets smLength again from the array it received, so the
		// two fields stay equal.
		setShortMessage(data.extractBytes(getSmLength()));
		// Extract optional parameters
		while (data.length() > 0) {
			paramNbr = data.extractShort();

			switch (paramNbr) {
				case OptionalParameter.USER_MESSAGE_REFERENCE:
					setUserMessageReference(data.extractUnsignedShortTlv());
					break;
				case OptionalParameter.SOURCE_PORT:
					setSourcePort(data.extractUnsignedShortTlv());
					break;
				case OptionalParameter.SOURCE_ADDR_SUBUNIT:
					setSourceAddrSubunit(data.extractUnsignedByteTlv());
					break;
				case OptionalParameter.DESTINATION_PORT:
					setDestinationPort(data.extractUnsignedShortTlv());
					break;
				case OptionalParameter.DEST_ADDR_SUBUNIT:
					setDestAddrSubunit(data.extractUnsignedByteTlv());
					break;
				case OptionalParameter.SAR_MSG_REF_NUM:
					setSarMsgRefNum(data.extractUnsignedShortTlv());
					break;
				case OptionalParameter.SAR_TOTAL_SEGMENTS:
					setSarTotalSegments(data.extractUnsignedByteTlv());
					break;
				case OptionalParameter.SAR_SEGMENT_SEQNUM:
					setSarSegmentSeqnum(data.extractUnsignedByteTlv());
					break;
				case OptionalParameter.PAYLOAD_TYPE:
					setPayloadType(data.extractUnsignedByteTlv());
					break;
				case OptionalParameter.MESSAGE_PAYLOAD:
					// These bounds are the same ones setMessagePayload checks. A payload outside
					// them is rejected while it is being extracted.
					setMessagePayload(data.extractBytesTlv(0, 65535));
					break;
				case OptionalParameter.PRIVACY_INDICATOR:
					setPrivacyIndicator(data.extractUnsignedByteTlv());
					break;
				case OptionalParameter.CALLBACK_NUM:
					// The 4 to 19 byte bounds here match the check in setCallbackNum.
					setCallbackNum(data.extractBytesTlv(4, 19));
					break;
				case OptionalParameter.CALLBACK_NUM_PRES_IND:
					setCallbackNumPresInd(data.extractByteTlv());
					break;
				case OptionalParameter.CALLBACK_NUM_ATAG:
					setCallbackNumAtag(data.extractBytesTlv(2, 65));
					break;
				case OptionalParameter.SOURCE_SUBADDRESS:
					setSourceSubaddress(data.extractBytesTlv(2, 23));
					break;
				case OptionalParameter.DEST_SUBADDRESS:
					setDestSubaddress(data.extractBytesTlv(2, 23));
					break;
				case OptionalParameter.DISPLAY_TIME:
					setDisplayTime(data.extractUnsignedByteTlv());
					break;
				case OptionalParameter.SMS_SIGNAL:
					setSmsSignal(data.extractShortTlv());
					break;
				case OptionalParameter.MS_VALIDITY:
					setMsValidity(data.extractUnsignedByteTlv());
					break;
				case OptionalParameter.MS_MSG_WAIT_FACILITIES:
					setMsMsgWaitFacilities(data.extractByteTlv());
					break;
				case OptionalParameter.ALERT_ON_MESSAGE_DELIVERY:
					// alert_on_message_delivery carries no value, so only its presence is
					// recorded.
					data.extractBytesTlv();
					setAlertOnMessageDelivery();
					break;
				case OptionalParameter.LANGUAGE_INDICATOR:
					setLanguageIndicator(data.extractUnsignedByteTlv());
					break;
				default:
					// Tags with no case here are kept as extra optional parameters, so they are
					// not dropped while the rest of the PDU is decoded.
					addExtraOptionalParameter((short) paramNbr, data.extractBytesTlv());
					break;
			}
		}
	}

	/**
	 * Sets the service type parameter.
	 * It indicates submitted message service type that may
	 * be used by the receiving ESME. 
	 * 
	 * @param serviceType new value of serviceType
	 * @throws SmppProtoclException if parameter length is 
	 * out of accepted bounds.
	 */
	public final void setServiceType(String serviceType)
		throws SmppProtocolException {

		// The bounds count the terminating null, so 1 to 6 allows an empty string up to five
		// characters.
		if (!validateCStringLength(serviceType, 1, 6)) {
			throw new SmppProtocolException("Invalid Service Type parameter length.", this, Error.ESME_RINVSERTYP);
		}

		this.serviceType = serviceType;
	}

	/**
	 * Gets the service type parameter. See {@link #setServiceType(String)}
	 * 
	 * @return current value of serviceType
	 */
	public final String getServiceType() {
		// The first read replaces null with "" and stores it, so this getter never returns null
		// and encodeParameters always has a string to write.
		if (serviceType == null) {
			serviceType = "";
		}
		return serviceType;
	}

	/**
	 * Sets the source TON parameter.
	 * Any value in 8 bit range is valid for sourceAddrTon field. See
	 * {@link network365.agora.connector.smsc.smpp.protocolobjects.AddressFlags}
	 * 
	 * @param sourceAddrTon new value of sourceAddrTon
	 */
	public final void setSourceAddrTon(byte sourceAddrTon)
			throws SmppProtocolException {
		this.sourceAddrTon = sourceAddrTon;
	}

	/**
	 * Gets the source TON parameter. See {@link #setSourceAddrTon(byte)}
	 * 
	 * @return current value of sourceAddrTon
	 */
	public final byte getSourceAddrTon() {
		return this.sourceAddrTon;
	}

	/**
	 * Sets the source NPI parameter.
	 * Any value in 8 bit range is valid for sourceAddrNpi field. See
	 * {@link AddressFlags}
	 * 
	 * @param sourceAddrNpi new value of sourceAddrNpi
	 */
	public final void setSourceAddrNpi(byte sourceAddrNpi)
			throws SmppProtocolException {
		this.sourceAddrNpi = sourceAddrNpi;
	}


	/**
	 * Gets the source NPI parameter. See {@link #setSourceAddrNpi(byte)}
	 * 
	 * @return current value of sourceAddrNpi
	 */
	public final byte getSourceAddrNpi() {
		return this.sourceAddrNpi;
	}

	/**
	 * Sets the source address parameter.
	 * It indicates source address of the message.
	 * 
	 * @param sourceAddr new value of sourceAddr
	 * @throws SmppProtocolException if sourceAddr length is
	 * out of accepted bounds.
	 */
	public final void setSourceAddr(String sourceAddr)
			throws SmppProtocolException {

		// With the terminator counted, 1 to 21 allows an empty string up to 20 characters.
		if (!validateCStringLength(sourceAddr, 1, 21)) {
			throw new SmppProtocolException(
					"Invalid Source Address parameter length.", this,
					Error.ESME_RINVSRCADR);
		}

		this.sourceAddr = sourceAddr;
	}

	/**
	 * Gets the source address parameter. See {@link #setSourceAddr(String)}
	 * 
	 * @return current value of sourceAddr
	 */
	public final String getSourceAddr() {
		// Null becomes "" on first read, so the encoder always gets a string.
		if (sourceAddr == null) {
			sourceAddr = "";
		}

		return sourceAddr;
	}

	/**
	 * Sets the number of destinations parameter. The number of
	 * destinations is normally maintained by {@link #addDestAddr(byte, byte, String)}
	 * and {@link #addDestAddr(String)}.
	 * 
	 * @param numberOfDests new value of numberOfDests
	 * @throws SmppProtocolException if value is outside 1-254.
	 */
	private final void setNumberOfDests(int numberOfDests)
			throws SmppProtocolException {

		if (numberOfDests < 1 || numberOfDests > 254) {
			throw new SmppProtocolException("Invalid number of destinations.", this, Error.ESME_RINVNUMDESTS);
		}

		this.numberOfDests = numberOfDests;
	}

	/**
	 * Gets the number of destinations parameter.
	 * 
	 * @return current value of numberOfDests
	 */
	public final int getNumberOfDests() {
		return numberOfDests;
	}

	/**
	 * Adds single destination to the destination distribution list.
	 * Any value in 8 bit range is valid for destAddrTon and destAddrNpi fields. See
	 * {@link AddressFlags}
	 * 
	 * @param destAddrTon new value of destAddrTon
	 * @param destAddrNpi new value of destAddrNpi
	 * @param destinationAddr new value of destinationAddr
	 * @throws SmppProtocolException if number of destinations reached
	 * it's limit or destinationAddr length is out of accepted bounds.
	 */
	public final void addDestAddr(byte destAddrTon, byte destAddrNpi,
			String destinationAddr) throws SmppProtocolException {
		// The 254 limit is checked before any array grows, and nothing is stored until both checks
		// pass. A rejected destination therefore leaves the count and the arrays as they were.
		if (numberOfDests >= 254) {
			throw new SmppProtocolException("Invalid number of destinations.", this, Error.ESME_RINVNUMDESTS);
		}
		else if (!validateCStringLength(destinationAddr, 1, 21)) {
			throw new SmppProtocolException("Invalid Destination Address field length.",
					this, Error.ESME_RINVDSTADR);
		}
		// Capacity is reserved only after validation. The count is raised last, so numberOfDests
		// always names the next free slot in all five parallel arrays.
		checkIncrementDestAddrCapacity();

		// For an SME address entry, dlName at this index keeps its default.
		destFlag[numberOfDests] = DestinationAddressFlags.SME_ADDRESS;
		this.destAddrTon[numberOfDests] = destAddrTon;
		this.destAddrNpi[numberOfDests] = destAddrNpi;
		this.destinationAddr[numberOfDests] = destinationAddr;
		
		numberOfDests++;
	}

	/**
	 * Adds single destination as a distribution list string to the destinations distribution list.
	 * 
	 * @param dlName new value of dlName
	 * @throws SmppProtocolException if number of destinations reached
	 * it's limit or dlName length is out of accepted bounds.
	 */
	public final void addDestAddr(String dlName)
			throws SmppProtocolException {
		if (numberOfDests >= 254) {
			throw new SmppProtocolException("Invalid number of destinations.", this, Error.ESME_RINVNUMDESTS);
		}
		else if (!validateCStringLength(dlName, 1, 21)) {
			throw new SmppProtocolException("Invalid DL Name field length.",
					this, Error.ESME_RINVDSTADR);
		}
		checkIncrementDestAddrCapacity();

		// For a distribution list entry, the TON, NPI and address slots at this index keep their
		// defaults.
		destFlag[numberOfDests] = DestinationAddressFlags.DISTRIBUTION_LIST;
		this.dlName[numberOfDests] = dlName;
		
		numberOfDests++;
	}


	/**
	 * Gets the given destination flag parameter. See {@link #addDestAddr(byte, byte, String)}
	 * or {@link #addDestAddr(String)} for detailed explanation.
	 * 
	 * @param i position of calling destination in the destination distribution list
	 * @return current value of destFlag[i].
	 */
	public final int getDestFlag(int i){
		// Valid indices run from 0 to getNumberOfDests()-1. Before the first addDestAddr the
		// arrays are null. Between the count and the capacity, slots read back as 0 or null.
		return destFlag[i];
	}
	
	
	/**
	 * Gets the given destination TON parameter. See {@link #addDestAddr(byte, byte, String)}
	 * for detailed explanation.
	 * 
	 * @param i position of calling destination in the destination distribution list
	 * @return current value of destAddrTon[i].
	 */
	public final byte getDestAddrTon(int i) {
		return destAddrTon[i];
	}

	/**
	 * Gets the given destination NPI parameter. See {@link #addDestAddr(byte, byte, String)}
	 * for detailed explanation.
	 * 
	 * @param i position of calling destination in the destination distribution list 
	 * @return current value of destAddrNpi[i].
	 */
	public final byte getDestAddrNpi(int i) {
		return destAddrNpi[i];
	}

	/**
	 * Gets the given destination address parameter. See {@link #addDestAddr(byte, byte, String)}
	 * for detailed explanation.
	 * 
	 * @param i position of calling destination in the destination distribution list. 
	 * @return current value of destAddr[i].
	 */
	public final String getDestinationAddr(int i) {
		return destinationAddr[i];
	}

	/**
	 * Gets the given distribution list parameter. See {@link #addDestAddr(String)}
	 * for detailed explanation.
	 * 
	 * @param i position of calling destination in the destination distribution list. 
	 * @return current value of dlName[i].
	 */
	public final String getDlName(int i) {
		return dlName[i];
	}
	
	/**
	 * Sets the esm class parameter.
	 * 
	 * @param esmClass new value of esmClass
	 */
	public final void setEsmClass(byte esmClass)
			throws SmppProtocolException {
		this.esmClass = esmClass;
	}


	/**
	 * Gets the esm class parameter. See {@link #setEsmClass(byte)}
	 * 
	 * @return current value of esmClass
	 */
	public final byte getEsmClass() {
		return this.esmClass;
	}

	/**
	 * Sets the protocolId parameter.
	 * 
	 * @param submitSmProtocolId new value of protocolId
	 */
	public final void setProtocolId(byte submitSmProtocolId)
			throws SmppProtocolException {
		this.protocolId = submitSmProtocolId;
	}

	/**
	 * Gets the protocol id parameter. See {@link #setProtocolId(byte)}
	 * 
	 * @return current value of protocolId
	 */
	public final byte getProtocolId() {
		return protocolId;
	}

	/**
	 * Sets the priorityFlag parameter. See {@link PriorityFlags}
	 * 
	 * @param submitSmPriorityFlag new value of priorityFlag
	 */
	public final void setPriorityFlag(int submitSmPriorityFlag)
			throws SmppProtocolException {
		priorityFlag = submitSmPriorityFlag;
	}

	/**
	 * Gets the priority flag parameter. See {@link #setPriorityFlag(int)}
	 * 
	 * @return current value of priorityFlag
	 */
	public final int getPriorityFlag() {
		return priorityFlag;
	}

	/**
	 * Sets the scheduleDeliveryTime parameter. 
	 * The value must be either an empty string or a 16 character
	 * SMPP time string.
	 * 
	 * @param scheduleDeliveryTime new value of scheduleDeliveryTime.
	 * @throws SmppProtocolException if parameter length is 
	 * out of accepted bounds.
	 */
	public final void setScheduleDeliveryTime(String scheduleDeliveryTime)
			throws SmppProtocolException {

		// Only two lengths are accepted, counting the terminator: 1 for an empty string, or 17 for
		// a 16-character time string. Any other length throws.
		if (!validateCStringLength(scheduleDeliveryTime, 1, 1)
				&& !validateCStringLength(scheduleDeliveryTime, 17, 17)) {
			throw new SmppProtocolException(
					"Invalid Schedule Delivery Time parameter length.", this,
					Error.ESME_RINVSCHED);
		}

		this.scheduleDeliveryTime = scheduleDeliveryTime;
	}

	/**
	 * Checks if schedule delivery time parameter has been set. 
	 * 
	 * @return false if scheduleDeliveryTime is null or empty string,
	 * true otherwise.
	 */
	public final boolean isSetScheduleDeliveryTime(){
		// A null value and an empty string both count as unset. getScheduleDeliveryTime replaces
		// null with "", and the answer here stays the same.
		return !(scheduleDeliveryTime == null || scheduleDeliveryTime.length() == 0);
	}
	
	/**
	 * Gets the schedule delivery time parameter. See {@link #setScheduleDeliveryTime(String)}
	 * 
	 * @return current value of scheduleDeliveryTime
	 */
	public final String getScheduleDeliveryTime() {
		if (scheduleDeliveryTime == null) {
			scheduleDeliveryTime = "";
		}
		return scheduleDeliveryTime;
	}

	/**
	 * Sets the validity period parameter. 
	 * The value must be either an empty string or a 16 character
	 * SMPP time string.
	 * 
	 * @param validityPeriod new value of validityPeriod.
	 * @throws SmppProtocolException if parameter length is 
	 * out of accepted bounds.
	 */
	public final void setValidityPeriod(String validityPeriod)
			throws SmppProtocolException {

		// The same 1-or-17 rule as schedule_delivery_time applies here. Example: a 16-character
		// string gives 17, and an empty string gives 1.
		if (!validateCStringLength(validityPeriod, 1, 1)
				&& !validateCStringLength(validityPeriod, 17, 17)) {
			throw new SmppProtocolException(
					"Invalid Validity Period parameter length.", this,
					Error.ESME_RINVEXPIRY);
		}

		this.validityPeriod = validityPeriod;
	}

	/**
	 * Checks if validity period parameter has been set. 
	 * 
	 * @return false if validityPeriod is null or empty string,
	 * true otherwise.
	 */
	public final boolean isSetValidityPeriod(){
		// A null value and an empty string both count as unset, so the getter's null-to-empty
		// replacement does not change the result.
		return !(validityPeriod == null || validityPeriod.length() == 0);
	}
	
	/**
	 * Gets the validity period parameter. See {@link #setValidityPeriod(String)}
	 * 
	 * @return current value of validityPeriod
	 */
	public final String getValidityPeriod() {
		if (validityPeriod == null) {
			validityPeriod = "";
		}
		return validityPeriod;
	}

	/**
	 * Sets the registeredDelivery parameter.
	 * Any value in 8 bit range is valid for registeredDelivery field.
	 * 
	 * @param registeredDelivery new value of registeredDelivery
	 */
	public final void setRegisteredDelivery(byte registeredDelivery)
			throws SmppProtocolException {
		this.registeredDelivery = registeredDelivery;
	}

	/**
	 * Gets the registered delivery parameter. See {@link #setRegisteredDelivery(byte)}
	 * 
	 * @return current value of registeredDelivery
	 */
	public final byte getRegisteredDelivery() {
		return registeredDelivery;
	}

	/**
	 * Sets the replaceIfPresentFlag parameter.
	 * 
	 * @param replaceIfPresentFlag new value of replaceIfPresentFlag
	 */
	public final void setReplaceIfPresentFlag(int replaceIfPresentFlag)
			throws SmppProtocolException {
		this.replaceIfPresentFlag = replaceIfPresentFlag;
	}

	/**
	 * Gets the replace if present flag parameter. See {@link #setReplaceIfPresentFlag(int)}
	 * 
	 * @return current value of replaceIfPresentFlag
	 */
	public final int getReplaceIfPresentFlag() {
		return replaceIfPresentFlag;
	}

	/**
	 * Sets the data coding parameter.
	 * 
	 * @param dataCoding new value of dataCoding
	 */
	public final void setDataCoding(byte dataCoding)
			throws SmppProtocolException {
		this.dataCoding = dataCoding;
	}

	/**
	 * Gets the data coding parameter. See {@link #setDataCoding(byte)}
	 * 
	 * @return current value of dataCoding
	 */
	public final byte getDataCoding() {
		return dataCoding;
	}

	/**
	 * Sets the sm default message id parameter.
	 * 
	 * @param smDefaultMessageId new value of smDefaultMessageId
	 */
	public final void setSmDefaultMessageId(int smDefaultMessageId)
			throws SmppProtocolException {
		this.smDefaultMessageId = smDefaultMessageId;
	}

	/**
	 * Gets the sm default message id parameter.
	 * See {@link #setSmDefaultMessageId(int)}
	 * 
	 * @return current value of smDefaultMessageId
	 */
	public final int getSmDefaultMessageId() {
		return smDefaultMessageId;
	}

	/**
	 * Sets the sm length parameter.
	 * 
	 * @param smLength new value of smLength
	 */
	private final void setSmLength(int smLength)
			throws SmppProtocolException {
		// This is private and called only from setShortMessage, so callers cannot set a length
		// that disagrees with the message bytes.
		this.smLength = smLength;
	}

	/**
	 * Gets the sm length parameter.
	 * See {@link #setSmLength(int)}
	 * 
	 * @return current value of smLength
	 */
	public final int getSmLength() {
		return smLength;
	}

	/**
	 * Sets the short message parameter and updates the sm length.
	 * The maximum length depends on the protocol version of the connection.
	 * 
	 * @param shortMessage new value of shortMessage
	 * @throws SmppProtocolException if the length is out of accepted
	 * bounds or the protocol version is unknown.
	 */
	public final void setShortMessage(byte[] shortMessage)
			throws SmppProtocolException {
		// The maximum message length depends on the connection's version: 160 bytes for version 2
		// and 254 for version 3. Either maximum fits in the one-byte sm_length field.
		switch (connectionContext.protocolVersion) {
		case 2:
			if (!validateBytesLength(shortMessage, 0, 160)) {
				throw new SmppProtocolException("Invalid Short Message field length.",
						this, Error.ESME_RINVMSGLEN);
			}
			break;
		case 3:
			if (!validateBytesLength(shortMessage, 0, 254)) {
				throw new SmppProtocolException("Invalid Short Message field length.",
						this, Error.ESME_RINVMSGLEN);
			}
			break;
		// Any other version is rejected because no length limit is defined for it here.
		default:
			throw new SmppProtocolException(
					"Invalid protocol verision, can not verify short_message value.", this, 4);
		}

		this.shortMessage = shortMessage;
		// The length is taken from the stored array, so sm_length cannot drift from the actual
		// message.
		setSmLength(shortMessage.length);
	}

	/**
	 * Gets the short message parameter.
	 * See {@link #setShortMessage(byte[])}
	 * 
	 * @return current value of shortMessage
	 */
	public final byte[] getShortMessage() {
		// An unset message reads as an empty array. That matches an smLength of 0, so the encoder
		// writes no message bytes.
		if (shortMessage == null) {
			shortMessage = new byte[] {};
		}
		return shortMessage;
	}

	/**
	 * Sets the user message reference parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param userMessageReference new value of userMessageReference
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setUserMessageReference(int userMessageReference)
			throws SmppProtocolException {
		// The version is checked before anything is assigned. If the check throws, both the value
		// and its present flag stay as they were.
		verifyProtocolVersion(3, "user_message_reference");
		this.userMessageReference = userMessageReference;
		isPresentUserMessageReference = true;
	}

	/**
	 * Gets the user message reference parameter.
	 * See {@link #setUserMessageReference(int)}
	 * 
	 * @return current value of userMessageReference
	 */
	public final int getUserMessageReference() {
		return userMessageReference;
	}

	public final boolean isPresentUserMessageReference() {
		return isPresentUserMessageReference;
	}

	/**
	 * Sets the source port parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param sourcePort new value of sourcePort
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setSourcePort(int sourcePort)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "source_port");
		this.sourcePort = sourcePort;
		isPresentSourcePort = true;
	}

	/**
	 * Gets the source port parameter.
	 * See {@link #setSourcePort(int)}
	 * 
	 * @return current value of sourcePort
	 */
	public final int getSourcePort() {
		return sourcePort;
	}

	public final boolean isPresentSourcePort() {
		return isPresentSourcePort;
	}

	/**
	 * Sets the source address subunit parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param sourceAddrSubunit new value of sourceAddrSubunit
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setSourceAddrSubunit(int sourceAddrSubunit)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "source_addr_subunit");
		this.sourceAddrSubunit = sourceAddrSubunit;
		isPresentSourceAddrSubunit = true;
	}

	/**
	 * Gets the source address subunit parameter.
	 * See {@link #setSourceAddrSubunit(int)}
	 * 
	 * @return current value of sourceAddrSubunit
	 */
	public final int getSourceAddrSubunit() {
		return sourceAddrSubunit;
	}

	public final boolean isPresentSourceAddrSubunit() {
		return isPresentSourceAddrSubunit;
	}

	/**
	 * Sets the destination port parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param destinationPort new value of destinationPort
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setDestinationPort(int destinationPort)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "destination_port");
		this.destinationPort = destinationPort;
		isPresentDestinationPort = true;
	}

	/**
	 * Gets the destination port parameter.
	 * See {@link #setDestinationPort(int)}
	 * 
	 * @return current value of destinationPort
	 */
	public final int getDestinationPort() {
		return destinationPort;
	}

	public final boolean isPresentDestinationPort() {
		return isPresentDestinationPort;
	}

	/**
	 * Sets the destination subunit parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param destAddrSubunit new value of destAddrSubunit
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setDestAddrSubunit(int destAddrSubunit)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "dest_addr_subunit");
		this.destAddrSubunit = destAddrSubunit;
		isPresentDestAddrSubunit = true;
	}

	/**
	 * Gets the destination subunit parameter.
	 * See {@link #setDestAddrSubunit(int)}
	 * 
	 * @return current value of destAddrSubunit
	 */
	public final int getDestAddrSubunit() {
		return destAddrSubunit;
	}

	public final boolean isPresentDestAddrSubunit() {
		return isPresentDestAddrSubunit;
	}

	/**
	 * Sets the sar message reference number parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param sarMsgRefNum new value of sarMsgRefNum
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setSarMsgRefNum(int sarMsgRefNum)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "sar_msg_ref_num");
		this.sarMsgRefNum = sarMsgRefNum;
		isPresentSarMsgRefNum = true;
	}

	/**
	 * Gets the sar message reference number parameter.
	 * See {@link #setSarMsgRefNum(int)}
	 * 
	 * @return current value of sarMsgRefNum
	 */
	public final int getSarMsgRefNum() {
		return sarMsgRefNum;
	}

	public final boolean isPresentSarMsgRefNum() {
		return isPresentSarMsgRefNum;
	}

	/**
	 * Sets the sar total number of segments parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param sarTotalSegments new value of sarTotalSegments
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setSarTotalSegments(int sarTotalSegments)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "sar_total_segments");
		this.sarTotalSegments = sarTotalSegments;
		isPresentSarTotalSegments = true;
	}

	/**
	 * Gets the sar total number of segments parameter.
	 * See {@link #setSarTotalSegments(int)}
	 * 
	 * @return current value of sarTotalSegments
	 */
	public final int getSarTotalSegments() {
		return sarTotalSegments;
	}

	public final boolean isPresentSarTotalSegments() {
		return isPresentSarTotalSegments;
	}

	/**
	 * Sets the sar segment sequence number parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param sarSegmentSeqnum new value of sarSegmentSeqnum
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setSarSegmentSeqnum(int sarSegmentSeqnum)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "sar_segment_seqnum");
		this.sarSegmentSeqnum = sarSegmentSeqnum;
		isPresentSarSegmentSeqnum = true;
	}

	/**
	 * Gets the sar segment sequence number parameter.
	 * See {@link #setSarSegmentSeqnum(int)}.
	 * 
	 * @return current value of sarSegmentSeqnum
	 */
	public final int getSarSegmentSeqnum() {
		return sarSegmentSeqnum;
	}

	public final boolean isPresentSarSegmentSeqnum() {
		return isPresentSarSegmentSeqnum;
	}

	/**
	 * Sets the Payload type parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param payloadType new value of payloadType
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setPayloadType(int payloadType)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "payload_type");
		this.payloadType = payloadType;
		isPresentPayloadType = true;
	}

	/**
	 * Gets the payload type parameter.
	 * See {@link #setPayloadType(int)}
	 * 
	 * @return current value of payloadType
	 */
	public final int getPayloadType() {
		return payloadType;
	}

	public final boolean isPresentPayloadType() {
		return isPresentPayloadType;
	}

	/**
	 * Sets the message payload parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param messagePayload new value of messagePayload
	 * @throws SmppProtocolException if parameter length is 
	 * out of accepted bounds, or current protocol version
	 * is lower than specified in optional parameter definition.
	 */
	public final void setMessagePayload(byte[] messagePayload)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "message_payload");

		// 65535 is the largest value a two-octet TLV length can describe.
		if (!validateBytesLength(messagePayload, 0, 65535)) {
			throw new SmppProtocolException("Invalid message_payload field length.", this,
					Error.ESME_RINVMSGLEN);
		}

		this.messagePayload = messagePayload;
		isPresentMessagePayload = true;
	}

	/**
	 * Gets the message payload parameter.
	 * See {@link #setMessagePayload(byte[])}
	 * 
	 * @return current value of messagePayload
	 */
	public final byte[] getMessagePayload() {
		// This returns null until setMessagePayload has been called. Unlike getShortMessage, it is
		// not replaced with an empty array.
		return messagePayload;
	}

	public final boolean isMessagePayload() {
		return isPresentMessagePayload;
	}

	/**
	 * Sets the privacy indicator parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param privacyIndicator new value of privacyIndicator
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setPrivacyIndicator(int privacyIndicator)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "privacy_indicator");
		this.privacyIndicator = privacyIndicator;
		isPresentPrivacyIndicator = true;
	}

	/**
	 * Gets the privacy indicator parameter.
	 * See {@link #setPrivacyIndicator(int)}
	 * 
	 * @return current value of privacyIndicator
	 */
	public final int getPrivacyIndicator() {
		return privacyIndicator;
	}

	public final boolean isPresentPrivacyIndicator() {
		return isPresentPrivacyIndicator;
	}

	/**
	 * Sets the callback number parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * Octet String Length: 4-19 Octets
	 * 
	 * @param callbackNum new value of callbackNum
	 * @throws SmppProtocolException if parameter length is 
	 * out of accepted bounds, or current protocol version
	 * is lower than specified in optional parameter definition.
	 */
	public final void setCallbackNum(byte[] callbackNum)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "callback_num");

		// The length check runs after the version check. A failed check leaves the previous value
		// and its flag unchanged.
		if (!validateBytesLength(callbackNum, 4, 19)) {
			throw new SmppProtocolException("Invalid callback_num field length.", this,
					194);
		}

		this.callbackNum = callbackNum;
		isPresentCallbackNum = true;
	}

	/**
	 * Gets the callback number parameter.
	 * See {@link #setCallbackNum(byte[])}
	 * 
	 * @return current value of callbackNum
	 */
	public final byte[] getCallbackNum() {
		return callbackNum;
	}

	public final boolean isPresentCallbackNum() {
		return isPresentCallbackNum;
	}

	/**
	 * Sets the callback number present indicator parameter. 
	 * Optional and valid only for SMPP v34. Stored as a TLV parameter.
	 * Any value in 8 bit range is valid for callbackNumPresInd field. See
	 * {@link AddressFlags}
	 * 
	 * @param callbackNumPresInd new value of callbackNumPresInd
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setCallbackNumPresInd(byte callbackNumPresInd)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "callback_num_pres_ind");
		this.callbackNumPresInd = callbackNumPresInd;
		isPresentCallbackNumPresInd = true;
	}

	/**
	 * Gets the callback number present indicator parameter.
	 * See {@link #setCallbackNumPresInd(byte)}
	 * 
	 * @return current value of callbackNumPresInd
	 */
	public final byte getCallbackNumPresInd() {
		return callbackNumPresInd;
	}

	public final boolean isPresentCallbackNumPresInd() {
		return isPresentCallbackNumPresInd;
	}

	/**
	 * Sets the callback number atag parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * Octet String Length: 2-65 Octets
	 * 
	 * @param callbackNumAtag new value of callbackNumAtag
	 * @throws SmppProtocolException if parameter length is 
	 * out of accepted bounds, or current protocol version
	 * is lower than specified in optional parameter definition.
	 */
	public final void setCallbackNumAtag(byte[] callbackNumAtag)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "callback_num_atag");

		// The accepted range is 2 to 65 bytes, matching the bounds used when decoding.
		if (!validateBytesLength(callbackNumAtag, 2, 65)) {
			throw new SmppProtocolException("Invalid callback_num_atag field length.", this,
					194);
		}

		this.callbackNumAtag = callbackNumAtag;
		isPresentCallbackNumAtag = true;
	}

	/**
	 * Gets the callback number atag parameter.
	 * See {@link #setCallbackNumAtag(byte[])}
	 * 
	 * @return current value of callbackNumAtag
	 */
	public final byte[] getCallbackNumAtag() {
		return callbackNumAtag;
	}

	public final boolean isPresentCallbackNumAtag() {
		return isPresentCallbackNumAtag;
	}

	/**
	 * Sets the source subaddress parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * Octet String Length: 2-23 Octets
	 * 
	 * @param sourceSubaddress new value of sourceSubaddress
	 * @throws SmppProtocolException if parameter length is 
	 * out of accepted bounds, or current protocol version
	 * is lower than specified in optional parameter definition.
	 */
	public final void setSourceSubaddress(byte[] sourceSubaddress)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "source_subaddress");

		// The accepted range is 2 to 23 bytes, matching the decoder's bounds for this tag.
		if (!validateBytesLength(sourceSubaddress, 2, 23)) {
			throw new SmppProtocolException("Invalid source_subaddress field length.", this,
					194);
		}

		this.sourceSubaddress = sourceSubaddress;
		isPresentSourceSubaddress = true;
	}

	/**
	 * Gets the source subaddress parameter.
	 * See {@link #setSourceSubaddress(byte[])}
	 * 
	 * @return current value of sourceSubaddress
	 */
	public final byte[] getSourceSubaddress() {
		return sourceSubaddress;
	}

	public final boolean isPresentSourceSubaddress() {
		return isPresentSourceSubaddress;
	}

	/**
	 * Sets the destination subaddress parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * Octet String Length: 2-23 Octets
	 * 
	 * @param destSubaddress new value of destSubaddress
	 * @throws SmppProtocolException if parameter length is 
	 * out of accepted bounds, or current protocol version
	 * is lower than specified in optional parameter definition.
	 */
	public final void setDestSubaddress(byte[] destSubaddress)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "dest_subaddress");

		// The accepted range is 2 to 23 bytes, matching the decoder's bounds for this tag.
		if (!validateBytesLength(destSubaddress, 2, 23)) {
			throw new SmppProtocolException("Invalid dest_subaddress field length.", this,
					194);
		}

		this.destSubaddress = destSubaddress;
		isPresentDestSubaddress = true;
	}

	/**
	 * Gets the destination subaddress parameter.
	 * See {@link #setDestSubaddress(byte[])}
	 * 
	 * @return current value of destSubaddress
	 */
	public final byte[] getDestSubaddress() {
		return destSubaddress;
	}

	public final boolean isPresentDestSubaddress() {
		return isPresentDestSubaddress;
	}

	/**
	 * Sets the display time parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param displayTime new value of displayTime
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setDisplayTime(int displayTime)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "display_time");
		this.displayTime = displayTime;
		isPresentDisplayTime = true;
	}

	/**
	 * Gets the display time parameter.
	 * See {@link #setDisplayTime(int)}
	 * 
	 * @return current value of displayTime
	 */
	public final int getDisplayTime() {
		return displayTime;
	}

	public final boolean isPresentDisplayTime() {
		return isPresentDisplayTime;
	}

	/**
	 * Sets the sms signal parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param smsSignal new value of smsSignal
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setSmsSignal(short smsSignal)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "sms_signal");
		// The value is kept in a signed short, so two-octet values above 0x7FFF read back as
		// negative numbers. For example, 0xFFFF reads as -1.
		this.smsSignal = smsSignal;
		isPresentSmsSignal = true;
	}

	/**
	 * Gets the sms signal parameter.
	 * See {@link #setSmsSignal(short)}
	 * 
	 * @return current value of smsSignal
	 */
	public final short getSmsSignal() {
		return smsSignal;
	}

	public final boolean isPresentSmsSignal() {
		return isPresentSmsSignal;
	}

	/**
	 * Sets the ms validity parameter. Optional and 
	 * valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param submitSmMsValidity new value of msValidity
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setMsValidity(int submitSmMsValidity)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "ms_validity");
		msValidity = submitSmMsValidity;
		isPresentMsValidity = true;
	}

	/**
	 * Gets the ms validity parameter.
	 * See {@link #setMsValidity(int)}
	 * 
	 * @return current value of msValidity
	 */
	public final int getMsValidity() {
		return msValidity;
	}

	public final boolean isPresentMsValidity() {
		return isPresentMsValidity;
	}

	/**
	 * Sets the ms message wait facilities indicator parameter. 
	 * Optional and valid only for SMPP v34. Stored as a TLV parameter.
	 * Any value in 8 bit range is valid ms message wait facilities field. See
	 * {@link MsgWaitFlags}
	 * 
	 * @param msMsgWaitFacilities new value of msMsgWaitFacilities
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setMsMsgWaitFacilities(byte msMsgWaitFacilities)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "ms_msg_wait_facilities");
		this.msMsgWaitFacilities = msMsgWaitFacilities;
		isPresentMsMsgWaitFacilities = true;
	}

	/**
	 * Gets the ms message wait facilities indicator.
	 * See {@link #setMsMsgWaitFacilities(byte)}
	 * 
	 * @return current value of msMsgWaitFacilities
	 */
	public final byte getMsMsgWaitFacilities() {
		return msMsgWaitFacilities;
	}

	public final boolean isPresentMsMsgWaitFacilities() {
		return isPresentMsMsgWaitFacilities;
	}

	/**
	 * Sets the alert on message delivery indicator parameter. 
	 * Optional and valid only for SMPP v34. Stored as a TLV parameter
	 * with no value.
	 * 
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setAlertOnMessageDelivery() throws SmppProtocolException {
		verifyProtocolVersion(3, "alert_on_message_delivery");
		// Setting the flag is the whole effect, and the encoder then writes a zero-length TLV.
		isPresentAlertOnMessageDelivery = true;
	}

	/**
	 * Gets the alert on message delivery indicator.
	 * See {@link #setAlertOnMessageDelivery()}
	 * 
	 * @return current value of alertOnMessageDelivery
	 */
	public final boolean getAlertOnMessageDelivery() {
		// This returns the same flag as isPresentAlertOnMessageDelivery, because the parameter has
		// no separate value.
		return isPresentAlertOnMessageDelivery;
	}

	public final boolean isPresentAlertOnMessageDelivery() {
		return isPresentAlertOnMessageDelivery;
	}

	/**
	 * Sets the language indicator parameter. 
	 * Optional and valid only for SMPP v34. Stored as a TLV parameter.
	 * 
	 * @param languageIndicator new value of languageIndicator
	 * @throws SmppProtocolException if current protocol version is lower than
	 * specified in optional parameter definition.
	 */
	public final void setLanguageIndicator(int languageIndicator)
			throws SmppProtocolException {
		verifyProtocolVersion(3, "language_indicator");
		this.languageIndicator = languageIndicator;
		isPresentLanguageIndicator = true;
	}

	/**
	 * Gets the language indicator parameter.
	 * See {@link #setLanguageIndicator(int)}
	 * 
	 * @return current value of languageIndicator
	 */
	public final int getLanguageIndicator() {
		return languageIndicator;
	}

	public final boolean isLanguageIndicator() {
		return isPresentLanguageIndicator;
	}

	/**
	 * Creates the destination address arrays on first use and enlarges
	 * them by DEST_ADDRESSES_CAPACITY_INCREMENT when they are full.
	 */
	private final void checkIncrementDestAddrCapacity() {
		// destFlag being null means none of the five arrays exists yet, so all of them are created
		// together at the same length.
		if (destFlag == null) {
			//create and initialize new tables
			destFlag = new int[INITIAL_DEST_ADDRESSES_CAPACITY];
			destAddrTon = new byte[INITIAL_DEST_ADDRESSES_CAPACITY];
			destAddrNpi = new byte[INITIAL_DEST_ADDRESSES_CAPACITY];
			destinationAddr = new String[INITIAL_DEST_ADDRESSES_CAPACITY];
			dlName = new String[INITIAL_DEST_ADDRESSES_CAPACITY];
		}
		else if (numberOfDests == destFlag.length) {
			// Increase the destination addresses capacity
			int[] destFlagTemp = new int[numberOfDests + DEST_ADDRESSES_CAPACITY_INCREMENT];
			// All five arrays grow to the same new size so that an index still names one
			// destination across them. Example: when 20 slots are full, each array becomes 40 long
			// and the first 20 entries are copied over.
			byte[] destAddrTonTemp = new byte[numberOfDests + DEST_ADDRESSES_CAPACITY_INCREMENT];
			byte[] destAddrNpiTemp = new byte[numberOfDests + DEST_ADDRESSES_CAPACITY_INCREMENT];
			String[] destinationAddrTemp = new String[numberOfDests + DEST_ADDRESSES_CAPACITY_INCREMENT];
			String[] dlNameTemp = new String[numberOfDests + DEST_ADDRESSES_CAPACITY_INCREMENT];
			// Assign the existing values to the new arrays
			System.arraycopy(destFlag, 0, destFlagTemp, 0, numberOfDests);
			System.arraycopy(destAddrTon, 0, destAddrTonTemp, 0, numberOfDests);
			System.arraycopy(destAddrNpi, 0, destAddrNpiTemp, 0, numberOfDests);
			System.arraycopy(destinationAddr, 0, destinationAddrTemp, 0, numberOfDests);
			System.arraycopy(dlName, 0, dlNameTemp, 0, numberOfDests);
			//assign increased arrays
			destFlag = destFlagTemp;
			// All arrays are swapped in together so that none is left at the old length.
			destAddrTon = destAddrTonTemp;
			destAddrNpi = destAddrNpiTemp;
			destinationAddr = destinationAddrTemp;
			dlName = dlNameTemp;
		}
	}

	/**
	 * Builds new SMPP submit_multi_resp PDU for current instance of
	 * SmppPduSubmitMulti.
	 * 
	 *@return new instance of SmppPduSubmitMultiResp
	 */
	protected SmppPduResponse makeResponsePdu(){
		// The response is created with this request's connection context.
		return new SmppPduSubmitMultiResp(connectionContext);
	}
}
