/*
 * Holds the fields of an SMPP submit_sm request and converts them to and from a SmppByteBuffer.
 * encodeParameters appends the mandatory fields in a fixed order, then one tag-length-value entry
 * for each optional field whose presence flag is set. decodeParameters reads the same mandatory
 * order back, then loops over tagged entries until the buffer is empty. Decoding goes through the
 * public setters, so incoming bytes pass the same length and protocol-version checks as values set
 * by callers. The connection context given at construction supplies the protocol version those
 * checks read, so it must be set before a short message or any optional field is assigned.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * Request PDU whose mandatory fields are plain fields and whose optional fields each pair a value
 * with a boolean presence flag; it overrides the parameter hooks of SmppPduRequest and names
 * SmppPduSubmitSmResp as its response type.
 */
public class SmppPduSubmitSm
        extends SmppPduRequest {

    /**
     * The mandatory string fields start as null; their getters replace null with an empty string,
     * so encodeParameters always has a string to append.
     */
    private String serviceType;
    private byte sourceAddrTon;
    private byte sourceAddrNpi;
    private String sourceAddr;
    private byte destAddrTon;
    private byte destAddrNpi;
    private String destinationAddr;
    private byte esmClass;
    private byte protocolId;
    /**
     * priorityFlag, replaceIfPresentFlag and smDefaultMessageId are held as int but encoded and
     * decoded as a single unsigned byte.
     */
    private int priorityFlag;
    private String scheduleDeliveryTime;
    private String validityPeriod;
    private byte registeredDelivery;
    private int replaceIfPresentFlag;
    private byte dataCoding;
    private int smDefaultMessageId;
    /**
     * Kept equal to shortMessage.length by setShortMessage; setSmLength is private, so outside
     * code cannot make the length byte and the bytes written disagree.
     */
    private int smLength;
    /**
     * Its accepted length depends on the connection's protocol version: 0 to 160 bytes for version
     * 2, 0 to 254 for version 3.
     */
    private byte[] shortMessage;
    // Optional parameters
    private int userMessageReference;
    /**
     * Each optional value is followed by a flag that stays false until its setter succeeds;
     * nothing in this class resets a flag, so once set the entry is written on every later encode,
     * and values of unset entries keep Java defaults (0 or null).
     */
    private boolean isPresentUserMessageReference;
    private int sourcePort;
    private boolean isPresentSourcePort;
    private int sourceAddrSubunit;
    private boolean isPresentSourceAddrSubunit;
    private int destinationPort;
    private boolean isPresentDestinationPort;
    private int destAddrSubunit;
    private boolean isPresentDestAddrSubunit;
    private int sarMsgRefNum;
    private boolean isPresentSarMsgRefNum;
    private int sarTotalSegments;
    private boolean isPresentSarTotalSegments;
    private int sarSegmentSeqnum;
    private boolean isPresentSarSegmentSeqnum;
    private int moreMessagesToSend;
    private boolean isPresentMoreMessagesToSend;
    private int payloadType;
    private boolean isPresentPayloadType;
    private byte[] messagePayload;
    private boolean isPresentMessagePayload;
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
    /**
     * This parameter has no value field: it is encoded with zero value bytes, so the flag alone is
     * the whole parameter.
     */
    private boolean isPresentAlertOnMessageDelivery;
    private int languageIndicator;
    private boolean isPresentLanguageIndicator;
    private int itsReplyType;
    private boolean isPresentItsReplyType;
    private byte[] itsSessionInfo;
    private boolean isPresentItsSessionInfo;
    private int ussdServiceOp;
    private boolean isPresentUssdServiceOp;

    /**
     * Passes the shared connection context and the fixed value 0x00000004 that every instance of
     * this class hands to SmppPduRequest.
     */
    public SmppPduSubmitSm(ConnectionContext connectionContext) {
        super(connectionContext, 0x00000004);
    }

    /**
     * The mandatory fields carry no tags, so this order must match decodeParameters line for line;
     * moving one append shifts every later field on the receiving side. Reading through the
     * getters means a never-set string goes out as "" and an unset short message as an empty array
     * with smLength 0.
     */
    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) {
        data.appendCString(getServiceType());
        data.appendByte(getSourceAddrTon());
        data.appendByte(getSourceAddrNpi());
        data.appendCString(getSourceAddr());
        data.appendByte(getDestAddrTon());
        data.appendByte(getDestAddrNpi());
        data.appendCString(getDestinationAddr());
        data.appendByte(getEsmClass());
        data.appendByte(getProtocolId());
        data.appendUnsignedByte(getPriorityFlag());
        data.appendCString(getScheduleDeliveryTime());
        data.appendCString(getValidityPeriod());
        data.appendByte(getRegisteredDelivery());
        data.appendUnsignedByte(getReplaceIfPresentFlag());
        data.appendByte(getDataCoding());
        data.appendUnsignedByte(getSmDefaultMessageId());
        // The length goes out as one unsigned byte ahead of the message bytes; setShortMessage
        // caps the message at 254 bytes, so it fits. Example: a 10-byte message writes 10 here,
        // then those 10 bytes.
        data.appendUnsignedByte(getSmLength());
        data.appendBytes(getShortMessage());

        // Optional entries are appended only when their flag is set, in this fixed order. Each tag
        // number here must equal the case label in decodeParameters, and the append method chosen
        // for a tag must match the extract method used there, or a round trip would misread the
        // entry or send it to the default branch.
        if (isPresentUserMessageReference) {
            data.appendUnsignedShortTlv(
                    (short) 516,
                    getUserMessageReference());
        }
        if (isPresentSourcePort) {
            data.appendUnsignedShortTlv(
                    (short) 522,
                    getSourcePort());
        }
        if (isPresentSourceAddrSubunit) {
            data.appendUnsignedByteTlv(
                    (short) 13,
                    getSourceAddrSubunit());
        }
        if (isPresentDestinationPort) {
            data.appendUnsignedShortTlv(
                    (short) 523,
                    getDestinationPort());
        }
        if (isPresentDestAddrSubunit) {
            data.appendUnsignedByteTlv(
                    (short) 5,
                    getDestAddrSubunit());
        }
        if (isPresentSarMsgRefNum) {
            data.appendUnsignedShortTlv(
                    (short) 524,
                    getSarMsgRefNum());
        }
        if (isPresentSarTotalSegments) {
            data.appendUnsignedByteTlv(
                    (short) 526,
                    getSarTotalSegments());
        }
        if (isPresentSarSegmentSeqnum) {
            data.appendUnsignedByteTlv(
                    (short) 527,
                    getSarSegmentSeqnum());
        }
        if (isPresentMoreMessagesToSend) {
            data.appendUnsignedByteTlv(
                    (short) 1062,
                    getMoreMessagesToSend());
        }
        if (isPresentPayloadType) {
            data.appendUnsignedByteTlv(
                    (short) 25,
                    getPayloadType());
        }
        // The payload is a byte array whose length setMessagePayload has already limited to 0
        // through 65535.
        if (isPresentMessagePayload) {
            data.appendBytesTlv(
                    (short) 1060,
                    getMessagePayload());
        }
        if (isPresentPrivacyIndicator) {
            data.appendUnsignedByteTlv(
                    (short) 513,
                    getPrivacyIndicator());
        }
        if (isPresentCallbackNum) {
            data.appendBytesTlv(
                    (short) 897,
                    getCallbackNum());
        }
        // callback_num_pres_ind and ms_msg_wait_facilities are byte fields, so they use
        // appendByteTlv rather than the unsigned-byte variant used for int fields.
        if (isPresentCallbackNumPresInd) {
            data.appendByteTlv(
                    (short) 770,
                    getCallbackNumPresInd());
        }
        if (isPresentCallbackNumAtag) {
            data.appendBytesTlv(
                    (short) 771,
                    getCallbackNumAtag());
        }
        if (isPresentSourceSubaddress) {
            data.appendBytesTlv(
                    (short) 514,
                    getSourceSubaddress());
        }
        if (isPresentDestSubaddress) {
            data.appendBytesTlv(
                    (short) 515,
                    getDestSubaddress());
        }
        if (isPresentUserResponseCode) {
            data.appendUnsignedByteTlv(
                    (short) 517,
                    getUserResponseCode());
        }
        if (isPresentDisplayTime) {
            data.appendUnsignedByteTlv(
                    (short) 4609,
                    getDisplayTime());
        }
        // smsSignal is a signed short field, so it uses appendShortTlv; decodeParameters reads it
        // back with extractShortTlv.
        if (isPresentSmsSignal) {
            data.appendShortTlv(
                    (short) 4611,
                    getSmsSignal());
        }
        if (isPresentMsValidity) {
            data.appendUnsignedByteTlv(
                    (short) 4612,
                    getMsValidity());
        }
        if (isPresentMsMsgWaitFacilities) {
            data.appendByteTlv(
                    (short) 48,
                    getMsMsgWaitFacilities());
        }
        if (isPresentNumberOfMessages) {
            data.appendUnsignedByteTlv(
                    (short) 772,
                    getNumberOfMessages());
        }
        // No getter is consulted: the entry is written with an empty value, since its presence is
        // all it conveys.
        if (isPresentAlertOnMessageDelivery) {
            data.appendBytesTlv(
                    (short) 4876,
                    new byte[0]);
        }
        if (isPresentLanguageIndicator) {
            data.appendUnsignedByteTlv(
                    (short) 525,
                    getLanguageIndicator());
        }
        if (isPresentItsReplyType) {
            data.appendUnsignedByteTlv(
                    (short) 4992,
                    getItsReplyType());
        }
        if (isPresentItsSessionInfo) {
            data.appendBytesTlv(
                    (short) 4995,
                    getItsSessionInfo());
        }
        if (isPresentUssdServiceOp) {
            data.appendUnsignedByteTlv(
                    (short) 1281,
                    getUssdServiceOp());
        }

        // Returns the same buffer it was given, now holding every mandatory field and the flagged
        // optional entries.
        return data;
    }

    /**
     * Reads mandatory fields in the encoder's order and stores each through its setter. A value
     * that fails a setter check throws SmppProtocolException and ends decoding, leaving the fields
     * already read stored on this object.
     */
    protected void decodeParameters(SmppByteBuffer data)
            throws SmppProtocolException {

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
        // The length byte is read first and then selects how many bytes to extract.
        // setShortMessage then checks that count against the version limit and resets smLength
        // from the array itself. Example: a length byte of 200 on a version-2 connection extracts
        // 200 bytes and then throws, since 200 exceeds 160.
        setSmLength(data.extractUnsignedByte());
        setShortMessage(data.extractBytes(getSmLength()));

        // Everything after the short message is treated as optional entries; the loop ends only
        // when data.length() reaches 0. Each pass reads a tag with extractShort and lets the
        // matching extract method consume the rest of that entry. Every case label is below 32767,
        // so the signed short compares correctly. A tag repeated in one PDU calls its setter
        // again, so the later value replaces the earlier one.
        while (data.length() > 0) {

            short tag = data.extractShort();
            switch (tag) {
                case 516:
                    setUserMessageReference(data.extractUnsignedShortTlv());
                    break;
                case 522:
                    setSourcePort(data.extractUnsignedShortTlv());
                    break;
                case 13:
                    setSourceAddrSubunit(data.extractUnsignedByteTlv());
                    break;
                case 523:
                    setDestinationPort(data.extractUnsignedShortTlv());
                    break;
                case 5:
                    setDestAddrSubunit(data.extractUnsignedByteTlv());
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
                case 1062:
                    setMoreMessagesToSend(data.extractUnsignedByteTlv());
                    break;
                case 25:
                    setPayloadType(data.extractUnsignedByteTlv());
                    break;
                case 1060:
                    // Bounds of 0 and 65535, the same range setMessagePayload enforces.
                    setMessagePayload(data.extractBytesTlv(
                            0x0000, 0x00000000FFFF));
                    break;
                case 513:
                    setPrivacyIndicator(data.extractUnsignedByteTlv());
                    break;
                case 897:
                    // Bounds of 4 and 19, matching the check in setCallbackNum.
                    setCallbackNum(data.extractBytesTlv(4, 19));
                    break;
                case 770:
                    setCallbackNumPresInd(data.extractByteTlv());
                    break;
                case 771:
                    // Bounds 0x02 and 0x41, that is 2 and 65, matching setCallbackNumAtag.
                    setCallbackNumAtag(data.extractBytesTlv(
                            0x02, 0x41));
                    break;
                case 514:
                    // Bounds 0x02 and 0x17, that is 2 and 23, matching setSourceSubaddress; the
                    // destination case below uses the same pair.
                    setSourceSubaddress(data.extractBytesTlv(
                            0x02, 0x17));
                    break;
                case 515:
                    setDestSubaddress(data.extractBytesTlv(
                            0x02, 0x17));
                    break;
                case 517:
                    setUserResponseCode(data.extractUnsignedByteTlv());
                    break;
                case 4609:
                    setDisplayTime(data.extractUnsignedByteTlv());
                    break;
                case 4611:
                    setSmsSignal(data.extractShortTlv());
                    break;
                case 4612:
                    setMsValidity(data.extractUnsignedByteTlv());
                    break;
                case 48:
                    setMsMsgWaitFacilities(data.extractByteTlv());
                    break;
                case 772:
                    setNumberOfMessages(data.extractUnsignedByteTlv());
                    break;
                // The value bytes are extracted and discarded so the buffer moves past this entry;
                // only the flag is recorded.
                case 4876:
                    data.extractBytesTlv();
                    setAlertOnMessageDelivery();
                    break;
                case 525:
                    setLanguageIndicator(data.extractUnsignedByteTlv());
                    break;
                case 4992:
                    setItsReplyType(data.extractUnsignedByteTlv());
                    break;
                case 4995:
                    // Bounds of 2 and 2, matching the length 2 that setItsSessionInfo checks.
                    setItsSessionInfo(data.extractBytesTlv(
                            0x02, 0x02));
                    break;
                case 1281:
                    setUssdServiceOp(data.extractUnsignedByteTlv());
                    break;
                default:
                    // Tags this class does not model are handed to addExtraOptionalParameter with
                    // their raw bytes instead of ending the parse, so later known entries are
                    // still read.
                    addExtraOptionalParameter(tag, data.extractBytesTlv());
            }
        }
    }

    /**
     * Checks the length with validateCStringLength and bounds 1 and 6; on failure it throws with
     * code 21 and leaves the stored value unchanged.
     */
    public final void setServiceType(String serviceType)
            throws SmppProtocolException {
        if (!validateCStringLength(serviceType, 1, 6)) {
            throw new SmppProtocolException(
                    "Invalid Service Type parameter length.",
                    this,
                    21);
        }
        this.serviceType = serviceType;
    }

    /**
     * Lazily stores "" when unset, so after the first call the field is no longer null.
     */
    public final String getServiceType() {
        if (serviceType == null) {
            serviceType = "";
        }
        return serviceType;
    }

    /**
     * These byte setters store any value unchecked; the throws clause is not exercised by their
     * bodies.
     */
    public final void setSourceAddrTon(byte sourceAddrTon)
            throws SmppProtocolException {
        this.sourceAddrTon = sourceAddrTon;
    }

    public final byte getSourceAddrTon() {
        return sourceAddrTon;
    }

    public final void setSourceAddrNpi(byte sourceAddrNpi)
            throws SmppProtocolException {
        this.sourceAddrNpi = sourceAddrNpi;
    }

    public final byte getSourceAddrNpi() {
        return sourceAddrNpi;
    }

    /**
     * Same length check as the service type, with bounds 1 and 21 and code 10 on failure.
     */
    public final void setSourceAddr(String sourceAddr)
            throws SmppProtocolException {
        if (!validateCStringLength(sourceAddr, 1, 21)) {
            throw new SmppProtocolException(
                    "Invalid Source Address parameter length.",
                    this,
                    10);
        }
        this.sourceAddr = sourceAddr;
    }

    public final String getSourceAddr() {
        if (sourceAddr == null) {
            sourceAddr = "";
        }
        return sourceAddr;
    }

    public final void setDestAddrTon(byte destAddrTon)
            throws SmppProtocolException {
        this.destAddrTon = destAddrTon;
    }

    public final byte getDestAddrTon() {
        return destAddrTon;
    }

    public final void setDestAddrNpi(byte destAddrNpi)
            throws SmppProtocolException {
        this.destAddrNpi = destAddrNpi;
    }

    public final byte getDestAddrNpi() {
        return destAddrNpi;
    }

    /**
     * Bounds 1 and 21 as for the source address, with code 11 on failure.
     */
    public final void setDestinationAddr(String destinationAddr)
            throws SmppProtocolException {
        if (!validateCStringLength(destinationAddr, 1, 21)) {
            throw new SmppProtocolException(
                    "Invalid Destination Address parameter length.",
                    this,
                    11);
        }
        this.destinationAddr = destinationAddr;
    }

    public final String getDestinationAddr() {
        if (destinationAddr == null) {
            destinationAddr = "";
        }
        return destinationAddr;
    }

    public final void setEsmClass(byte esmClass)
            throws SmppProtocolException {
        this.esmClass = esmClass;
    }

    public final byte getEsmClass() {
        return esmClass;
    }

    public final void setProtocolId(byte submitSmProtocolId)
            throws SmppProtocolException {
        protocolId = submitSmProtocolId;
    }

    public final byte getProtocolId() {
        return protocolId;
    }

    /**
     * Accepts any int, although encodeParameters writes it as a single unsigned byte.
     */
    public final void setPriorityFlag(int submitSmPriorityFlag)
            throws SmppProtocolException {
        priorityFlag = submitSmPriorityFlag;
    }

    public final int getPriorityFlag() {
        return priorityFlag;
    }

    /**
     * Accepts exactly two lengths as measured by validateCStringLength, 1 or 17; a value failing
     * both, for example one measured as 5, throws with code 97 and keeps the old value.
     */
    public final void setScheduleDeliveryTime(String scheduleDeliveryTime)
            throws SmppProtocolException {
        if (!validateCStringLength(scheduleDeliveryTime, 1, 1)
                && !validateCStringLength(scheduleDeliveryTime, 17, 17)) {
            throw new SmppProtocolException(
                    "Invalid Schedule Delivery Time parameter length.",
                    this,
                    97);
        }
        this.scheduleDeliveryTime = scheduleDeliveryTime;
    }

    /**
     * True only for a non-null, non-empty value; the "" the getter substitutes counts as not set.
     */
    public final boolean isSetScheduleDeliveryTime() {
        return (scheduleDeliveryTime != null && scheduleDeliveryTime.length() != 0);
    }

    public final String getScheduleDeliveryTime() {
        if (scheduleDeliveryTime == null) {
            scheduleDeliveryTime = "";
        }
        return scheduleDeliveryTime;
    }

    /**
     * Same two accepted lengths, 1 or 17, as the schedule delivery time, with code 98 on failure.
     */
    public final void setValidityPeriod(String validityPeriod)
            throws SmppProtocolException {
        if (!validateCStringLength(validityPeriod, 1, 1)
                && !validateCStringLength(validityPeriod, 17, 17)) {
            throw new SmppProtocolException(
                    "Invalid Validity Period parameter length.",
                    this,
                    98);
        }
        this.validityPeriod = validityPeriod;
    }

    /**
     * True only when a non-empty validity period is stored; a null or "" value reports false.
     */
    public final boolean isSetValidityPeriod() {
        return (validityPeriod != null && validityPeriod.length() != 0);
    }

    public final String getValidityPeriod() {
        if (validityPeriod == null) {
            validityPeriod = "";
        }
        return validityPeriod;
    }

    public final void setRegisteredDelivery(byte registeredDelivery)
            throws SmppProtocolException {
        this.registeredDelivery = registeredDelivery;
    }

    public final byte getRegisteredDelivery() {
        return registeredDelivery;
    }

    /**
     * Like priorityFlag, accepts any int and is encoded as one unsigned byte.
     */
    public final void setReplaceIfPresentFlag(int replaceIfPresentFlag)
            throws SmppProtocolException {
        this.replaceIfPresentFlag = replaceIfPresentFlag;
    }

    public final int getReplaceIfPresentFlag() {
        return replaceIfPresentFlag;
    }

    public final void setDataCoding(byte dataCoding)
            throws SmppProtocolException {
        this.dataCoding = dataCoding;
    }

    public final byte getDataCoding() {
        return dataCoding;
    }

    /**
     * Stored unchecked and encoded as one unsigned byte.
     */
    public final void setSmDefaultMessageId(int smDefaultMessageId)
            throws SmppProtocolException {
        this.smDefaultMessageId = smDefaultMessageId;
    }

    public final int getSmDefaultMessageId() {
        return smDefaultMessageId;
    }

    /**
     * Private, so only setShortMessage and decodeParameters can change it; decode sets it from the
     * wire before the message bytes are read.
     */
    private final void setSmLength(int smLength)
            throws SmppProtocolException {
        this.smLength = smLength;
    }

    public final int getSmLength() {
        return smLength;
    }

    /**
     * The limit is chosen from connectionContext.protocolVersion at call time: 2 allows 0 to 160
     * bytes, 3 allows 0 to 254, and any other version throws code 4. Validation runs before
     * assignment, so a rejected array leaves the old message and length in place.
     */
    public final void setShortMessage(byte[] shortMessage)
            throws SmppProtocolException {
        switch (connectionContext.protocolVersion) {
            case 2:
                if (!validateBytesLength(shortMessage, 0, 160)) {
                    throw new SmppProtocolException(
                            "Invalid Short Message field length.",
                            this,
                            1);
                }
                break;
            case 3:
                if (!validateBytesLength(shortMessage, 0, 254)) {
                    throw new SmppProtocolException(
                            "Invalid Short Message field length.",
                            this,
                            1);
                }
                break;
            default:
                throw new SmppProtocolException(
                        "Invalid protocol verision, can not verify "
                        + "short_message value.",
                        this,
                        4);
        }
        // The array and its length are updated together, keeping the length byte written by
        // encodeParameters equal to the number of message bytes that follow it.
        this.shortMessage = shortMessage;
        setSmLength(shortMessage.length);
    }

    /**
     * Lazily stores an empty array, which stays consistent with smLength's default of 0.
     */
    public final byte[] getShortMessage() {
        if (shortMessage == null) {
            shortMessage = new byte[0];
        }
        return shortMessage;
    }

    /**
     * Every optional setter follows this pattern: verifyProtocolVersion runs with 3 and the
     * parameter name before any state changes, so if it throws neither the value nor the presence
     * flag is touched; then the value is stored and its flag raised.
     */
    public final void setUserMessageReference(int userMessageReference)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "user_message_reference");
        this.userMessageReference = userMessageReference;
        this.isPresentUserMessageReference = true;
    }

    public final int getUserMessageReference() {
        return userMessageReference;
    }

    public final boolean isPresentUserMessageReference() {
        return isPresentUserMessageReference;
    }

    /**
     * Encoded as an unsigned-short entry; the value itself is not range-checked here.
     */
    public final void setSourcePort(int sourcePort)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "source_port");
        this.sourcePort = sourcePort;
        this.isPresentSourcePort = true;
    }

    public final int getSourcePort() {
        return sourcePort;
    }

    public final boolean isPresentSourcePort() {
        return isPresentSourcePort;
    }

    /**
     * Encoded as an unsigned-byte entry and stored unchecked after the version check.
     */
    public final void setSourceAddrSubunit(int sourceAddrSubunit)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "source_addr_subunit");
        this.sourceAddrSubunit = sourceAddrSubunit;
        this.isPresentSourceAddrSubunit = true;
    }

    public final int getSourceAddrSubunit() {
        return sourceAddrSubunit;
    }

    public final boolean isPresentSourceAddrSubunit() {
        return isPresentSourceAddrSubunit;
    }

    public final void setDestinationPort(int destinationPort)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "destination_port");
        this.destinationPort = destinationPort;
        this.isPresentDestinationPort = true;
    }

    public final int getDestinationPort() {
        return destinationPort;
    }

    public final boolean isPresentDestinationPort() {
        return isPresentDestinationPort;
    }

    public final void setDestAddrSubunit(int destAddrSubunit)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "dest_addr_subunit");
        this.destAddrSubunit = destAddrSubunit;
        this.isPresentDestAddrSubunit = true;
    }

    public final int getDestAddrSubunit() {
        return destAddrSubunit;
    }

    public final boolean isPresentDestAddrSubunit() {
        return isPresentDestAddrSubunit;
    }

    /**
     * The sar_* setters are independent: nothing here checks that the reference number, total
     * segments and sequence number are set together.
     */
    public final void setSarMsgRefNum(int sarMsgRefNum)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "sar_msg_ref_num");
        this.sarMsgRefNum = sarMsgRefNum;
        this.isPresentSarMsgRefNum = true;
    }

    public final int getSarMsgRefNum() {
        return sarMsgRefNum;
    }

    public final boolean isPresentSarMsgRefNum() {
        return isPresentSarMsgRefNum;
    }

    public final void setSarTotalSegments(int sarTotalSegments)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "sar_total_segments");
        this.sarTotalSegments = sarTotalSegments;
        this.isPresentSarTotalSegments = true;
    }

    public final int getSarTotalSegments() {
        return sarTotalSegments;
    }

    public final boolean isPresentSarTotalSegments() {
        return isPresentSarTotalSegments;
    }

    public final void setSarSegmentSeqnum(int sarSegmentSeqnum)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "sar_segment_seqnum");
        this.sarSegmentSeqnum = sarSegmentSeqnum;
        this.isPresentSarSegmentSeqnum = true;
    }

    public final int getSarSegmentSeqnum() {
        return sarSegmentSeqnum;
    }

    public final boolean isPresentSarSegmentSeqnum() {
        return isPresentSarSegmentSeqnum;
    }

    public final void setMoreMessagesToSend(int moreMessagesToSend)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "more_messages_to_send");
        this.moreMessagesToSend = moreMessagesToSend;
        this.isPresentMoreMessagesToSend = true;
    }

    public final int getMoreMessagesToSend() {
        return moreMessagesToSend;
    }

    public final boolean isPresentMoreMessagesToSend() {
        return isPresentMoreMessagesToSend;
    }

    public final void setPayloadType(int payloadType)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "payload_type");
        this.payloadType = payloadType;
        this.isPresentPayloadType = true;
    }

    public final int getPayloadType() {
        return payloadType;
    }

    public final boolean isPresentPayloadType() {
        return isPresentPayloadType;
    }

    /**
     * After the version check, the length is limited to 0 through 65535, the same range the
     * decoder passes to extractBytesTlv for this tag.
     */
    public final void setMessagePayload(byte[] messagePayload)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "message_payload");
        if (!validateBytesLength(messagePayload, 0, 65535)) {
            throw new SmppProtocolException(
                    "Invalid message_payload field length.",
                    this,
                    1);
        }
        this.messagePayload = messagePayload;
        this.isPresentMessagePayload = true;
    }

    /**
     * Returns the stored array without substituting an empty one, so it is null until the setter
     * succeeds.
     */
    public final byte[] getMessagePayload() {
        return messagePayload;
    }

    /**
     * Reports the presence flag for message_payload, which encodeParameters reads to decide
     * whether to write the entry.
     */
    public final boolean isMessagePayload() {
        return isPresentMessagePayload;
    }

    public final void setPrivacyIndicator(int privacyIndicator)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "privacy_indicator");
        this.privacyIndicator = privacyIndicator;
        this.isPresentPrivacyIndicator = true;
    }

    public final int getPrivacyIndicator() {
        return privacyIndicator;
    }

    public final boolean isPresentPrivacyIndicator() {
        return isPresentPrivacyIndicator;
    }

    /**
     * Length must pass validateBytesLength with bounds 4 and 19; failure throws code 194 and
     * leaves both value and flag unchanged.
     */
    public final void setCallbackNum(byte[] callbackNum)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "callback_num");
        if (!validateBytesLength(callbackNum, 4, 19)) {
            throw new SmppProtocolException(
                    "Invalid callback_num field length.",
                    this,
                    194);
        }
        this.callbackNum = callbackNum;
        this.isPresentCallbackNum = true;
    }

    /**
     * Null until setCallbackNum succeeds; encodeParameters only reads it when the flag is set.
     */
    public final byte[] getCallbackNum() {
        return callbackNum;
    }

    public final boolean isPresentCallbackNum() {
        return isPresentCallbackNum;
    }

    public final void setCallbackNumPresInd(byte callbackNumPresInd)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "callback_num_pres_ind");
        this.callbackNumPresInd = callbackNumPresInd;
        this.isPresentCallbackNumPresInd = true;
    }

    public final byte getCallbackNumPresInd() {
        return callbackNumPresInd;
    }

    public final boolean isPresentCallbackNumPresInd() {
        return isPresentCallbackNumPresInd;
    }

    /**
     * Bounds 2 and 65 with code 194, the same range the decoder uses for this tag.
     */
    public final void setCallbackNumAtag(byte[] callbackNumAtag)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "callback_num_atag");
        if (!validateBytesLength(callbackNumAtag, 2, 65)) {
            throw new SmppProtocolException(
                    "Invalid callback_num_atag field length.",
                    this,
                    194);
        }
        this.callbackNumAtag = callbackNumAtag;
        this.isPresentCallbackNumAtag = true;
    }

    public final byte[] getCallbackNumAtag() {
        return callbackNumAtag;
    }

    public final boolean isPresentCallbackNumAtag() {
        return isPresentCallbackNumAtag;
    }

    /**
     * Bounds 2 and 23 with code 194; setDestSubaddress applies the identical check.
     */
    public final void setSourceSubaddress(byte[] sourceSubaddress)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "source_subaddress");
        if (!validateBytesLength(sourceSubaddress, 2, 23)) {
            throw new SmppProtocolException(
                    "Invalid source_subaddress field length.",
                    this,
                    194);
        }
        this.sourceSubaddress = sourceSubaddress;
        this.isPresentSourceSubaddress = true;
    }

    public final byte[] getSourceSubaddress() {
        return sourceSubaddress;
    }

    public final boolean isPresentSourceSubaddress() {
        return isPresentSourceSubaddress;
    }

    public final void setDestSubaddress(byte[] destSubaddress)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "dest_subaddress");
        if (!validateBytesLength(destSubaddress, 2, 23)) {
            throw new SmppProtocolException(
                    "Invalid dest_subaddress field length.",
                    this,
                    194);
        }
        this.destSubaddress = destSubaddress;
        this.isPresentDestSubaddress = true;
    }

    public final byte[] getDestSubaddress() {
        return destSubaddress;
    }

    public final boolean isPresentDestSubaddress() {
        return isPresentDestSubaddress;
    }

    public final void setUserResponseCode(int userResponseCode)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "user_response_code");
        this.userResponseCode = userResponseCode;
        this.isPresentUserResponseCode = true;
    }

    public final int getUserResponseCode() {
        return userResponseCode;
    }

    public final boolean isPresentUserResponseCode() {
        return isPresentUserResponseCode;
    }

    public final void setDisplayTime(int displayTime)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "display_time");
        this.displayTime = displayTime;
        this.isPresentDisplayTime = true;
    }

    public final int getDisplayTime() {
        return displayTime;
    }

    public final boolean isPresentDisplayTime() {
        return isPresentDisplayTime;
    }

    /**
     * Takes a signed short, unlike the int-valued optional fields, which is why its entry is
     * written and read with the signed short methods.
     */
    public final void setSmsSignal(short smsSignal)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "sms_signal");
        this.smsSignal = smsSignal;
        this.isPresentSmsSignal = true;
    }

    public final short getSmsSignal() {
        return smsSignal;
    }

    public final boolean isPresentSmsSignal() {
        return isPresentSmsSignal;
    }

    public final void setMsValidity(int submitSmMsValidity)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "ms_validity");
        this.msValidity = submitSmMsValidity;
        this.isPresentMsValidity = true;
    }

    public final int getMsValidity() {
        return msValidity;
    }

    public final boolean isPresentMsValidity() {
        return isPresentMsValidity;
    }

    /**
     * Stored as a raw byte after the version check; no bit pattern is validated.
     */
    public final void setMsMsgWaitFacilities(byte msMsgWaitFacilities)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "ms_msg_wait_facilities");
        this.msMsgWaitFacilities = msMsgWaitFacilities;
        this.isPresentMsMsgWaitFacilities = true;
    }

    public final byte getMsMsgWaitFacilities() {
        return msMsgWaitFacilities;
    }

    public final boolean isPresentMsMsgWaitFacilities() {
        return isPresentMsMsgWaitFacilities;
    }

    public final void setNumberOfMessages(int submitSmNumberOfMessages)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "number_of_messages");
        this.numberOfMessages = submitSmNumberOfMessages;
        this.isPresentNumberOfMessages = true;
    }

    public final int getNumberOfMessages() {
        return numberOfMessages;
    }

    public final boolean isPresentNumberOfMessages() {
        return isPresentNumberOfMessages;
    }

    /**
     * Takes no value: after the version check it only raises the flag, and no method here lowers
     * it again.
     */
    public final void setAlertOnMessageDelivery()
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "alert_on_message_delivery");
        this.isPresentAlertOnMessageDelivery = true;
    }

    /**
     * Returns the same flag as isPresentAlertOnMessageDelivery, since the flag is the parameter's
     * only content.
     */
    public final boolean getAlertOnMessageDelivery() {
        return isPresentAlertOnMessageDelivery;
    }

    public final boolean isPresentAlertOnMessageDelivery() {
        return isPresentAlertOnMessageDelivery;
    }

    public final void setLanguageIndicator(int languageIndicator)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "language_indicator");
        this.languageIndicator = languageIndicator;
        this.isPresentLanguageIndicator = true;
    }

    public final int getLanguageIndicator() {
        return languageIndicator;
    }

    /**
     * Reports the presence flag for language_indicator rather than its value.
     */
    public final boolean isLanguageIndicator() {
        return isPresentLanguageIndicator;
    }

    public final void setItsReplyType(int itsReplyType)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "its_reply_type");
        this.itsReplyType = itsReplyType;
        this.isPresentItsReplyType = true;
    }

    public final int getItsReplyType() {
        return itsReplyType;
    }

    public final boolean isPresentItsReplyType() {
        return isPresentItsReplyType;
    }

    /**
     * Checks the length with validateBytesLength and the single bound 2, throwing code 194 on
     * failure; the decoder extracts this tag with bounds 2 and 2.
     */
    public final void setItsSessionInfo(byte[] itsSessionInfo)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "its_session_info");
        if (!validateBytesLength(itsSessionInfo, 2)) {
            throw new SmppProtocolException(
                    "Invalid its_session_info field length.",
                    this,
                    194);
        }
        this.itsSessionInfo = itsSessionInfo;
        this.isPresentItsSessionInfo = true;
    }

    /**
     * Null until setItsSessionInfo succeeds.
     */
    public final byte[] getItsSessionInfo() {
        return itsSessionInfo;
    }

    public final boolean isPresentItsSessionInfo() {
        return isPresentItsSessionInfo;
    }

    /**
     * Last optional setter; its entry is also the last one encodeParameters writes.
     */
    public final void setUssdServiceOp(int ussdServiceOp)
            throws SmppProtocolException {
        verifyProtocolVersion(3,
                "ussd_service_op");
        this.ussdServiceOp = ussdServiceOp;
        this.isPresentUssdServiceOp = true;
    }

    public final int getUssdServiceOp() {
        return ussdServiceOp;
    }

    public final boolean isPresentUssdServiceOp() {
        return isPresentUssdServiceOp;
    }

    /**
     * Builds the matching SmppPduSubmitSmResp with this request's connection context, so the
     * response is checked against the same protocol version.
     */
    protected SmppPduResponse makeResponsePdu() {
        return new SmppPduSubmitSmResp(this.connectionContext);
    }
}
