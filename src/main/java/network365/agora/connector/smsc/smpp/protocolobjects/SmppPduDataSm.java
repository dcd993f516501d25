package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * SMPP Data Short Message PDU
 *
 */
public class SmppPduDataSm extends SmppPduRequest {

	/**
	 * Each optional parameter pairs a value with an isPresent flag because the primitive default
	 * of 0 cannot mark absence. The flag, not the value, decides whether encodeParameters writes
	 * the TLV. Only the setters raise these flags, and nothing in this class lowers them again.
	 */
	private String serviceType;
	private byte sourceAddrTon;
	private byte sourceAddrNpi;
	private String sourceAddr;
	private byte destAddrTon;
	private byte destAddrNpi;
	private String destinationAddr;
	private byte esmClass;
	private byte registeredDelivery;
	private byte dataCoding;
	/**
	 * Unsigned wire values are held in wider Java types so they are never negative. Unsigned
	 * 16-bit values go in an int (0..65535), unsigned 8-bit values go in an int (0..255), and the
	 * unsigned 32-bit qos_time_to_live goes in a long.
	 */
	private int sourcePort;
	private boolean isPresentSourcePort;
	private int sourceAddrSubunit;
	private boolean isPresentSourceAddrSubunit;
	private int sourceNetworkType;
	private boolean isPresentSourceNetworkType;
	private int sourceBearerType;
	private boolean isPresentSourceBearerType;
	private short sourceTelematicsId;
	private boolean isPresentSourceTelematicsId;
	private int destinationPort;
	private boolean isPresentDestinationPort;
	private int destAddrSubunit;
	private boolean isPresentDestAddrSubunit;
	private int destNetworkType;
	private boolean isPresentDestNetworkType;
	private int destBearerType;
	private boolean isPresentDestBearerType;
	private short destTelematicsId;
	private boolean isPresentDestTelematicsId;
	private int sarMsgRefNum;
	private boolean isPresentSarMsgRefNum;
	private int sarTotalSegments;
	private boolean isPresentSarTotalSegments;
	private int sarSegmentSeqnum;
	private boolean isPresentSarSegmentSeqnum;
	private int moreMessagesToSend;
	private boolean isPresentMoreMessagesToSend;
	private long qosTimeToLive;
	private boolean isPresentQosTimeToLive;
	private int payloadType;
	private boolean isPresentPayloadType;
	/**
	 * Byte-array parameters are kept by reference. The setter stores the caller's array and the
	 * getter hands out that same array, so later changes to it alter what gets encoded.
	 */
	private byte[] messagePayload;
	private boolean isPresentMessagePayload;
	private int setDpf;
	private boolean isPresentSetDpf;
	private String receiptedMessageId;
	private boolean isPresentReceiptedMessageId;
	private int messageState;
	private boolean isPresentMessageState;
	private byte[] networkErrorCode;
	private boolean isPresentNetworkErrorCode;
	private short userMessageReference;
	private boolean isPresentUserMessageReference;
	private int privacyIndicator;
	private boolean isPresentPrivacyIndicator;
	private byte[] callbackNum;
	private boolean isPresentCallbackNum;
	private byte callbackNumPresInd;
	private boolean isPresentCallbackNumPresInd;
	private byte[] callbackNumAtag;
	private boolean isPresentCallbackNumAtag;
	private byte[] sourceSubaddress;
	private boolean isPresentSourceSubaddress;
	private byte[] destSubaddress;
	private boolean isPresentDestSubaddress;
	private int userResponseCode;
	private boolean isPresentUserResponseCode;
	private int displayTime;
	private boolean isPresentDisplayTime;
	private short smsSignal;
	private boolean isPresentSmsSignal;
	private int msValidity;
	private boolean isPresentMsValidity;
	private byte msMsgWaitFacilities;
	private boolean isPresentMsMsgWaitFacilities;
	private int numberOfMessages;
	private boolean isPresentNumberOfMessages;
	private boolean isPresentAlertOnMessageDelivery;
	private int languageIndicator;
	private boolean isPresentLanguageIndicator;
	private int itsReplyType;
	private boolean isPresentItsReplyType;
	private byte[] itsSessionInfo;
	private boolean isPresentItsSessionInfo;

	public SmppPduDataSm(ConnectionContext connectionContext) {
		// 259 is 0x00000103, the SMPP data_sm command_id.
		super(connectionContext, 259);
	}

