/*
 * Models a message delivered to the client: addresses, message reference and class, telematic
 * interworking, priority, submit timestamp, data coding and the message bytes, under command id
 * 65541. encodeParameters and decodeParameters walk the fields in one fixed order. The submit
 * timestamp is the only field converted locally; the rest go through base-class helpers. smLength
 * and shortMessage are linked: the length is written or read first and then decides how many
 * message bytes follow, so setShortMessage keeps the two in step.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import java.util.Date;

import network365.agora.connector.smsc.smpp.ConnectionContext;
import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

public class SmppV4PduDeliverSm extends SmppV4Pdu {
    private SmppV4Integer1Byte sourceAddrTon = new SmppV4Integer1Byte();
    private SmppV4Integer1Byte sourceAddrNpi = new SmppV4Integer1Byte();
    private SmppV4VariableLengthCString sourceAddr = new SmppV4VariableLengthCString(65);
    private SmppV4Integer1Byte destAddrTon = new SmppV4Integer1Byte();
    private SmppV4Integer1Byte destAddrNpi = new SmppV4Integer1Byte();
    private SmppV4VariableLengthCString destinationAddr = new SmppV4VariableLengthCString(65);
    private SmppV4FixedLengthHexString msgReference = new SmppV4FixedLengthHexString(9);
    private SmppV4Integer2Byte messageClass = new SmppV4Integer2Byte();
    private SmppV4Integer1Byte telematicInternetworking = new SmppV4Integer1Byte();
    private SmppV4Integer1Byte priorityLevel = new SmppV4Integer1Byte();
    private SmppV4AbsoluteTime submitTimeStamp = new SmppV4AbsoluteTime();
    private SmppV4Integer1Byte dataCoding = new SmppV4Integer1Byte();
    private SmppV4Integer2Byte smLength = new SmppV4Integer2Byte();
    /**
     * Its byte count on the wire is taken from smLength, not from this object.
     */
    private SmppV4OctetString shortMessage = new SmppV4OctetString(4096);

    public SmppV4PduDeliverSm(ConnectionContext context) {
        super(context, 65541);
    }

    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        encodeReservedField(buff);
        encodeSourceAddressTon(sourceAddrTon, buff);
        encodeSourceAddressNpi(sourceAddrNpi, buff);
        encodeSourceAddress(sourceAddr, buff);
        encodeDestAddressTon(destAddrTon, buff);
        encodeDestAddressNpi(destAddrNpi, buff);
        encodeDestAddress(destinationAddr, buff);
        encodeMessageReference(msgReference, buff);
        encodeMessageClass(messageClass, buff);
        encodeTeleInter(telematicInternetworking, buff);

        encodePriorityLevel(priorityLevel, buff);

        // The timestamp is converted here rather than by a helper, and the original exception is
        // kept as the cause, with code 9.
        try {
            submitTimeStamp.encode(buff);
        } catch (SMPPEncodingException e) {
            throw new SmppProtocolException("Invalid Submit TimeStamp field. ", e, this, 9);
        }

        encodeDataCodingScheme(dataCoding, buff);

        // The length goes out before the message, and encodeShortMessage is given smLength's
        // value, so a length set through setSmLength that does not match the array governs what is
        // written; for example, after setShortMessage on a 12-byte array smLength is 12 and 12
        // bytes follow it.
        encodeSmLength(smLength, buff);

        encodeShortMessage(smLength.getValue(), shortMessage, buff);

        return buff;
    }

    @Override
    protected void decodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        // Same order as encodeParameters; a mismatch would misread every later field.
        decodeReservedField(buff);
        decodeSourceAddressTon(sourceAddrTon, buff);
        decodeSourceAddressNpi(sourceAddrNpi, buff);
        decodeSourceAddress(sourceAddr, buff);
        decodeDestAddressTon(destAddrTon, buff);
        decodeDestAddressNpi(destAddrNpi, buff);
        decodeDestAddress(destinationAddr, buff);
        decodeMessageReference(msgReference, buff);
        decodeMessageClass(messageClass, buff);
        decodeTeleInter(telematicInternetworking, buff);
        decodePriorityLevel(priorityLevel, buff);

        try {
            submitTimeStamp.decode(buff);
        } catch (SMPPDecodingException e) {
            throw new SmppProtocolException("Invalid Submit TimeStamp field. ", e, this, 9);
        }

        decodeDataCodingScheme(dataCoding, buff);
        // The decoded length decides how many bytes decodeShortMessage takes, so it must be read
        // first.
        decodeSmLength(smLength, buff);
        decodeShortMessage(smLength.getValue(), shortMessage, buff);
    }

    public int getSourceAddrTon() {
        return sourceAddrTon.getValue();
    }

    public void setSourceAddrTon(int val) {
        sourceAddrTon.setValue(val);
    }

    public int getSourceAddrNpi() {
        return sourceAddrNpi.getValue();
    }

    public void setSourceAddrNpi(int val) {
        sourceAddrNpi.setValue(val);
    }

    public String getSourceAddr() {
        return sourceAddr.getValue();
    }

    public void setSourceAddr(String val) {
        sourceAddr.setValue(val);
    }

    public int getDestAddrTon() {
        return destAddrTon.getValue();
    }

    public void setDestAddrTon(int val) {
        destAddrTon.setValue(val);
    }

    public int getDestAddrNpi() {
        return destAddrNpi.getValue();
    }

    public void setDestAddrNpi(int val) {
        destAddrNpi.setValue(val);
    }

    public String getDestinationAddr() {
        return destinationAddr.getValue();
    }

    public void setDestinationAddr(String val) {
        destinationAddr.setValue(val);
    }

    public String getMessageReference() {
        return msgReference.getValue();
    }

    public void setMessageReference(String val) {
        msgReference.setValue(val);
    }

    public int getMessageClass() {
        return messageClass.getValue();
    }

    public void setMessageClass(int val) {
        messageClass.setValue(val);
    }

    public int getTelematicInternetworking() {
        return telematicInternetworking.getValue();
    }

    public void setTelematicInternetworking(int val) {
        telematicInternetworking.setValue(val);
    }

    public int getPriorityLevel() {
        return priorityLevel.getValue();
    }

    public void setPriorityLevel(int val) {
        priorityLevel.setValue(val);
    }

    public Date getSubmitTimeStamp() {
        return submitTimeStamp.getValue();
    }

    public void setSubmitTimeStamp(Date val) {
        submitTimeStamp.setValue(val);
    }

    public int getDataCoding() {
        return dataCoding.getValue();
    }

    public void setDataCoding(int val) {
        dataCoding.setValue(val);
    }

    public int getSmLength() {
        return smLength.getValue();
    }

    /**
     * Changes only the length field, leaving it out of step with the stored bytes until
     * setShortMessage is called.
     */
    public void setSmLength(int val) {
        smLength.setValue(val);
    }

    public byte[] getShortMessage() {
        return shortMessage.getValue();
    }

    /**
     * Stores the bytes and then sets smLength to the array length; for example, a 160-byte array
     * gives smLength 160. val must not be null, since val.length is read after the bytes are
     * stored.
     */
    public void setShortMessage(byte[] val) {
        shortMessage.setValue(val);
        smLength.setValue(val.length);
    }
}
