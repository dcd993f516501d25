/*
 * Holds a submit request PDU addressed to one or more destinations and converts it to and from an
 * SmppByteBuffer. encodeParameters and decodeParameters walk the fields in one fixed order, check
 * that the destination count is 1 to 255 and require a messaging mode of zero, turning any failure
 * there into an SmppProtocolException carrying a numeric code. Destinations are kept in a growable
 * array whose used length is numberOfDests, changed only through addDestAddress, resetDestAddress
 * and decoding. setInteropParameters can copy settings from an initiator config and create
 * optional tag-length-value parameters, which encodeParameters appends after the short message
 * only once that method has enabled them.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import java.util.Date;

import network365.agora.connector.smsc.smpp.ConnectionContext;
import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;
import network365.agora.connector.smsc.smpp.SmppV4InitiatorConfig;

public class SmppV4PduSubmitSm extends SmppV4Pdu {
    private SmppV4Integer2Byte          messageClass;
    private SmppV4Integer1Byte          sourceAddrTon;
    private SmppV4Integer1Byte          sourceAddrNpi;
    private SmppV4VariableLengthCString sourceAddr;
    private SmppV4Integer4Byte          numberOfDests;
    /**
     * Only entries 0 to numberOfDests minus 1 are in use; the array is kept longer than the count
     * so the next add has a free slot.
     */
    private SmppV4SmeAddress[]            destAddress;
    private SmppV4Integer1Byte          messagingMode;
    private SmppV4FixedLengthHexString  messageReference;
    private SmppV4Integer1Byte          telematicInternetworking;
    private SmppV4Integer1Byte          priorityLevel;
    private SmppV4AbsoluteTime          scheduleDeliveryTime;
    private SmppV4RelativeTime          validityPeriod;
    private SmppV4Integer1Byte          registeredDeliveryMode;
    private SmppV4Integer1Byte          dataCoding;
    private SmppV4Integer1Byte          smDefaultMessageId;
    private SmppV4Integer2Byte          smLength;
    private SmppV4OctetString           shortMessage;
    /**
     * Starts false and is set only by setInteropParameters when the config enables additional
     * parameters; while false, encoding stops after the short message.
     */
    private boolean                     encodeInteropParameters;

    public SmppV4PduSubmitSm(ConnectionContext connectionContext) {
        super(connectionContext, 0x00010004);
        messageClass = new SmppV4Integer2Byte(0xffff);
        sourceAddrTon = new SmppV4Integer1Byte(0xff);
        sourceAddrNpi = new SmppV4Integer1Byte(0xff);
        sourceAddr = new SmppV4VariableLengthCString(65);
        numberOfDests = new SmppV4Integer4Byte();
        destAddress = new SmppV4SmeAddress[4]; // start with an array of four
        messagingMode = new SmppV4Integer1Byte();
        messageReference = new SmppV4FixedLengthHexString(9);
        telematicInternetworking = new SmppV4Integer1Byte(0xff);
        priorityLevel = new SmppV4Integer1Byte(0xff);
        scheduleDeliveryTime = new SmppV4AbsoluteTime();
        validityPeriod = new SmppV4RelativeTime();
        registeredDeliveryMode = new SmppV4Integer1Byte();
        dataCoding = new SmppV4Integer1Byte();
        smDefaultMessageId = new SmppV4Integer1Byte();
        smLength = new SmppV4Integer2Byte();
        shortMessage = new SmppV4OctetString(4096);
        encodeInteropParameters = false;
    }

    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) throws SmppProtocolException {
        // Wire order here must match decodeParameters field for field.
        encodeReservedField(data);
        encodeMessageClass(messageClass, data);
        encodeSourceAddressTon(sourceAddrTon, data);
        encodeSourceAddressNpi(sourceAddrNpi, data);
        encodeSourceAddress(sourceAddr, data);
        // encode and retrieve the number of destinations in one block
        int dests = 0;
        try {
            // The count has no plain setter; it comes from addDestAddress, resetDestAddress or
            // decoding, so an empty list, or one with 256 or more adds, fails here with code 51
            // before the count is written.
            dests = numberOfDests.getValue();
            if (dests == 0 || dests > 255)
                throw new SMPPEncodingException(new StringBuffer(32)
                        .append("The number of destination addresses [")
                        .append(dests).append("] is out of range").toString()
                );
            numberOfDests.encode(data);
        }
        catch (SMPPEncodingException e) {
            throw new SmppProtocolException("Invalid Number of Destinations field. ", e, this, 51);
        }
        try {
            // After the range check dests is at least 1, so the else branch is taken only when
            // destAddress is null.
            if (this.destAddress != null && dests > 0) {
                for (int i = 0; i < dests; i++) {
                    // Each destination encodes itself in list order; an SMPPEncodingException from
                    // any of them is reported as code 71.
                    this.destAddress[i].encode(data);
                }
            }
            else {
                throw new SmppProtocolException("Invalid Destination Address field. ", this, 51);
            }
        }
        catch (SMPPEncodingException e) {
            throw new SmppProtocolException("Invalid Destination Address field. ", this, 71);
        }

        // enforce the reserved messaging mode value of zero
        try {
            // Zero is the only value accepted; any other value, including one copied in by
            // setInteropParameters, fails with code 163 and nothing is written for the field.
            if (messagingMode.getValue() == 0) {
                messagingMode.encode(data);
            }
            else
                throw new SMPPEncodingException(new StringBuffer(32)
                        .append("Messaging mode value [")
                        .append(messagingMode.getValue())
                        .append("] is reserved")
                        .toString());
        }
        catch (SMPPEncodingException e) {
            throw new SmppProtocolException("Invalid Messaging Mode field. ", e, this, 163);
        }

        encodeMessageReference(messageReference, data);
        encodeTeleInter(telematicInternetworking, data);
        encodePriorityLevel(priorityLevel, data);
        encodeSchedDelTime(scheduleDeliveryTime, data);
        encodeValidityPeriod(validityPeriod, data);
        encodeRegisteredDeliveryMode(registeredDeliveryMode, data);
        encodeDataCodingScheme(dataCoding, data);
        encodeSmDefaultMessageId(smDefaultMessageId, data);
        // smLength precedes the message and also gives encodeShortMessage its byte count, so it
        // must agree with the stored bytes; setShortMessage keeps them in step.
        encodeSmLength(smLength, data);
        encodeShortMessage(smLength.getValue(), shortMessage, data);

        // Without interop enabled the PDU ends with the short message and no tag-length-value
        // parameters follow.
        if(!encodeInteropParameters)
            return data;

        try {
            // Each optional parameter is appended only if setInteropParameters created it, in this
            // fixed order; for example with only the two subaddresses set, the originator one is
            // written before the destination one.
            if (privacyAuthenticationString != null)
                privacyAuthenticationString.encode(data);
            if (pdcMessageClass != null)
                pdcMessageClass.encode(data);
            if (pdcPresentationOptions != null)
                pdcPresentationOptions.encode(data);
            if (pdcAlertingMechanism != null)
                pdcAlertingMechanism.encode(data);
            if (pdcTeleservice != null)
                pdcTeleservice.encode(data);
            if (pdcPredefinedMessage != null)
                pdcPredefinedMessage.encode(data);
            if (subAddressOriginator != null)
                subAddressOriginator.encode(data);
            if (subAddressDestination != null)
                subAddressDestination.encode(data);
            return data;
        }
        catch (SMPPEncodingException e) {
            // An encoding failure in any optional parameter is reported with that exception's
            // message text and code 8.
            throw new SmppProtocolException(
                new StringBuffer(128).append("Encoding exception assembling interop parameters. ")
                    .append(e.getMessage()).toString(),
                8
            );
        }
    }

    protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
        decodeReservedField(data);
        decodeMessageClass(messageClass, data);
        decodeSourceAddressTon(sourceAddrTon, data);
        decodeSourceAddressNpi(sourceAddrNpi, data);
        decodeSourceAddress(sourceAddr, data);
        // decode and retrieve the number of destinations in one block
        int dests;
        try {
            // Unlike the encode side, the count is read from the buffer before the range check, so
            // a decoded 0 or a value over 255 replaces the stored count before the error with code
            // 51 is raised.
            numberOfDests.decode(data);
            dests = numberOfDests.getValue();
            if(dests == 0 || dests > 255)
                    throw new SMPPDecodingException(new StringBuffer(32)
                    .append("The number of destination addresses [")
                    .append(dests).append("] is out of range").toString());
        }
        catch (SMPPDecodingException e) {
            throw new SmppProtocolException("Invalid Number of Destinations field. ", this, 51);
        }
        try {
            // create this object on a per instance basis
            destAddress = new SmppV4SmeAddress[dests + 1];
            for(int i = 0; i < dests; i++) {
                SmppV4SmeAddress dest = new SmppV4SmeAddress();
                // If an address fails to decode, destAddress already points at the new array and
                // holds only the entries decoded before the failure, while numberOfDests keeps the
                // decoded count.
                dest.decode(data);
                destAddress[i] = dest;
            }
        }
        catch (SMPPDecodingException e) {
            throw new SmppProtocolException("Invalid Destination Address field. ", this, 71);
        }
        try {
            messagingMode.decode(data);
            // The mode is decoded into the field before the check, so a rejected value is still
            // visible through getMessagingMode after the code 163 error.
            if (messagingMode.getValue() != 0)
                throw new SMPPDecodingException(new StringBuffer(32)
                        .append("Messaging mode value [")
                        .append(messagingMode.getValue())
                        .append("] is reserved").toString());
        }
        catch (SMPPDecodingException e) {
            throw new SmppProtocolException("Invalid Messaging Mode field. ", e, this, 163);
        }
        decodeMessageReference(messageReference, data);
        decodeTeleInter(telematicInternetworking, data);
        decodePriorityLevel(priorityLevel, data);
        decodeSchedDelTime(scheduleDeliveryTime, data);
        decodeValidityPeriod(validityPeriod, data);
        decodeRegisteredDeliveryMode(registeredDeliveryMode, data);
        decodeDataCodingScheme(dataCoding, data);
        decodeSmDefaultMessageId(smDefaultMessageId, data);
        decodeSmLength(smLength, data);
        decodeShortMessage(smLength.getValue(), shortMessage, data);
    }
 
    public int getMessageClass() {
        return messageClass.getValue();
    }

    public void setMessageClass(int messageClass) {
        this.messageClass.setValue(messageClass);
    }

    public int getSourceAddrTon() {
        return sourceAddrTon.getValue();
    }

    public void setSourceAddrTon(int sourceAddrTon) {
        this.sourceAddrTon.setValue(sourceAddrTon);
    }

    public int getSourceAddrNpi() {
        return sourceAddrNpi.getValue();
    }

    public void setSourceAddrNpi(int sourceAddrNpi) {
        this.sourceAddrNpi.setValue(sourceAddrNpi);
    }

    public String getSourceAddr() {
        return sourceAddr.getValue();
    }

    public void setSourceAddr(String sourceAddr) {
        this.sourceAddr.setValue(sourceAddr);
    }

    public int getNumberOfDests() {
        return numberOfDests.getValue();
    }

    public SmppV4SmeAddress[] getDestAddress() {
        // Returns a new array sized to the count that holds the same address objects, so changing
        // the returned array does not affect this PDU, but changing an address object does.
        SmppV4SmeAddress[] t = new SmppV4SmeAddress[numberOfDests.getValue()];
        System.arraycopy(destAddress, 0, t, 0, t.length);
        return t;
    }

    public void addDestAddress(SmppV4SmeAddress dest) {
        // The current count is the index of the next free slot; storing there and then growing
        // when the array length is reached keeps one free slot for the following call. Starting
        // from a reset, the fourth add fills index 3, sees i equal to 4 and doubles the array to
        // 8.
        int i = numberOfDests.getValue();
        destAddress[i++] = dest;
        if(i == destAddress.length) {
            // need to expand destAddress
            SmppV4SmeAddress[] tmp = new SmppV4SmeAddress[i * 2];
            System.arraycopy(destAddress, 0, tmp,0, i);
            destAddress = tmp;
        }
        // recalculate number of dests
        numberOfDests.setValue(i);
    }

    public void resetDestAddress() {
        // Drops all destinations by replacing the array, so arrays returned earlier by
        // getDestAddress keep their entries.
        destAddress = new SmppV4SmeAddress[4];
        numberOfDests.setValue(0);
    }

    public int getMessagingMode() {
        return messagingMode.getValue();
    }

    public void setMessagingMode(int messagingMode) {
        this.messagingMode.setValue(messagingMode);
    }

    public String getMessageReference() {
        return messageReference.getValue();
    }

    public void setMessageReference(String messageReference) {
        this.messageReference.setValue(messageReference);
    }

    public int getTelematicInternetworking() {
        return telematicInternetworking.getValue();
    }

    public void setTelematicInternetworking(int telematicInternetworking) {
        this.telematicInternetworking.setValue(telematicInternetworking);
    }

    public int getPriorityLevel() {
        return priorityLevel.getValue();
    }

    public void setPriorityLevel(int priorityLevel) {
        this.priorityLevel.setValue(priorityLevel);
    }

    public Date getScheduleDeliveryTime() {
        return scheduleDeliveryTime.getValue();
    }

    public void setScheduleDeliveryTime(Date scheduleDeliveryTime) {
        this.scheduleDeliveryTime.setValue(scheduleDeliveryTime);
    }

    public int getValidityPeriodOffest() {
        return validityPeriod.getOffset();
    }

    public int getValidityPeriodUnits() {
        return validityPeriod.getUnits();
    }

    /**
     * Takes units before offset, the reverse of the parameter order in the replace request's
     * setter.
     */
    public void setValidityPeriod(int units, int offset) {
        validityPeriod.setUnits(units);
        validityPeriod.setOffset(offset);
    }

    public int getRegisteredDeliveryMode() {
        return registeredDeliveryMode.getValue();
    }

    public void setRegisteredDeliveryMode(int registeredDeliveryMode) {
        this.registeredDeliveryMode.setValue(registeredDeliveryMode);
    }

    public int getDataCoding() {
        return dataCoding.getValue();
    }

    public void setDataCoding(int dataCoding) {
        this.dataCoding.setValue(dataCoding);
    }

    public int getSmDefaultMessageId() {
        return smDefaultMessageId.getValue();
    }

    public void setSmDefaultMessageId(int smDefaultMessageId) {
        this.smDefaultMessageId.setValue(smDefaultMessageId);
    }

    public int getSmLength() {
        return smLength.getValue();
    }

    public byte[] getShortMessage() {
        return shortMessage.getValue();
    }

    public void setShortMessage(byte[] shortMessage) {
        // Also sets smLength to the array length, so a 140-byte array gives 140, which the encoder
        // then uses as the byte count.
        this.shortMessage.setValue(shortMessage);
        smLength.setValue(shortMessage.length);
    }

    protected SmppPduResponse makeResponsePdu() {
        // Pairs this request with a new submit response on the same connection context.
        return new SmppPduSubmitSmResp(connectionContext);
    }


    // Optional Interop parameters
    SmppV4TagLengthValue    privacyAuthenticationString = null;
    /**
     * Each stays null until setInteropParameters builds it from a non-empty config value, and only
     * non-null ones are encoded.
     */
    SmppV4TagLengthValue    pdcMessageClass = null;
    SmppV4TagLengthValue    pdcPresentationOptions = null;
    SmppV4TagLengthValue    pdcAlertingMechanism = null;
    SmppV4TagLengthValue    pdcTeleservice = null;
    SmppV4TagLengthValue    pdcPredefinedMessage = null;
    SmppV4TagLengthValue    subAddressOriginator = null;
    SmppV4TagLengthValue    subAddressDestination = null;

    public void setInteropParameters(SmppV4InitiatorConfig config)  {
        // When the config disables additional parameters nothing here changes, including the flag
        // that lets encoding append them.
        if(!config.getAdditionalParametersEnabled())
            return;
            
        encodeInteropParameters = true;
        byte[] ab = null;
        // These four fixed fields are overwritten from the config whenever it is enabled,
        // replacing any values set through the setters; the messaging mode copied here must still
        // be zero or encoding fails.
        smDefaultMessageId.setValue(config.getSubmitSmParameterSmDefaultMessageId());
        messageClass.setValue(config.getSubmitSmParameterMessageClass());
        messagingMode.setValue(config.getSubmitSmParameterMessagingMode());
        telematicInternetworking.setValue(config.getSubmitSmParameterTelematicInterworking());

        // only non-empty values become tag-length-value parameters
        if((ab = config.getSubmitSmParameterPrivacyAuthenticationString()) != null && ab.length > 0)
            privacyAuthenticationString = new SmppV4TagLengthValue(257, ab);
        // The tag numbers are passed as given; an empty or null config value leaves that parameter
        // as it was, so one created by an earlier call is kept.
        if((ab = config.getSubmitSmParameterPDCMessageClass()) != null && ab.length > 0)
            pdcMessageClass = new SmppV4TagLengthValue(4353, ab);
        if((ab = config.getSubmitSmParameterPDCPresentationOptions()) != null && ab.length > 0)
            pdcPresentationOptions = new SmppV4TagLengthValue(4354, ab);
        if((ab = config.getSubmitSmParameterPDCAlertingMechanism()) != null && ab.length > 0)
            pdcAlertingMechanism = new SmppV4TagLengthValue(4355, ab);
        if((ab = config.getSubmitSmParameterPDCTeleservice()) != null && ab.length > 0)
            pdcTeleservice = new SmppV4TagLengthValue(4356, ab);
        if((ab = config.getSubmitSmParameterPDCPredefinedMessage()) != null && ab.length > 0)
            pdcPredefinedMessage = new SmppV4TagLengthValue(4358, ab);
        if((ab = config.getSubmitSmParameterOriginatorSubaddress()) != null && ab.length > 0)
            subAddressOriginator = new SmppV4TagLengthValue(514, ab);
        if((ab = config.getSubmitSmParameterDestinationSubaddress()) != null && ab.length > 0)
            subAddressDestination = new SmppV4TagLengthValue(515, ab);
    }
}