	/**
	 * Writes the mandatory fields in a fixed order, then each optional parameter whose presence
	 * flag is set. decodeParameters reads the mandatory fields back by position, with no tags, so
	 * the order here and there must stay identical. It returns the same buffer it was given, so
	 * calls can be chained.
	 */
	protected SmppByteBuffer encodeParameters(final SmppByteBuffer data) {
		// The mandatory string getters replace null with "", so a field that was never set is
		// still written as a C-string.
		data.appendCString(getServiceType());
		data.appendByte(getSourceAddrTon());
		data.appendByte(getSourceAddrNpi());
		data.appendCString(getSourceAddr());
		data.appendByte(getDestAddrTon());
		data.appendByte(getDestAddrNpi());
		data.appendCString(getDestinationAddr());
		data.appendByte(getEsmClass());
		data.appendByte(getRegisteredDelivery());
		data.appendByte(getDataCoding());

		// A parameter set to 0 is still written, and an unset one is skipped. The flag alone tells
		// them apart.
		if (isPresentSourcePort) {
			data.appendUnsignedShortTlv((short) 522, this.getSourcePort());
		}
		if (isPresentSourceAddrSubunit) {
			data.appendUnsignedByteTlv((short) 13, this.getSourceAddrSubunit());
		}
		if (isPresentSourceNetworkType) {
			data.appendUnsignedByteTlv((short) 14, this.getSourceNetworkType());
		}
		if (isPresentSourceBearerType) {
			data.appendUnsignedByteTlv((short) 15, this.getSourceBearerType());
		}
		if (isPresentSourceTelematicsId) {
			data.appendShortTlv((short) 16, this.getSourceTelematicsId());
		}
		if (isPresentDestinationPort) {
			data.appendUnsignedShortTlv((short) 523, this.getDestinationPort());
		}
		if (isPresentDestAddrSubunit) {
			data.appendUnsignedByteTlv((short) 5, this.getDestAddrSubunit());
		}
		if (isPresentDestNetworkType) {
			data.appendUnsignedByteTlv((short) 6, this.getDestNetworkType());
		}
		if (isPresentDestBearerType) {
			data.appendUnsignedByteTlv((short) 7, this.getDestBearerType());
		}
		if (isPresentDestTelematicsId) {
			data.appendShortTlv((short) 8, this.getDestTelematicsId());
		}
		if (isPresentSarMsgRefNum) {
			data.appendUnsignedShortTlv((short) 524, this.getSarMsgRefNum());
		}
		if (isPresentSarTotalSegments) {
			data.appendUnsignedByteTlv((short) 526, this.getSarTotalSegments());
		}
		if (isPresentSarSegmentSeqnum) {
			data.appendUnsignedByteTlv((short) 527, this.getSarSegmentSeqnum());
		}
		if (isPresentMoreMessagesToSend) {
			data.appendUnsignedByteTlv((short) 1062, this.getMoreMessagesToSend());
		}
		if (isPresentQosTimeToLive) {
			data.appendUnsignedIntTlv((short) 23, this.getQosTimeToLive());
		}
		if (isPresentPayloadType) {
			data.appendUnsignedByteTlv((short) 25, this.getPayloadType());
		}
		if (isPresentMessagePayload) {
			data.appendBytesTlv((short) 1060, this.getMessagePayload());
		}
		if (isPresentSetDpf) {
			data.appendUnsignedByteTlv((short) 1057, this.getSetDpf());
		}
		if (isPresentReceiptedMessageId) {
			data.appendCStringTlv((short) 30, this.getReceiptedMessageId());
		}
		if (isPresentMessageState) {
			data.appendUnsignedByteTlv((short) 1063, this.getMessageState());
		}
		if (isPresentNetworkErrorCode) {
			data.appendBytesTlv((short) 1059, this.getNetworkErrorCode());
		}
		// user_message_reference is held and written as a signed short. A wire value of 0xFFFF
		// (65535) therefore reads as -1 in Java, with the same bits.
		if (isPresentUserMessageReference) {
			data.appendShortTlv((short) 516, this.getUserMessageReference());
		}
		if (isPresentPrivacyIndicator) {
			data.appendUnsignedByteTlv((short) 513, this.getPrivacyIndicator());
		}
		if (isPresentCallbackNum) {
			data.appendBytesTlv((short) 897, this.getCallbackNum());
		}
		if (isPresentCallbackNumPresInd) {
			data.appendByteTlv((short) 770, this.getCallbackNumPresInd());
		}
		if (isPresentCallbackNumAtag) {
			data.appendBytesTlv((short) 771, this.getCallbackNumAtag());
		}
		if (isPresentSourceSubaddress) {
			data.appendBytesTlv((short) 514, this.getSourceSubaddress());
		}
		if (isPresentDestSubaddress) {
			data.appendBytesTlv((short) 515, this.getDestSubaddress());
		}
		if (isPresentUserResponseCode) {
			data.appendUnsignedByteTlv((short) 517, this.getUserResponseCode());
		}
		if (isPresentDisplayTime) {
			data.appendUnsignedByteTlv((short) 4609, this.getDisplayTime());
		}
		if (isPresentSmsSignal) {
			data.appendShortTlv((short) 4611, this.getSmsSignal());
		}
		if (isPresentMsValidity) {
			data.appendUnsignedByteTlv((short) 4612, this.getMsValidity());
		}
		if (isPresentMsMsgWaitFacilities) {
			data.appendByteTlv((short) 48, this.getMsMsgWaitFacilities());
		}
		if (isPresentNumberOfMessages) {
			data.appendUnsignedByteTlv((short) 772, this.getNumberOfMessages());
		}
		if (isPresentAlertOnMessageDelivery) {
			// alert_on_message_delivery has no value: its presence is the whole message, so a
			// zero-length TLV is written.
			data.appendBytesTlv((short) 4876, new byte[0]);
		}
		if (isPresentLanguageIndicator) {
			data.appendUnsignedByteTlv((short) 525, this.getLanguageIndicator());
		}
		if (isPresentItsReplyType) {
			data.appendUnsignedByteTlv((short) 4992, this.getItsReplyType());
		}
		if (isPresentItsSessionInfo) {
			data.appendBytesTlv((short) 4995, this.getItsSessionInfo());
		}

		return data;
	}

