/*
 * Models an SMPP data_sm_resp PDU, whose body is a mandatory null-terminated message_id followed
 * by optional TLV parameters. Each optional field has an isPresent flag that only its setter turns
 * on, and encodeParameters writes a TLV only when that flag is true, so a field stays absent until
 * it is set. decodeParameters reads the message id, then loops over tags until the buffer is
 * empty. Known tags go through the same validating setters, so decoded and hand-built PDUs obey
 * the same length and version rules, and unknown tags are kept through addExtraOptionalParameter.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduDataSmResp extends SmppPduResponse {

    // //////////////////////////////
    // fields
    // //////////////////////////////
    private String messageId;
    /**
     * Holds 0 until set; read it together with isPresentDeliveryFailureReason, since 0 alone does
     * not show whether the TLV was present.
     */
    private int deliveryFailureReason;
    private boolean isPresentDeliveryFailureReason;
    private byte[] networkErrorCode;
    private boolean isPresentNetworkErrorCode;
    private String additionalStatusInfoText;
    private boolean isPresentAdditionalStatusInfoText;
    private int dpfResult;
    private boolean isPresentDpfResult;

    // //////////////////////////////
    // constructor
    // //////////////////////////////
    public SmppPduDataSmResp(ConnectionContext connectionContext) {
        // command id of data_sm_resp
        super(connectionContext, 0x80000103);
    }

    // //////////////////////////////
    // overridden methods
    // //////////////////////////////
    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) {
        // Uses the getter rather than the field, so a message id that was never set is written as
        // an empty C string instead of failing on null.
        data.appendCString(getMessageId());

        // TLVs are always encoded in the fixed order 1061, 1059, 29, 1056, whatever order the
        // setters were called in.
        if (isPresentDeliveryFailureReason) {
            data.appendUnsignedByteTlv((short) 1061, deliveryFailureReason);
        }

        if (isPresentNetworkErrorCode) {
            data.appendBytesTlv((short) 1059, getNetworkErrorCode());
        }

        if (isPresentAdditionalStatusInfoText) {
            data.appendCStringTlv((short) 29,
                    getAdditionalStatusInfoText());
        }

        if (isPresentDpfResult) {
            data.appendUnsignedByteTlv((short) 1056, getDpfResult());
        }

        return data;
    }

    @Override
    protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
        // The mandatory message id comes before any TLV, so it must be read first; going through
        // the setter also applies the version and length checks.
        setMessageId(data.extractCString());

        // read optional parameters
        while (data.length() > 0) {
            // Each case below must consume the whole parameter that follows its tag, or the next
            // extractShort would read from the middle of a value.
            short tag = data.extractShort();

            switch (tag) {
                case 1061:
                    // Uses the setter rather than the field so the presence flag is set and
                    // re-encoding writes this TLV again.
                    setDeliveryFailureReason(data.extractUnsignedByteTlv());
                    break;

                case 1059:
                    setNetworkErrorCode(data.extractBytesTlv());
                    break;

                case 29:
                    // The bounds 1 to 256 match the check in setAdditionalStatusInfoText.
                    setAdditionalStatusInfoText(data.extractCStringTlv(1, 256));
                    break;

                case 1056:
                    setDpfResult(data.extractUnsignedByteTlv());
                    break;

                default:
                    // An unrecognised tag is stored as raw bytes instead of being rejected, so
                    // decoding carries on past it.
                    addExtraOptionalParameter(tag, data.extractBytesTlv());
                    break;
            }
        }
    }

    // //////////////////////////////
    // accessor methods
    // //////////////////////////////
    final public void setMessageId(String messageId) throws SmppProtocolException {
        // verify protocol version
        verifyProtocolVersion(3, "message_id");

        // verify parameter size
        if (connectionContext.protocolVersion == 3) {
            if (!validateCStringLength(messageId, 1, 65))
                throw new SmppProtocolException("Invalid Message Id field length.", this,
                        12);
        } else {
            // Any protocol version other than 3 is rejected here, even if verifyProtocolVersion
            // accepted it.
            throw new SmppProtocolException("Invalid protocol verision, can not verify message_id value.",
                    this, 4);
        }

        this.messageId = messageId;
    }

    final public String getMessageId() {
        // Replaces null with an empty string and stores it, so this getter never returns null.
        if (messageId == null) messageId = "";
        return messageId;
    }


    final public void setDeliveryFailureReason(int deliveryFailureReason) throws SmppProtocolException {
        // verify protocol version
        verifyProtocolVersion(3, "delivery_failure_reason");

        this.deliveryFailureReason = deliveryFailureReason;
        // The flag is set even when the value is 0, so a zero reason is still encoded.
        this.isPresentDeliveryFailureReason = true;
    }

    final public int getDeliveryFailureReason() {
        return deliveryFailureReason;
    }

    final public boolean isPresentDeliveryFailureReason() {
        return isPresentDeliveryFailureReason;
    }


    // network_error_code
    final public void setNetworkErrorCode(byte[] networkErrorCode) throws SmppProtocolException {
        // verify protocol version
        verifyProtocolVersion(3, "network_error_code");

        // verify parameter size
        if (!validateBytesLength(networkErrorCode, 3, 3)) {
            // Only exactly three bytes pass; for example, a 2-byte or 4-byte array throws and
            // leaves both the field and its flag unchanged.
            throw new SmppProtocolException("Invalid network_error_code field length.", this,
                    194);
        }

        this.networkErrorCode = networkErrorCode;
        this.isPresentNetworkErrorCode = true;
    }

    final public byte[] getNetworkErrorCode() {
        // Returns the stored array itself, or null if nothing was ever set.
        return networkErrorCode;
    }

    final public boolean isPresentNetworkErrorCode() {
        return isPresentNetworkErrorCode;
    }


    final public void setAdditionalStatusInfoText(String additionalStatusInfoText)
            throws SmppProtocolException {
        // verify protocol version
        verifyProtocolVersion(3, "additional_status_info_text");

        // verify parameter size
        if (!validateCStringLength(additionalStatusInfoText, 1, 256)) {
            // Throws before assignment, so a rejected text leaves any earlier value and its flag
            // as they were.
            throw new SmppProtocolException("Invalid Additional Status Info Text field length.", this,
                    194);
        }

        this.additionalStatusInfoText = additionalStatusInfoText;
        this.isPresentAdditionalStatusInfoText = true;
    }

    final public String getAdditionalStatusInfoText() {
        // Null until set; check isPresentAdditionalStatusInfoText before relying on it.
        return additionalStatusInfoText;
    }

    final public boolean isPresentAdditionalStatusInfoText() {
        return isPresentAdditionalStatusInfoText;
    }


    /**
     * @param dpfResult The dpfResult to set.
     */
    final public void setDpfResult(int dpfResult) throws SmppProtocolException {
        // verify protocol version
        verifyProtocolVersion(3, "dpf_result");

        this.dpfResult = dpfResult;
        // As with the other optional fields, presence is tracked apart from the value, so a
        // dpf_result of 0 is still encoded.
        this.isPresentDpfResult = true;
    }

    /**
     * @return Returns the dpfResult.
     */
    final public int getDpfResult() {
        // Returns 0 when dpf_result was never set; use isPresentDpfResult to tell that apart from
        // a real 0.
        return dpfResult;
    }

    final public boolean isPresentDpfResult() {
        return isPresentDpfResult;
    }

}
