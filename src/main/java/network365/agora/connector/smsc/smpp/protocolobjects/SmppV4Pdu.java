/*
 * Base for SMPP V4 PDUs that gives concrete PDUs paired encode and decode helpers for each body
 * field, so they can write or read their fields in order against a shared SmppByteBuffer. Each
 * helper hands the byte work to the field object and turns any failure into an
 * SmppProtocolException that carries this PDU and a field-specific code. Several fields also have
 * a private check method that enforces the allowed values. The checked encode helpers mostly run
 * the check before writing, and the decode helpers run it after reading, so the value just read is
 * the one validated. The command id given to the constructor is kept so decode can confirm that
 * the inherited id still matches it.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;
import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * <code>SmppV4Pdu</code> is an abstract implementation of SMPP V4
 */

public abstract class SmppV4Pdu
        extends SmppPdu {

    /**
     * Four-byte reserved header value that starts at 0. encodeReservedField writes it as it is,
     * and decodeReservedField replaces it with whatever it reads, which getReservedField then
     * reports.
     */
    private SmppV4Integer4Byte reservedField = new SmppV4Integer4Byte((int) 0);

    /**
     * Copy of the id passed to the constructor, kept apart from the inherited id so decode can
     * detect a mismatch after the superclass has read the buffer.
     */
    private int commandId;


    /**
     * The id goes both to SmppPdu and into commandId; decode later compares the two.
     */
    protected SmppV4Pdu(ConnectionContext connectionContext, int id) {
        super(connectionContext, id);

        this.commandId = id;
    }


    /**
     * Lets the superclass decode the buffer, then returns this same instance only if the inherited
     * id still equals the id fixed at construction; otherwise it throws with code 3. For example,
     * a bind_receiver built with 0x00010001 is rejected if the inherited id holds any other value
     * after the superclass decode.
     */
    public SmppPdu decode(SmppByteBuffer encodedBuffer) throws SmppProtocolException {

        super.decode(encodedBuffer);

        if (this.commandId == this.id) {
            return this;
        } else {
            throw new SmppProtocolException("Invalid command ID.", 3);
        }

    }


    protected void encodeReservedField(SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            this.reservedField.encode(buffer);
        } catch (SMPPEncodingException sMPPEncodingException) {
            // it is the default can't fail
        }

    }


    protected void decodeReservedField(SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            // Overwrites the default 0 with the value read. A decoding failure becomes an
            // SmppProtocolException with code 0xFF that names this PDU.
            this.reservedField.decode(buffer);
        } catch (SMPPDecodingException smppDecodingException) {
            throw new SmppProtocolException("Invalid Message Header reserved field. ", this, 0xFF);
        }

    }


    /**
     * Writes the system id through the field object. An encoding failure is reported with code
     * 0x0F, the same code decodeSystemId uses, and the original exception is not attached.
     */
    protected void encodeSystemId(SmppV4VariableLengthCString fieldValue,
                                  SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.encode(buffer);
        } catch (SMPPEncodingException smppEncodingException) {
            throw new SmppProtocolException("Invalid system id field. ", this, 0x0F);
        }

    }


    protected void decodeSystemId(SmppV4VariableLengthCString fieldValue,
                                  SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
        } catch (SMPPDecodingException smppDecodingException) {
            throw new SmppProtocolException("Invalid system id field. ", this, 0x0F);
        }

    }


    /**
     * Both facilities-mask helpers report failures with code 0xFF, which the reserved field also
     * uses, so only the message text tells the two apart.
     */
    protected void encodeFacilitiesMask(SmppV4BitMask fieldValue,
                                        SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.encode(buffer);
        } catch (SMPPEncodingException smppEncodingException) {
            throw new SmppProtocolException("Invalid facilities mask. ", this, 0xFF);
        }

    }


    protected void decodeFacilitiesMask(SmppV4BitMask fieldValue,
                                        SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
        } catch (SMPPDecodingException smppDecodingException) {
            throw new SmppProtocolException("Invalid facilities mask. ", this, 0xFF);
        }

    }


    /**
     * Validates before writing, so a class that fails checkMessageClass is not passed to encode.
     * Catching Exception also turns a runtime failure, such as one from a null value, into an
     * SmppProtocolException with code 0xA9 and keeps the cause.
     */
    protected void encodeMessageClass(SmppV4Integer2Byte fieldValue,
                                      SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkMessageClass(fieldValue);

            fieldValue.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Message Class field. ", e, this, 0xA9);
        }

    }


    protected void decodeMessageClass(SmppV4Integer2Byte fieldValue,
                                      SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            // The read happens first, so a bad class is rejected only after the field has been
            // decoded from the buffer.
            fieldValue.decode(buffer);
            checkMessageClass(fieldValue);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Message Class field. ", e, this, 0xA9);
        }

    }


    /**
     * Accepts three bands: 0 to 0xFFF, 0x8000 to 0x8FFF, and exactly 0xFFFF. For example, 0x0800
     * and 0x8001 pass, while 0x1000 and 0x9000 fail. Both callers catch the SMPPEncodingException
     * it throws and wrap it, so the exception type carries only the message.
     */
    private void checkMessageClass(SmppV4Integer2Byte messageClassField)
            throws Exception {

        int messageClass = messageClassField.getValue();

        if (!((messageClass >= 0 && messageClass <= 0xFFF) ||
                (messageClass >= 0x8000 && messageClass <= 0x8FFF) || messageClass == 0xFFFF))
            throw new SMPPEncodingException("The message class [" + messageClass + "] is out of range");
    }


    /**
     * Failures in either direction map to code 0xA4 with no cause attached.
     */
    protected void encodeMessageReference(SmppV4FixedLengthHexString fieldValue,
                                          SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.encode(buffer);
        } catch (SMPPEncodingException smppEncodingException) {
            throw new SmppProtocolException("Invalid Message Reference field. ", this, 0xA4);
        }

    }


    protected void decodeMessageReference(SmppV4FixedLengthHexString fieldValue,
                                          SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
        } catch (SMPPDecodingException smppDecodingException) {
            throw new SmppProtocolException("Invalid Message Reference field. ", this, 0xA4);
        }

    }


    /**
     * The TON rule is shared with the destination helpers through checkAddressTon; only the
     * message and code 0x48 are specific to the source address.
     */
    protected void encodeSourceAddressTon(SmppV4Integer1Byte fieldValue,
                                          SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkAddressTon(fieldValue);

            fieldValue.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Source Address Ton field. ", e, this, 0x48);
        }

    }


    protected void decodeSourceAddressTon(SmppV4Integer1Byte fieldValue,
                                          SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            // Decodes before validating, so the TON byte is read before a bad value raises code
            // 0x48.
            fieldValue.decode(buffer);
            checkAddressTon(fieldValue);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Source Address Ton field. ", e, this, 0x48);
        }

    }

    /**
     * Passes 0xFF without further checks and leaves every other value to
     * SmppV4SmeAddress.isValidTon. Because the method is protected, subclasses can call it for
     * other TON fields.
     */
    protected void checkAddressTon(SmppV4Integer1Byte addressTon) throws Exception {
        final int tonValue = addressTon.getValue();
        if (!((tonValue == 0xFF) || (SmppV4SmeAddress.isValidTon(tonValue))))
            throw new Exception("Illegal TON value [" + tonValue + "]");
    }


    /**
     * Unlike the TON helpers, both source NPI helpers drop the caught exception, so the reason for
     * a failure survives only as code 0x49 and the message.
     */
    protected void encodeSourceAddressNpi(SmppV4Integer1Byte fieldValue,
                                          SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkAddressNpi(fieldValue);

            fieldValue.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Source Address Npi field. ", this, 0x49);
        }

    }


    protected void decodeSourceAddressNpi(SmppV4Integer1Byte fieldValue,
                                          SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
            checkAddressNpi(fieldValue);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Source Address Npi field. ", this, 0x49);
        }

    }


    /**
     * Same rule as checkAddressTon, applied to NPI: 0xFF is accepted, and any other value must
     * satisfy SmppV4SmeAddress.isValidNpi.
     */
    protected void checkAddressNpi(SmppV4Integer1Byte addressNpi) throws Exception {
        final int npiValue = addressNpi.getValue();
        if (!((npiValue == 0xFF) || (SmppV4SmeAddress.isValidNpi(npiValue))))
            throw new Exception("Illegal NPI value [" + npiValue + "]");
    }


    /**
     * Encoding failures map to code 0x46; the destination address helpers have the same shape and
     * use code 0x47.
     */
    protected void encodeSourceAddress(SmppV4VariableLengthCString fieldValue,
                                       SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.encode(buffer);
        } catch (SMPPEncodingException smppEncodingException) {
            throw new SmppProtocolException("Invalid Source Address field. ", this, 0x46);
        }

    }


    protected void decodeSourceAddress(SmppV4VariableLengthCString fieldValue,
                                       SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
        } catch (SMPPDecodingException smppDecodingException) {
            throw new SmppProtocolException("Invalid Source Address field. ", this, 0x46);
        }

    }


    /**
     * Uses the same checkAddressTon rule as the source TON, with its own message and code 0x50,
     * and keeps the cause.
     */
    protected void encodeDestAddressTon(SmppV4Integer1Byte fieldValue,
                                        SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkAddressTon(fieldValue);

            fieldValue.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Destination Address Ton field. ", e, this, 0x50);
        }

    }


    protected void decodeDestAddressTon(SmppV4Integer1Byte fieldValue,
                                        SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
            checkAddressTon(fieldValue);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Destination Address Ton field. ", e, this, 0x50);
        }

    }


    /**
     * Keeps the cause, unlike the source NPI helpers, and reports code 0x51.
     */
    protected void encodeDestAddressNpi(SmppV4Integer1Byte fieldValue,
                                        SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkAddressNpi(fieldValue);

            fieldValue.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Destination Address Npi field. ", e, this, 0x51);
        }

    }


    protected void decodeDestAddressNpi(SmppV4Integer1Byte fieldValue,
                                        SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
            checkAddressNpi(fieldValue);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Destination Address Npi field. ", e, this, 0x51);
        }

    }


    protected void encodeDestAddress(SmppV4VariableLengthCString fieldValue,
                                     SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.encode(buffer);
        } catch (SMPPEncodingException smppEncodingException) {
            throw new SmppProtocolException("Invalid Destination Address field. ", this, 0x47);
        }

    }


    protected void decodeDestAddress(SmppV4VariableLengthCString fieldValue,
                                     SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
        } catch (SMPPDecodingException smppDecodingException) {
            throw new SmppProtocolException("Invalid Destination Address field. ", this, 0x47);
        }

    }


    /**
     * No range check is done here; only failures raised by the field object's own encode are
     * reported, with code 0x61.
     */
    protected void encodeSchedDelTime(SmppV4AbsoluteTime fieldValue,
                                      SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.encode(buffer);
        } catch (SMPPEncodingException smppEncodingException) {
            throw new SmppProtocolException("Invalid Schedule Delivery Time field. ", this, 0x61);
        }

    }


    protected void decodeSchedDelTime(SmppV4AbsoluteTime fieldValue,
                                      SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
        } catch (SMPPDecodingException smppDecodingException) {
            throw new SmppProtocolException("Invalid Schedule Delivery Time field. ", this, 0x61);
        }

    }


    /**
     * Like the schedule delivery time, the validity period gets no check of its own; a failure in
     * either direction maps to code 0xA7.
     */
    protected void encodeValidityPeriod(SmppV4RelativeTime fieldValue,
                                        SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.encode(buffer);
        } catch (SMPPEncodingException smppEncodingException) {
            throw new SmppProtocolException("Invalid Validity Period field. ", this, 0xA7);
        }

    }


    protected void decodeValidityPeriod(SmppV4RelativeTime fieldValue,
                                        SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
        } catch (SMPPDecodingException smppDecodingException) {
            throw new SmppProtocolException("Invalid Validity Period field. ", this, 0xA7);
        }

    }


    /**
     * Checked before writing; a value that fails the check or the encode is reported with code
     * 0xA6 and its cause.
     */
    protected void encodeRegisteredDeliveryMode(SmppV4Integer1Byte fieldValue,
                                                SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkRegisteredDeliveryMode(fieldValue);

            fieldValue.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Registered Delivery Mode field. ", e, this, 0xA6);
        }

    }


    protected void decodeRegisteredDeliveryMode(SmppV4Integer1Byte fieldValue,
                                                SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
            checkRegisteredDeliveryMode(fieldValue);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Registered Delivery Mode field. ", e, this, 0xA6);
        }

    }


    /**
     * Values up to 0x02 pass; for example, 3 is rejected as reserved.
     */
    private void checkRegisteredDeliveryMode(SmppV4Integer1Byte registeredDeliveryMode)
            throws Exception {

        final int registeredDelivery = registeredDeliveryMode.getValue();

        if (registeredDelivery > 0x02) {
            throw new Exception(new StringBuffer(32).append(
                    "The registered delivery mode value [").append(
                    registeredDeliveryMode.getValue()).append(
                    "] is reserved").toString());
        }
    }


    /**
     * Failures from the check or the write become code 0xA8, without the cause attached.
     */
    protected void encodeDataCodingScheme(SmppV4Integer1Byte fieldValue,
                                          SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkDataCodingScheme(fieldValue);

            fieldValue.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Data Coding field. ", this, 0xA8);
        }

    }


    protected void decodeDataCodingScheme(SmppV4Integer1Byte fieldValue,
                                          SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
            checkDataCodingScheme(fieldValue);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Data Coding field. ", this, 0xA8);
        }

    }


    /**
     * Accepts 0 to 5, plus 0x08 and 0x0B; any other value above 5, such as 0x06 or 0x09, is
     * rejected as reserved.
     */
    private void checkDataCodingScheme(SmppV4Integer1Byte dataCodingScheme)
            throws Exception {

        final int dcs = dataCodingScheme.getValue();

        if (dcs > 0x05 && dcs != 0x08 && dcs != 0x0B) {
            throw new Exception(new StringBuffer(32).append(
                    "The data coding scheme value [").append(dcs).append(
                    "] is reserved").toString());
        }
    }


    protected void encodeSmDefaultMessageId(SmppV4Integer1Byte smDefaultMessageId,
                                            SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkSmDefaultMessageId(smDefaultMessageId);

            smDefaultMessageId.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid SM Default Message Id field. ", e, this, 0xAB);
        }

    }


    /**
     * Reads first and then validates; a failure is reported with code 0xAB and keeps its cause.
     */
    protected void decodeSmDefaultMessageId(SmppV4Integer1Byte smDefaultMessageId,
                                            SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            smDefaultMessageId.decode(buffer);
            checkSmDefaultMessageId(smDefaultMessageId);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid SM Default Message Id field. ", e, this, 0xAB);
        }

    }


    /**
     * Accepts values up to 0x64 (100) and the single value 0xFF; for example, 0x65 and 0xFE are
     * rejected.
     */
    private void checkSmDefaultMessageId(SmppV4Integer1Byte smDefaultMessageId)
            throws Exception {

        final int messageId = smDefaultMessageId.getValue();

        if (messageId > 0x64 && messageId != 0xFF) {
            throw new Exception(new StringBuffer(32).append(
                    "The sm  default message id value [").append(
                    smDefaultMessageId.getValue()).append("] is reserved").
                    toString());
        }
    }


    /**
     * Writes the length first and validates afterwards, the reverse of the order used by the
     * checked encode helpers above. A failure from either step is reported with code 0x01.
     */
    protected void encodeSmLength(SmppV4Integer2Byte lengthField,
                                  SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            lengthField.encode(buffer);

            checkSmLength(lengthField);
        } catch (Exception smppEncodingException) {
            throw new SmppProtocolException("Invalid Short Message Length field. ", smppEncodingException, this, 0x01);
        }

    }


    protected void decodeSmLength(SmppV4Integer2Byte lengthField,
                                  SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            lengthField.decode(buffer);

            checkSmLength(lengthField);
        } catch (Exception smppDecodingException) {
            throw new SmppProtocolException("Invalid Short Message Length field. ", smppDecodingException, this, 0x01);
        }

    }


    /**
     * Rejects lengths above 0x1000 (4096): exactly 4096 passes, and 4097 fails.
     */
    private void checkSmLength(SmppV4Integer2Byte lengthField)
            throws Exception {

        if (lengthField.getValue() > 0x1000) {
            throw new Exception(new StringBuffer(32).append(
                    "The sm length value [").append(
                    lengthField.getValue()).append("] is too long").toString());
        }
    }


    /**
     * length is the value meant for the length field. The octet array must be exactly that long
     * before anything is written, so a mismatched message is not passed to encode.
     */
    protected void encodeShortMessage(int length, SmppV4OctetString fieldValue,
                                      SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkShortMessage(fieldValue, length);

            fieldValue.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid short message field. ", e, this, 0x01);
        }

    }


    protected void decodeShortMessage(int length, SmppV4OctetString fieldValue,
                                      SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            // Reads exactly length octets, then rechecks the array size. Code 0x01 is shared with
            // the length field, so only the message tells the two failures apart.
            fieldValue.decode(buffer, length);
            checkShortMessage(fieldValue, length);
        } catch (Exception smppDecodingException) {
            throw new SmppProtocolException("Invalid short message field. ", smppDecodingException, this, 0x01);
        }

    }


    /**
     * Compares the octet array size with the declared length; for length 5, a 4-byte value fails.
     * Both the encode and decode helpers call it, despite the encoding exception type.
     */
    private void checkShortMessage(SmppV4OctetString fieldValue, int length)
            throws SMPPEncodingException {

        if (fieldValue.getValue().length != length) {
            throw new SMPPEncodingException(new StringBuffer(32).append(
                    "The message size value doesn't match the message length " +
                    "parameter [").append(length).append("]").toString());
        }
    }


    protected void encodeTeleInter(SmppV4Integer1Byte fieldValue,
                                   SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkTelInt(fieldValue);

            fieldValue.encode(buffer);
        } catch (Exception smppEncodingException) {
            // Folds the cause's toString into the message instead of chaining it. decodeTeleInter
            // uses different wording and drops the cause entirely; both use code 0xAA.
            throw new SmppProtocolException((new StringBuffer(128)).
                    append("Error encoding Telematic Internetworking field. ").
                    append(smppEncodingException.toString()).toString(), this, 0xAA);
        }

    }


    protected void decodeTeleInter(SmppV4Integer1Byte fieldValue,
                                   SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);

            checkTelInt(fieldValue);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Telematic Networking field. ", this, 0xAA);
        }

    }


    /**
     * Accepts 0 to 0x0D and the single values 0x10, 0x11, 0x12, 0x18, 0x1F, 0x20 and 0xFF. For
     * example, 0x0E and 0x13 are rejected as reserved.
     */
    private void checkTelInt(SmppV4Integer1Byte telintField) throws Exception {

        int telint = telintField.getValue();

        if (telint > 0x0D && telint != 0x10 && telint != 0x11 &&
                telint != 0x12 && telint != 0x18 && telint != 0x1F &&
                telint != 0x20 && telint != 0xFF) {
            throw new Exception(new StringBuffer(32).append("The telematic internetworking value" + " [").append(telint).append("] is reserved").toString());
        }
    }


    protected void encodePriorityLevel(SmppV4Integer1Byte fieldValue,
                                       SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            checkPriorityLevel(fieldValue);

            fieldValue.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Priority Level field. ", e, this, 0xA5);
        }

    }


    /**
     * Reads, then validates; a failure is reported with code 0xA5 and keeps its cause.
     */
    protected void decodePriorityLevel(SmppV4Integer1Byte fieldValue,
                                       SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);

            checkPriorityLevel(fieldValue);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Priority Level field. ", e, this, 0xA5);
        }

    }


    /**
     * Accepts 0 to 3 and 0xFF, so 4 through 0xFE are reported as reserved.
     */
    private void checkPriorityLevel(SmppV4Integer1Byte priorityLevelField)
            throws Exception {

        int priorityLevel = priorityLevelField.getValue();

        if (priorityLevel > 0x03 && priorityLevel != 0xFF) {
            throw new Exception(new StringBuffer(32).append("The priority " + "level [").append(priorityLevel).append("] is reserved").toString());
        }
    }


    /**
     * Message state, like the network error code below, is written without a range check; any
     * failure maps to code 0xFF without its cause.
     */
    protected void encodeMessageState(SmppV4Integer4Byte messageStateField,
                                      SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            messageStateField.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Message State field. ", this, 0xFF);
        }

    }


    protected void decodeMessageState(SmppV4Integer4Byte messageStateField,
                                      SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            messageStateField.decode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Message State field. ", this, 0xFF);
        }

    }


    protected void encodeNetworkErrorCode(SmppV4Integer4Byte fieldValue,
                                          SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.encode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Network Error Code field. ", this, 0xFF);
        }

    }


    protected void decodeNetworkErrorCode(SmppV4Integer4Byte fieldValue,
                                          SmppByteBuffer buffer)
            throws SmppProtocolException {

        try {
            fieldValue.decode(buffer);
        } catch (Exception e) {
            throw new SmppProtocolException("Invalid Network Error Code field. ", this, 0xFF);
        }

    }

    /**
     * Returns the reserved value currently held, which is 0 until decodeReservedField has read
     * one. The method is final, so subclasses cannot override it.
     */
    public final int getReservedField() {
        return this.reservedField.getValue();
    }

}