	/**
	 * Reads the mandatory fields by position, then reads TLVs until the buffer is empty. Every
	 * value goes through its public setter, so received data gets the same version and length
	 * checks as locally set data. A rejected value throws SmppProtocolException out of this
	 * method, and any fields decoded before it stay set.
	 */
	protected void decodeParameters(final SmppByteBuffer data) throws SmppProtocolException {
		this.setServiceType(data.extractCString());
		this.setSourceAddrTon(data.extractByte());
		this.setSourceAddrNpi(data.extractByte());
		this.setSourceAddr(data.extractCString());
		this.setDestAddrTon(data.extractByte());
		this.setDestAddrNpi(data.extractByte());
		this.setDestinationAddr(data.extractCString());
		this.setEsmClass(data.extractByte());
		this.setRegisteredDelivery(data.extractByte());
		this.setDataCoding(data.extractByte());

		// optional parameters as TLVs; unknown tags are kept as extra parameters
		while (data.length() > 0) {
			// Only the two-byte tag is read here. The matching case is then left to read the rest
			// of that parameter, so the next loop pass starts at the following tag. Tags may
			// arrive in any order.
			short tag = data.extractShort();
			// A tag that appears twice overwrites the value from its earlier occurrence, because
			// every setter simply replaces the field.
			switch (tag) {
			// Tags are written in decimal. For example, 522 is 0x020A and 523 is 0x020B.
			case 522:
				this.setSourcePort(data.extractUnsignedShortTlv());
				break;
			case 13:
				this.setSourceAddrSubunit(data.extractUnsignedByteTlv());
				break;
			case 14:
				this.setSourceNetworkType(data.extractUnsignedByteTlv());
				break;
			case 15:
				this.setSourceBearerType(data.extractUnsignedByteTlv());
				break;
			case 16:
				this.setSourceTelematicsId(data.extractShortTlv());
				break;
			case 523:
				this.setDestinationPort(data.extractUnsignedShortTlv());
				break;
			case 5:
				this.setDestAddrSubunit(data.extractUnsignedByteTlv());
				break;
			case 6:
				this.setDestNetworkType(data.extractUnsignedByteTlv());
				break;
			case 7:
				this.setDestBearerType(data.extractUnsignedByteTlv());
				break;
			case 8:
				this.setDestTelematicsId(data.extractShortTlv());
				break;
			case 524:
				this.setSarMsgRefNum(data.extractUnsignedShortTlv());
				break;
			case 526:
				this.setSarTotalSegments(data.extractUnsignedByteTlv());
				break;
			case 527:
				this.setSarSegmentSeqnum(data.extractUnsignedByteTlv());
				break;
			case 1062:
				this.setMoreMessagesToSend(data.extractUnsignedByteTlv());
				break;
			case 23:
				// An unsigned 32-bit value is read into a long. For example, 4294967295 stays
				// positive here but would become -1 in an int.
				this.setQosTimeToLive(data.extractUnsignedIntTlv());
				break;
			case 25:
				this.setPayloadType(data.extractUnsignedByteTlv());
				break;
			case 1060:
				// The bounds 0..65535 are the same pair setMessagePayload checks, so the payload
				// length is tested both here and in the setter.
				this.setMessagePayload(data.extractBytesTlv(0, 65535));
				break;
			case 1057:
				this.setSetDpf(data.extractUnsignedByteTlv());
				break;
			case 30:
				// The bounds 1..65 are the same pair setReceiptedMessageId passes to
				// validateCStringLength.
				this.setReceiptedMessageId(data.extractCStringTlv(1, 65));
				break;
			case 1063:
				this.setMessageState(data.extractUnsignedByteTlv());
				break;
			case 1059:
				// No bounds are given at extraction. The fixed length of 3 is enforced only by
				// setNetworkErrorCode.
				this.setNetworkErrorCode(data.extractBytesTlv());
				break;
			case 516:
				this.setUserMessageReference(data.extractShortTlv());
				break;
			case 513:
				this.setPrivacyIndicator(data.extractUnsignedByteTlv());
				break;
			case 897:
				// The bounds 4..19 match setCallbackNum; tags 771, 514 and 515 below likewise
				// match their setters.
				this.setCallbackNum(data.extractBytesTlv(4, 19));
				break;
			case 770:
				this.setCallbackNumPresInd(data.extractByteTlv());
				break;
			case 771:
				this.setCallbackNumAtag(data.extractBytesTlv(2, 65));
				break;
			case 514:
				this.setSourceSubaddress(data.extractBytesTlv(2, 23));
				break;
			case 515:
				this.setDestSubaddress(data.extractBytesTlv(2, 23));
				break;
			case 517:
				this.setUserResponseCode(data.extractUnsignedByteTlv());
				break;
			case 4609:
				this.setDisplayTime(data.extractUnsignedByteTlv());
				break;
			case 4611:
				this.setSmsSignal(data.extractShortTlv());
				break;
			case 4612:
				this.setMsValidity(data.extractUnsignedByteTlv());
				break;
			case 48:
				this.setMsMsgWaitFacilities(data.extractByteTlv());
				break;
			case 772:
				this.setNumberOfMessages(data.extractUnsignedByteTlv());
				break;
			case 4876:
				data.extractBytesTlv();
				this.setAlertOnMessageDelivery();
				break;
			case 525:
				this.setLanguageIndicator(data.extractUnsignedByteTlv());
				break;
			case 4992:
				this.setItsReplyType(data.extractUnsignedByteTlv());
				break;
			case 4995:
				// Asks for exactly 2 bytes, the same length setItsSessionInfo checks.
				this.setItsSessionInfo(data.extractBytesTlv(2, 2));
				break;
			// An unrecognised tag is not an error. Its raw value is passed to
			// addExtraOptionalParameter and decoding carries on with the next tag.
			default:
				this.addExtraOptionalParameter(tag, data.extractBytesTlv());
				break;
			}
		}

		return;
	}

	/**
	 * Set SMSC service type parameter.
	 *
	 * @param value
	 *            String read from the protocol PDU.
	 */
	public final void setServiceType(String value) throws SmppProtocolException {
		// The version check runs before anything is stored, so if it throws, the field keeps its
		// previous value. Every setter in this class follows the same order.
		this.verifyProtocolVersion(3, "service_type");

		// A value outside 1..6 throws before assignment, leaving any earlier service type in
		// place.
		if (!validateCStringLength(value, 1, 6)) {
			throw new SmppProtocolException("Invalid Service Type parameter length.", this,
					21);
		}

		this.serviceType = value;
	}

	/**
	 * Get SMSC service type parameter.
	 *
	 * @return SMSC service type
	 */
	public final String getServiceType() {
		// This getter writes the field: after the first call, serviceType holds "" rather than
		// null.
		if (serviceType == null) {
			serviceType = "";
		}

		return serviceType;
	}

	/**
	 * Set source address TON parameter.
	 *
	 * @param value
	 *            Byte read from the network
	 */
	public final void setSourceAddrTon(byte value) throws SmppProtocolException {
		// The mandatory byte fields have no presence flag because they are always written. If they
		// were never set, they encode as 0.
		this.verifyProtocolVersion(3, "source_addr_ton");
		this.sourceAddrTon = value;
	}

	/**
	 * Get source address TON parameter.
	 *
	 * @return Source address TON type.
	 */
	public final byte getSourceAddrTon() {
		return this.sourceAddrTon;
	}

