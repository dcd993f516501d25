/*
 * Carries a cancel request that identifies a message by class, reference, and source and
 * destination addresses, and converts it to and from an SmppByteBuffer under command id 65544.
 * encodeParameters and decodeParameters walk the same nine fields in the same order through
 * base-class helpers. Each getter and setter reads or writes one field object directly, with no
 * defaulting.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppV4PduCancelSm extends SmppV4Pdu {
    private SmppV4Integer2Byte messageClass = new SmppV4Integer2Byte(65535);
    private SmppV4FixedLengthHexString msgReference = new SmppV4FixedLengthHexString(9);
    private SmppV4Integer1Byte sourceAddrTon = new SmppV4Integer1Byte(255);
    private SmppV4Integer1Byte sourceAddrNpi = new SmppV4Integer1Byte(255);
    private SmppV4VariableLengthCString sourceAddr = new SmppV4VariableLengthCString(65);
    private SmppV4Integer1Byte destAddrTon = new SmppV4Integer1Byte(255);
    private SmppV4Integer1Byte destAddrNpi = new SmppV4Integer1Byte(255);
    private SmppV4VariableLengthCString destinationAddr = new SmppV4VariableLengthCString(65);

    public SmppV4PduCancelSm(ConnectionContext context) {
        super(context, 65544);
    }

    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        // This sequence is the wire layout: reserved field, message class, reference, source TON,
        // NPI and address, then destination TON, NPI and address. It differs from
        // SmppV4PduDeliverSm, which places the reference after the addresses.
        encodeReservedField(buff);
        encodeMessageClass(messageClass, buff);
        encodeMessageReference(msgReference, buff);
        encodeSourceAddressTon(sourceAddrTon, buff);
        encodeSourceAddressNpi(sourceAddrNpi, buff);
        encodeSourceAddress(sourceAddr, buff);
        encodeDestAddressTon(destAddrTon, buff);
        encodeDestAddressNpi(destAddrNpi, buff);
        encodeDestAddress(destinationAddr, buff);
        return buff;
    }

    @Override
    protected void decodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        // Must mirror encodeParameters field for field; any change to one order needs the same
        // change in the other, or every later field is misread.
        decodeReservedField(buff);
        decodeMessageClass(messageClass, buff);
        decodeMessageReference(msgReference, buff);
        decodeSourceAddressTon(sourceAddrTon, buff);
        decodeSourceAddressNpi(sourceAddrNpi, buff);
        decodeSourceAddress(sourceAddr, buff);
        decodeDestAddressTon(destAddrTon, buff);
        decodeDestAddressNpi(destAddrNpi, buff);
        decodeDestAddress(destinationAddr, buff);
    }

    public int getMessageClass() {
        return messageClass.getValue();
    }

    public void setMessageClass(int val) {
        messageClass.setValue(val);
    }

    /**
     * Unlike the bind getters, the getters here return the field's value as stored, with no
     * empty-string substitution.
     */
    public String getMessageReference() {
        return msgReference.getValue();
    }

    public void setMessageReference(String val) {
        msgReference.setValue(val);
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
}