	/**
	 * Set source address NPI parameter.
	 *
	 * @param value
	 *            Byte read from the network
	 */
	public final void setSourceAddrNpi(byte value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "source_addr_npi");
		this.sourceAddrNpi = value;
	}

	/**
	 * Get source address NPI parameter.
	 *
	 * @return Source address NPI type.
	 */
	public final byte getSourceAddrNpi() {
		return this.sourceAddrNpi;
	}

	/**
	 * Set source address parameter.
	 *
	 * @param value
	 *            String read from the network
	 */
	public final void setSourceAddr(String value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "source-addr");

		// The bounds 1..65 are the same pair used for destination_addr and receipted_message_id.
		if (!validateCStringLength(value, 1, 65)) {
			throw new SmppProtocolException("Invalid Source Address parameter length.", this,
					10);
		}

		this.sourceAddr = value;
	}

	/**
	 * Get source address parameter.
	 *
	 * @return Source address type.
	 */
	public final String getSourceAddr() {
		// Like getServiceType, this stores "" into the field when it was null.
		if (sourceAddr == null) {
			sourceAddr = "";
		}

		return sourceAddr;
	}

	/**
	 * Set destination address TON parameter.
	 *
	 * @param value
	 *            Byte read from the network
	 */
	public final void setDestAddrTon(byte value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "dest_addr_ton");
		this.destAddrTon = value;
	}

	/**
	 * Get destination address TON parameter.
	 *
	 * @return destination address TON type
	 */
	public final byte getDestAddrTon() {
		return this.destAddrTon;
	}

	/**
	 * Set destination address NPI parameter.
	 *
	 * @param value
	 *            Byte read from the network
	 */
	public final void setDestAddrNpi(byte value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "dest_addr_npi");
		this.destAddrNpi = value;
	}

	/**
	 * Get destination address NPI parameter.
	 *
	 * @return destination address NPI type
	 */
	public final byte getDestAddrNpi() {
		return this.destAddrNpi;
	}

	/**
	 * Set destination address parameter.
	 *
	 * @param value
	 *            String read from the network
	 */
	public final void setDestinationAddr(String value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "destination_addr");

		if (!validateCStringLength(value, 1, 65)) {
			throw new SmppProtocolException("Invalid Destination Address parameter length.", this,
					11);
		}

		this.destinationAddr = value;
	}

	/**
	 * Get destination address parameter.
	 *
	 * @return Destination address
	 */
	public final String getDestinationAddr() {
		// Like getServiceType, this stores "" into the field when it was null.
		if (destinationAddr == null) {
			destinationAddr = "";
		}

		return destinationAddr;
	}

	/**
	 * Set ESM message class parameter.
	 *
	 * @param value
	 *            Byte read from the network
	 */
	public final void setEsmClass(byte value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "esm_class");
		this.esmClass = value;
	}

	/**
	 * Get ESM message class parameter.
	 *
	 * @return ESM Class
	 */
	public final byte getEsmClass() {
		return this.esmClass;
	}

	/**
	 * Set registered delivery parameter.
	 *
	 * @param value
	 *            Byte read from the network
	 */
	public final void setRegisteredDelivery(byte value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "registered_delivery");
		this.registeredDelivery = value;
	}

	/**
	 * Get registered delivery parameter.
	 *
	 * @return Registered delivery
	 */
	public final byte getRegisteredDelivery() {
		return this.registeredDelivery;
	}

	/**
	 * Set data coding parameter.
	 *
	 * @param value
	 *            Byte read from the network
	 */
	public final void setDataCoding(byte value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "data_coding");
		this.dataCoding = value;
	}

	/**
	 * Get data coding parameter.
	 *
	 * @return Data coding
	 */
	public final byte getDataCoding() {
		return this.dataCoding;
	}

	/**
	 * Set Source Port parameter.
	 *
	 * @param value
	 *            Source port
	 */
	public final void setSourcePort(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "source_port");
		this.sourcePort = value;
		// The flag is raised only after the version check has passed and the value is stored.
		this.isPresentSourcePort = true;
	}

	/**
	 * Get Source Port parameter.
	 *
	 * @return Source Port.
	 */
	public final int getSourcePort() {
		return this.sourcePort;
	}

	/**
	 * isPresent Source Port parameter.
	 *
	 * @return true if Source Port parameter is set, false otherwise.
	 */
	public final boolean isPresentSourcePort() {
		return this.isPresentSourcePort;
	}

	/**
	 * Set Source Subunit parameter.
	 *
	 * @param value
	 *            Source subunit
	 */
	public final void setSourceAddrSubunit(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "source_addr_subunit");
		this.sourceAddrSubunit = value;
		this.isPresentSourceAddrSubunit = true;
	}

	/**
	 * Get Source subunit parameter.
	 *
	 * @return Source subunit.
	 */
	public final int getSourceAddrSubunit() {
		return this.sourceAddrSubunit;
	}

	/**
	 * isPresent Source subunit parameter.
	 *
	 * @return true if Source subunit parameter is set, false otherwise.
	 */
	public final boolean isPresentSourceAddrSubunit() {
		return this.isPresentSourceAddrSubunit;
	}

	/**
	 * Set Source Network Type parameter.
	 *
	 * @param value
	 *            Source Network Type
	 */
	public final void setSourceNetworkType(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "source_network_type");
		this.sourceNetworkType = value;
		this.isPresentSourceNetworkType = true;
	}

	/**
	 * Get Source Network Type parameter.
	 *
	 * @return Source Network Type.
	 */
	public final int getSourceNetworkType() {
		return this.sourceNetworkType;
	}

	/**
	 * isPresent Source Network Type parameter.
	 *
	 * @return true if Source Network Type parameter is set, false otherwise.
	 */
	public final boolean isPresentSourceNetworkType() {
		return this.isPresentSourceNetworkType;
	}

	/**
	 * Set Source Bearer Type parameter.
	 *
	 * @param value
	 *            Source Bearer Type
	 */
	public final void setSourceBearerType(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "source_bearer_type");
		this.sourceBearerType = value;
		this.isPresentSourceBearerType = true;
	}

	/**
	 * Get Source Bearer Type parameter.
	 *
	 * @return Source Bearer Type.
	 */
	public final int getSourceBearerType() {
		return this.sourceBearerType;
	}

	/**
	 * isPresent Source Bearer Type parameter.
	 *
	 * @return true if Source Bearer Type parameter is set, false otherwise.
	 */
	public final boolean isPresentSourceBearerType() {
		return this.isPresentSourceBearerType;
	}

	/**
	 * Set Source Telematics ID parameter.
	 *
	 * @param value
	 *            Source Telematics ID
	 */
	public final void setSourceTelematicsId(short value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "source_telematics_id");
		this.sourceTelematicsId = value;
		this.isPresentSourceTelematicsId = true;
	}

	/**
	 * Get Source Telematics ID parameter.
	 *
	 * @return Source Telematics ID.
	 */
	public final short getSourceTelematicsId() {
		return this.sourceTelematicsId;
	}

	/**
	 * isPresent Source Telematics ID parameter.
	 *
	 * @return true if Source Telematics ID parameter is set, false otherwise.
	 */
	public final boolean isPresentSourceTelematicsId() {
		return this.isPresentSourceTelematicsId;
	}

	/**
	 * Set Destination Port parameter.
	 *
	 * @param value
	 *            Destination port
	 */
	public final void setDestinationPort(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "destination_port");
		this.destinationPort = value;
		this.isPresentDestinationPort = true;
	}

	/**
	 * Get Destination Port parameter.
	 *
	 * @return Destination Port.
	 */
	public final int getDestinationPort() {
		return this.destinationPort;
	}

	/**
	 * isPresent Destination Port parameter.
	 *
	 * @return true if Destination Port parameter is set, false otherwise.
	 */
	public final boolean isPresentDestinationPort() {
		return this.isPresentDestinationPort;
	}

	/**
	 * Set Destination Subunit parameter.
	 *
	 * @param value
	 *            Destination subunit
	 */
	public final void setDestAddrSubunit(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "dest_addr_subunit");
		this.destAddrSubunit = value;
		this.isPresentDestAddrSubunit = true;
	}

	/**
	 * Get Destination subunit parameter.
	 *
	 * @return Destination subunit.
	 */
	public final int getDestAddrSubunit() {
		return this.destAddrSubunit;
	}

	/**
	 * isPresent Destination subunit parameter.
	 *
	 * @return true if Destination subunit parameter is set, false otherwise.
	 */
	public final boolean isPresentDestAddrSubunit() {
		return this.isPresentDestAddrSubunit;
	}

	/**
	 * Set Destination Network Type parameter.
	 *
	 * @param value
	 *            Destination Network Type
	 */
	public final void setDestNetworkType(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "dest_network_type");
		this.destNetworkType = value;
		this.isPresentDestNetworkType = true;
	}

	/**
	 * Get Destination Network Type parameter.
	 *
	 * @return Destination Network Type.
	 */
	public final int getDestNetworkType() {
		return this.destNetworkType;
	}

	/**
	 * isPresent Destination Network Type parameter.
	 *
	 * @return true if Destination Network Type parameter is set, false otherwise.
	 */
	public final boolean isPresentDestNetworkType() {
		return this.isPresentDestNetworkType;
	}

	/**
	 * Set Destination Bearer Type parameter.
	 *
	 * @param value
	 *            Destination Bearer Type
	 */
	public final void setDestBearerType(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "dest_bearer_type");
		this.destBearerType = value;
		this.isPresentDestBearerType = true;
	}

	/**
	 * Get Destination Bearer Type parameter.
	 *
	 * @return Destination Bearer Type.
	 */
	public final int getDestBearerType() {
		return this.destBearerType;
	}

	/**
	 * isPresent Destination Bearer Type parameter.
	 *
	 * @return true if Destination Bearer Type parameter is set, false otherwise.
	 */
	public final boolean isPresentDestBearerType() {
		return this.isPresentDestBearerType;
	}

	/**
	 * Set Destination Telematics ID parameter.
	 *
	 * @param value
	 *            Destination Telematics ID
	 */
	public final void setDestTelematicsId(short value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "dest_telematics_id");
		this.destTelematicsId = value;
		this.isPresentDestTelematicsId = true;
	}

	/**
	 * Get Destination Telematics ID parameter.
	 *
	 * @return Destination Telematics ID.
	 */
	public final short getDestTelematicsId() {
		return this.destTelematicsId;
	}

	/**
	 * isPresent Destination Telematics ID parameter.
	 *
	 * @return true if Destination Telematics ID parameter is set, false otherwise.
	 */
	public final boolean isPresentDestTelematicsId() {
		return this.isPresentDestTelematicsId;
	}

	/**
	 * Set SAR Message Reference Number value.
	 *
	 * @param value
	 *            SAR Message Reference Number value as an integer in the range 0..65535.
	 */
	public final void setSarMsgRefNum(int value) throws SmppProtocolException {
		// The value is stored as given. It is encoded as an unsigned short under tag 524, which
		// gives the 0..65535 range in the comment above.
		this.verifyProtocolVersion(3, "sar_msg_ref_num");
		this.sarMsgRefNum = value;
		this.isPresentSarMsgRefNum = true;
	}

	/**
	 * Get SAR message reference number.
	 *
	 * @return SAR message reference number as a positive integer in the range 0..65535
	 */
	public final int getSarMsgRefNum() {
		return this.sarMsgRefNum;
	}

	/**
	 * isPresent SAR message reference number.
	 *
	 * @return true if SAR message reference number is set, false otherwise.
	 */
	public final boolean isPresentSarMsgRefNum() {
		return this.isPresentSarMsgRefNum;
	}

	/**
	 * Set SAR Total Segments value.
	 *
	 * @param value
	 *            SAR Total Segments value as an integer in the range 0..255.
	 */
	public final void setSarTotalSegments(int value) throws SmppProtocolException {
		// Encoded as an unsigned byte under tag 526, hence the 0..255 range.
		this.verifyProtocolVersion(3, "sar_total_segments");
		this.sarTotalSegments = value;
		this.isPresentSarTotalSegments = true;
	}

	/**
	 * Get SAR Total Segments number.
	 *
	 * @return SAR Total Segments number as a positive integer in the range 0..255
	 */
	public final int getSarTotalSegments() {
		return this.sarTotalSegments;
	}

	/**
	 * isPresent SAR Total Segments number.
	 *
	 * @return true if SAR Total Segments number is set, false otherwise.
	 */
	public final boolean isPresentSarTotalSegments() {
		return this.isPresentSarTotalSegments;
	}

	/**
	 * Set SAR Segment Sequence Number value.
	 *
	 * @param value
	 *            SAR Segment Sequence Number value as an integer in the range 0..255.
	 */
	public final void setSarSegmentSeqnum(int value) throws SmppProtocolException {
		// Encoded as an unsigned byte under tag 527, hence the 0..255 range.
		this.verifyProtocolVersion(3, "sar_segment_seqnum");
		this.sarSegmentSeqnum = value;
		this.isPresentSarSegmentSeqnum = true;
	}

	/**
	 * Get SAR Segment Sequence Number.
	 *
	 * @return SAR Segment Sequence Number as a positive integer in the range 0..255
	 */
	public final int getSarSegmentSeqnum() {
		return this.sarSegmentSeqnum;
	}

	/**
	 * isPresent SAR Segment Sequence Number.
	 *
	 * @return true if SAR Segment Sequence Number is set, false otherwise.
	 */
	public final boolean isPresentSarSegmentSeqnum() {
		return this.isPresentSarSegmentSeqnum;
	}

	/**
	 * Set More Messages to Send parameter.
	 *
	 * @param value
	 *            More Messages to Send parameter.
	 */
	public final void setMoreMessagesToSend(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "more_messages_to_send");
		this.moreMessagesToSend = value;
		this.isPresentMoreMessagesToSend = true;
	}

	/**
	 * Get More Messages to Send parameter.
	 *
	 * @return More Messages to Send parameter.
	 */
	public final int getMoreMessagesToSend() {
		return this.moreMessagesToSend;
	}

	/**
	 * isPresent More Messages to Send parameter.
	 *
	 * @return true if More Messages to Send parameter is set, false otherwise.
	 */
	public final boolean isPresentMoreMessagesToSend() {
		return this.isPresentMoreMessagesToSend;
	}

	/**
	 * Set QOS Time to Live parameter.
	 *
	 * @param value
	 *            QOS Time to Live parameter.
	 */
	public final void setQosTimeToLive(long value) throws SmppProtocolException {
		// A long is used so that the full unsigned 32-bit range fits without a sign.
		this.verifyProtocolVersion(3, "qos_time_to_live");
		this.qosTimeToLive = value;
		this.isPresentQosTimeToLive = true;
	}

	/**
	 * Get QOS Time to Live parameter.
	 *
	 * @return QOS Time to Live parameter.
	 */
	public final long getQosTimeToLive() {
		return this.qosTimeToLive;
	}

	/**
	 * isPresent QOS Time to Live parameter.
	 *
	 * @return true if QOS Time to Live parameter is set, false otherwise.
	 */
	public final boolean isPresentQosTimeToLive() {
		return this.isPresentQosTimeToLive;
	}

	/**
	 * Set Payload Type parameter.
	 *
	 * @param value
	 *            Payload Type parameter.
	 */
	public final void setPayloadType(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "payload_type");
		this.payloadType = value;
		this.isPresentPayloadType = true;
	}

	/**
	 * Get Payload Type parameter.
	 *
	 * @return Payload Type parameter.
	 */
	public final int getPayloadType() {
		return this.payloadType;
	}

	/**
	 * isPresent Payload Type parameter.
	 *
	 * @return true if Payload Type parameter is set, false otherwise.
	 */
	public final boolean isPresentPayloadType() {
		return this.isPresentPayloadType;
	}

	/**
	 * Set Message Payload parameter.
	 *
	 * @param value
	 *            Message Payload parameter.
	 */
	public final void setMessagePayload(byte[] value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "message_payload");

		// The length is validated before the field and flag are touched, so a rejected array
		// leaves any earlier payload and its flag unchanged.
		if (!validateBytesLength(value, 0, 65535)) {
			throw new SmppProtocolException("Invalid message_payload field length.", this,
					1);
		}

		this.messagePayload = value;
		this.isPresentMessagePayload = true;
	}

	/**
	 * Get Message Payload parameter.
	 *
	 * @return Message Payload parameter.
	 */
	public final byte[] getMessagePayload() {
		// Returns null until a payload has been set.
		return messagePayload;
	}

	/**
	 * isPresent Message Payload parameter.
	 *
	 * @return true if Message Payload parameter is set, false otherwise.
	 */
	public final boolean isMessagePayload() {
		return this.isPresentMessagePayload;
	}

	/**
	 * Set Set DPF parameter.
	 *
	 * @param value
	 *            Set DPF parameter.
	 */
	public final void setSetDpf(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "set_dpf");
		this.setDpf = value;
		this.isPresentSetDpf = true;
	}

	/**
	 * Get Set DPF parameter.
	 *
	 * @return Set DPF parameter.
	 */
	public final int getSetDpf() {
		return this.setDpf;
	}

	/**
	 * isPresent Set DPF parameter.
	 *
	 * @return true if Set DPF parameter is set, false otherwise.
	 */
	public final boolean isPresentSetDpf() {
		return this.isPresentSetDpf;
	}

	/**
	 * Set Receipted Message ID parameter.
	 *
	 * @param value
	 *            Receipted Message ID parameter.
	 */
	public final void setReceiptedMessageId(String value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "receipted_message_id");

		// A rejected identifier leaves the previous value and flag in place.
		if (!validateCStringLength(value, 1, 65)) {
			throw new SmppProtocolException("Invalid set_pdf field length.", this,
					194);
		}

		this.receiptedMessageId = value;
		this.isPresentReceiptedMessageId = true;
	}

	/**
	 * Get Receipted Message ID value.
	 *
	 * @return Receipted Message ID value.
	 */
	public final String getReceiptedMessageId() {
		// Unlike the mandatory string getters, this returns null until set. encodeParameters reads
		// it only when the flag is true.
		return this.receiptedMessageId;
	}

	/**
	 * isPresent Receipted Message ID value.
	 *
	 * @return true if Receipted Message ID parameter is set, false otherwise.
	 */
	public final boolean isPresentReceiptedMessageId() {
		return this.isPresentReceiptedMessageId;
	}

	/**
	 * Set Message State parameter.
	 *
	 * @param value
	 *            Message State parameter.
	 */
	public final void setMessageState(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "message_state");
		this.messageState = value;
		this.isPresentMessageState = true;
	}

	/**
	 * Get Message State parameter.
	 *
	 * @return Message State parameter.
	 */
	public final int getMessageState() {
		return this.messageState;
	}

	/**
	 * isPresent Message State parameter.
	 *
	 * @return true if Message State parameter is set, false otherwise.
	 */
	public final boolean isPresentMessageState() {
		return this.isPresentMessageState;
	}

	/**
	 * Set Network Error Code field.
	 *
	 * @param value
	 *            Array of numbers of the Network Error Code field
	 */
	public final void setNetworkErrorCode(byte[] value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "network_error_code");

		// The length must be exactly 3 bytes. This is the only place that length is enforced,
		// because the decoder extracts the value without bounds.
		if (!validateBytesLength(value, 3, 3)) {
			throw new SmppProtocolException("Invalid network_error_code field length.", this,
					194);
		}

		this.networkErrorCode = value;
		this.isPresentNetworkErrorCode = true;
	}

	/**
	 * Get Network Error Code value.
	 *
	 * @return Network Error Code value.
	 */
	public final byte[] getNetworkErrorCode() {
		return this.networkErrorCode;
	}

	/**
	 * isPresent Network Error Code value.
	 *
	 * @return true if Network Error Code parameter is set, false otherwise.
	 */
	public final boolean isPresentNetworkErrorCode() {
		return this.isPresentNetworkErrorCode;
	}

	/**
	 * Set User Message Reference parameter.
	 *
	 * @param value
	 *            User Message Reference parameter.
	 */
	public final void setUserMessageReference(short value) throws SmppProtocolException {
		// Held as a signed short; see the note in encodeParameters about values above 32767.
		this.verifyProtocolVersion(3, "user_message_reference");
		this.userMessageReference = value;
		this.isPresentUserMessageReference = true;
	}

	/**
	 * Get User Message Reference parameter.
	 *
	 * @return User Message Reference parameter.
	 */
	public final short getUserMessageReference() {
		return this.userMessageReference;
	}

	/**
	 * isPresent User Message Reference parameter.
	 *
	 * @return true if User Message Reference parameter is set, false otherwise.
	 */
	public final boolean isPresentUserMessageReference() {
		return this.isPresentUserMessageReference;
	}

	/**
	 * Set Privacy Indicator parameter.
	 *
	 * @param value
	 *            Privacy Indicator parameter.
	 */
	public final void setPrivacyIndicator(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "privacy_indicator");
		this.privacyIndicator = value;
		this.isPresentPrivacyIndicator = true;
	}

	/**
	 * Get Privacy Indicator parameter.
	 *
	 * @return Privacy Indicator parameter.
	 */
	public final int getPrivacyIndicator() {
		return this.privacyIndicator;
	}

	/**
	 * isPresent Privacy Indicator parameter.
	 *
	 * @return true if Privacy Indicator parameter is set, false otherwise.
	 */
	public final boolean isPresentPrivacyIndicator() {
		return this.isPresentPrivacyIndicator;
	}

	/**
	 * Set Callback Number.
	 *
	 * @param value
	 *            Array of numbers of the callback number.
	 */
	public final void setCallbackNum(byte[] value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "callback_num");

		// The bounds 4..19 are the same pair used when decoding tag 897.
		if (!validateBytesLength(value, 4, 19)) {
			throw new SmppProtocolException("Invalid callback_num field length.", this,
					194);
		}

		this.callbackNum = value;
		this.isPresentCallbackNum = true;
	}

	/**
	 * Get Callback Number.
	 *
	 * @return Array of numbers of the callback number.
	 */
	public final byte[] getCallbackNum() {
		return this.callbackNum;
	}

	/**
	 * isPresent Callback Number.
	 *
	 * @return true if Callback Number parameter is set, false otherwise.
	 */
	public final boolean isPresentCallbackNum() {
		return this.isPresentCallbackNum;
	}

	/**
	 * Set Callback Number Presentation Indicator parameter.
	 *
	 * @param value
	 *            Callback Number Presentation Indicator parameter.
	 */
	public final void setCallbackNumPresInd(byte value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "callback_num_pres_ind");
		this.callbackNumPresInd = value;
		this.isPresentCallbackNumPresInd = true;
	}

	/**
	 * Get Callback Number Presentation Indicator parameter.
	 *
	 * @return Callback Number Presentation Indicator parameter.
	 */
	public final byte getCallbackNumPresInd() {
		return this.callbackNumPresInd;
	}

	/**
	 * isPresent Callback Number Presentation Indicator parameter.
	 *
	 * @return true if Callback Number Presentation Indicator parameter is set, false otherwise.
	 */
	public final boolean isPresentCallbackNumPresInd() {
		return this.isPresentCallbackNumPresInd;
	}

	/**
	 * Set Callback Number Alphanumeric Tag.
	 *
	 * @param value
	 *            Callback Number Alphanumeric Tag
	 */
	public final void setCallbackNumAtag(byte[] value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "callback_num_atag");

		// The bounds 2..65 are the same pair used when decoding tag 771.
		if (!validateBytesLength(value, 2, 65)) {
			throw new SmppProtocolException("Invalid callback_num_atag field length.", this,
					194);
		}

		this.callbackNumAtag = value;
		this.isPresentCallbackNumAtag = true;
	}

	/**
	 * Get Callback Number Alphanumeric Tag.
	 *
	 * @return Callback Number Alphanumeric Tag
	 */
	public final byte[] getCallbackNumAtag() {
		return this.callbackNumAtag;
	}

	/**
	 * isPresent Callback Number Alphanumeric Tag.
	 *
	 * @return true if Callback Number Alphanumeric Tag parameter is set, false otherwise.
	 */
	public final boolean isPresentCallbackNumAtag() {
		return this.isPresentCallbackNumAtag;
	}

	/**
	 * Set source subaddress field.
	 *
	 * @param value
	 *            Array of numbers of the source subaddress field
	 */
	public final void setSourceSubaddress(byte[] value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "source_subaddress");

		// The bounds 2..23 are the same pair used when decoding tag 514.
		if (!validateBytesLength(value, 2, 23)) {
			throw new SmppProtocolException("Invalid source_subaddress field length.", this,
					194);
		}

		this.sourceSubaddress = value;
		this.isPresentSourceSubaddress = true;
	}

	/**
	 * Get Source subaddress field.
	 *
	 * @return Source subaddress field.
	 */
	public final byte[] getSourceSubaddress() {
		return this.sourceSubaddress;
	}

	/**
	 * isPresent Source subaddress field.
	 *
	 * @return true if Source subaddress field is set, false otherwise.
	 */
	public final boolean isPresentSourceSubaddress() {
		return this.isPresentSourceSubaddress;
	}

	/**
	 * Set Destination subaddress field.
	 *
	 * @param value
	 *            Array of numbers of the Destination subaddress field
	 */
	public final void setDestSubaddress(byte[] value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "dest_subaddress");

		// The bounds 2..23 are the same pair used when decoding tag 515.
		if (!validateBytesLength(value, 2, 23)) {
			throw new SmppProtocolException("Invalid dest_subaddress field length.", this,
					194);
		}

		this.destSubaddress = value;
		this.isPresentDestSubaddress = true;
	}

	/**
	 * Get Destination subaddress field.
	 *
	 * @return Destination subaddress field.
	 */
	public final byte[] getDestSubaddress() {
		return this.destSubaddress;
	}

	/**
	 * isPresent Destination subaddress field.
	 *
	 * @return true if Destination subaddress field is set, false otherwise.
	 */
	public final boolean isPresentDestSubaddress() {
		return this.isPresentDestSubaddress;
	}

	/**
	 * Set User Response Code parameter.
	 *
	 * @param value
	 *            User Response Code parameter.
	 */
	public final void setUserResponseCode(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "user_response_code");
		this.userResponseCode = value;
		this.isPresentUserResponseCode = true;
	}

	/**
	 * Get User Response Code parameter.
	 *
	 * @return User Response Code parameter.
	 */
	public final int getUserResponseCode() {
		return this.userResponseCode;
	}

	/**
	 * isPresent User Response Code parameter.
	 *
	 * @return true if User Response Code parameter is set, false otherwise.
	 */
	public final boolean isPresentUserResponseCode() {
		return this.isPresentUserResponseCode;
	}

	/**
	 * Set Display Time parameter.
	 *
	 * @param value
	 *            Display Time parameter.
	 */
	public final void setDisplayTime(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "display_time");
		this.displayTime = value;
		this.isPresentDisplayTime = true;
	}

	/**
	 * Get Display Time parameter.
	 *
	 * @return Display Time parameter.
	 */
	public final int getDisplayTime() {
		return this.displayTime;
	}

	/**
	 * isPresent Display Time parameter.
	 *
	 * @return true if Display Time parameter is set, false otherwise.
	 */
	public final boolean isPresentDisplayTime() {
		return this.isPresentDisplayTime;
	}

	/**
	 * Set SMS Signal parameter.
	 *
	 * @param value
	 *            SMS Signal parameter.
	 */
	public final void setSmsSignal(short value) throws SmppProtocolException {
		// Held and written as a signed short, like user_message_reference.
		this.verifyProtocolVersion(3, "sms_signal");
		this.smsSignal = value;
		this.isPresentSmsSignal = true;
	}

	/**
	 * Get SMS Signal parameter.
	 *
	 * @return SMS Signal parameter.
	 */
	public final short getSmsSignal() {
		return this.smsSignal;
	}

	/**
	 * isPresent SMS Signal parameter.
	 *
	 * @return true if SMS Signal parameter is set, false otherwise.
	 */
	public final boolean isPresentSmsSignal() {
		return this.isPresentSmsSignal;
	}

	/**
	 * Set MS Validity parameter.
	 *
	 * @param value
	 *            MS Validity parameter.
	 */
	public final void setMsValidity(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "ms_validity");
		msValidity = value;
		isPresentMsValidity = true;
	}

	/**
	 * Get MS Validity parameter.
	 *
	 * @return MS Validity parameter.
	 */
	public final int getMsValidity() {
		return msValidity;
	}

	/**
	 * isPresent MS Validity validity parameter.
	 *
	 * @return true if MS Validity parameter is set, false otherwise.
	 */
	public final boolean isPresentMsValidity() {
		return this.isPresentMsValidity;
	}

	/**
	 * Set MS Message Wait Facilities parameter.
	 *
	 * @param value
	 *            MS Message Wait Facilities parameter.
	 */
	public final void setMsMsgWaitFacilities(byte value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "ms_msg_wait_facilities");
		this.msMsgWaitFacilities = value;
		this.isPresentMsMsgWaitFacilities = true;
	}

	/**
	 * Get MS Message Wait Facilities parameter.
	 *
	 * @return MS Message Wait Facilities parameter.
	 */
	public final byte getMsMsgWaitFacilities() {
		return this.msMsgWaitFacilities;
	}

	/**
	 * isPresent MS Message Wait Facilities parameter.
	 *
	 * @return true if MS Message Wait Facilities parameter is set, false otherwise.
	 */
	public final boolean isPresentMsMsgWaitFacilities() {
		return this.isPresentMsMsgWaitFacilities;
	}

	/**
	 * Set Number Of Messages parameter.
	 *
	 * @param value
	 *            Number Of Messages parameter.
	 */
	public final void setNumberOfMessages(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "number_of_messages");
		numberOfMessages = value;
		isPresentNumberOfMessages = true;
	}

	/**
	 * Get Number Of Messages parameter.
	 *
	 * @return Number Of Messages parameter.
	 */
	public final int getNumberOfMessages() {
		return numberOfMessages;
	}

	/**
	 * isPresent Number Of Messages validity parameter.
	 *
	 * @return true if Number Of Messages parameter is set, false otherwise.
	 */
	public final boolean isPresentNumberOfMessages() {
		return this.isPresentNumberOfMessages;
	}

	/**
	 * Set Alert On Message Delivery parameter.
	 */
	public final void setAlertOnMessageDelivery() throws SmppProtocolException {
		// No value is stored. Calling this only marks the parameter present, and nothing in this
		// class unmarks it.
		this.verifyProtocolVersion(3, "alert_on_message_delivery");
		this.isPresentAlertOnMessageDelivery = true;
	}

	/**
	 * Get Alert On Message Delivery parameter.
	 *
	 * @return true if Alert On Message Delivery parameter is set, false otherwise.
	 */
	public final boolean getAlertOnMessageDelivery() {
		// This parameter has no value, so the presence flag is its value. This getter and
		// isPresentAlertOnMessageDelivery return the same field.
		return this.isPresentAlertOnMessageDelivery;
	}

	/**
	 * isPresent Alert On Message Delivery validity parameter.
	 *
	 * @return true if Alert On Message Delivery parameter is set, false otherwise.
	 */
	public final boolean isPresentAlertOnMessageDelivery() {
		return this.isPresentAlertOnMessageDelivery;
	}

	/**
	 * Set Language Indicator parameter.
	 *
	 * @param value
	 *            Language Indicator parameter.
	 */
	public final void setLanguageIndicator(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "language_indicator");
		this.languageIndicator = value;
		this.isPresentLanguageIndicator = true;
	}

	/**
	 * Get Language Indicator parameter.
	 *
	 * @return Language Indicator parameter.
	 */
	public final int getLanguageIndicator() {
		return this.languageIndicator;
	}

	/**
	 * isPresent Language Indicator parameter.
	 *
	 * @return true if Language Indicator parameter is set, false otherwise.
	 */
	public final boolean isLanguageIndicator() {
		return this.isPresentLanguageIndicator;
	}

	/**
	 * Set Its Reply Type parameter.
	 *
	 * @param value
	 *            Its Reply Type parameter.
	 */
	public final void setItsReplyType(int value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "its_reply_type");
		this.itsReplyType = value;
		this.isPresentItsReplyType = true;
	}

	/**
	 * Get Its Reply Type parameter.
	 *
	 * @return Its Reply Type parameter.
	 */
	public final int getItsReplyType() {
		return this.itsReplyType;
	}

	/**
	 * isPresent Its Reply Type parameter.
	 *
	 * @return true if Its Reply Type parameter is set, false otherwise.
	 */
	public final boolean isPresentItsReplyType() {
		return this.isPresentItsReplyType;
	}

	/**
	 * Set its session info field.
	 *
	 * @param value
	 *            Array of numbers of the session info field
	 */
	public final void setItsSessionInfo(byte[] value) throws SmppProtocolException {
		this.verifyProtocolVersion(3, "its_session_info");

		// Decoding tag 4995 already asks extractBytesTlv for exactly 2 bytes, and this check runs
		// on locally set values as well.
		if (!validateBytesLength(value, 2)) {
			throw new SmppProtocolException("Invalid its_session_info field length.", this,
					194);
		}

		this.itsSessionInfo = value;
		this.isPresentItsSessionInfo = true;
	}

	/**
	 * Get its session info field.
	 *
	 * @return its session info field.
	 */
	public final byte[] getItsSessionInfo() {
		return this.itsSessionInfo;
	}

	/**
	 * isPresent its session info field.
	 *
	 * @return true if its session info field is set, false otherwise.
	 */
	public final boolean isPresentItsSessionInfo() {
		return this.isPresentItsSessionInfo;
	}

	/**
	 * Make data sm response by creating new response object
	 */
	protected SmppPduResponse makeResponsePdu() {
		// The response is built with the same connection context as this request.
		return new SmppPduDataSmResp(connectionContext);
	}
}
