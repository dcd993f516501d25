/*
 * Holds the fields of a replace request PDU and converts them to and from an SmppByteBuffer. Each
 * field lives in a small typed wrapper built in the constructor, and the accessors read or write
 * the wrapper's value rather than replacing the wrapper. encodeParameters and decodeParameters
 * walk the same fields in the same order, so the two must be changed together to keep the wire
 * layout matching. The message length is kept separately from the message bytes and goes out
 * before them, and setShortMessage keeps the two in step.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import java.util.Date;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppV4PduReplaceSm extends SmppV4Pdu {
	private SmppV4FixedLengthHexString	msgReference;
	private SmppV4Integer1Byte			sourceAddrTon;
	private SmppV4Integer1Byte			sourceAddrNpi;
	private SmppV4VariableLengthCString	sourceAddr;

	private SmppV4Integer1Byte			destAddrTon;
	private SmppV4Integer1Byte			destAddrNpi;
	private SmppV4VariableLengthCString	destinationAddr;
	private SmppV4AbsoluteTime			scheduleDeliveryTime;
	private SmppV4RelativeTime			validityPeriod;
	private SmppV4Integer1Byte			registeredDeliveryMode;
	private SmppV4Integer1Byte			dataCoding;
	private SmppV4Integer1Byte			smDefaultMsgId;
	private SmppV4Integer2Byte			smLength;
	private SmppV4OctetString			shortMessage;

	public SmppV4PduReplaceSm(ConnectionContext connectionContext) {
		// Passes the command value for this PDU type to the base class; the matching response
		// class passes the same value with the top bit set.
		super(connectionContext, 0x00010007);
		msgReference = new SmppV4FixedLengthHexString(9);
		sourceAddrTon = new SmppV4Integer1Byte(0xff);
		sourceAddrNpi = new SmppV4Integer1Byte(0xff);
		sourceAddr = new SmppV4VariableLengthCString(65);
		destAddrTon = new SmppV4Integer1Byte(0xff);
		destAddrNpi = new SmppV4Integer1Byte(0xff);
		destinationAddr = new SmppV4VariableLengthCString(65);
		scheduleDeliveryTime = new SmppV4AbsoluteTime();
		validityPeriod = new SmppV4RelativeTime();
		registeredDeliveryMode = new SmppV4Integer1Byte();
		dataCoding = new SmppV4Integer1Byte();
		smDefaultMsgId = new SmppV4Integer1Byte();
		smLength = new SmppV4Integer2Byte();
		shortMessage = new SmppV4OctetString(4096);
	}

	protected SmppByteBuffer encodeParameters(SmppByteBuffer data) throws SmppProtocolException {
		// Fields go out strictly in this sequence after the reserved field, and decodeParameters
		// reads them back in the same sequence, so reordering one side breaks the other.
		encodeReservedField(data);
		encodeMessageReference(msgReference, data);
		encodeSourceAddressTon(sourceAddrTon, data);
		encodeSourceAddressNpi(sourceAddrNpi, data);
		encodeSourceAddress(sourceAddr, data);
		encodeDestAddressTon(destAddrTon, data);
		encodeDestAddressNpi(destAddrNpi, data);
		encodeDestAddress(destinationAddr, data);
		encodeSchedDelTime(scheduleDeliveryTime, data);
		encodeValidityPeriod(validityPeriod, data);
		encodeRegisteredDeliveryMode(registeredDeliveryMode, data);
		encodeDataCodingScheme(dataCoding, data);
		encodeSmDefaultMessageId(smDefaultMsgId, data);
		// smLength is written before the message, and its value is also handed to
		// encodeShortMessage as the byte count, so it must match the bytes held in shortMessage.
		encodeSmLength(smLength, data);
		encodeShortMessage(smLength.getValue(), shortMessage, data);
		return data;
	}

	protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
		decodeReservedField(data);
		decodeMessageReference(msgReference, data);
		decodeSourceAddressTon(sourceAddrTon, data);
		decodeSourceAddressNpi(sourceAddrNpi, data);
		decodeSourceAddress(sourceAddr, data);
		decodeDestAddressTon(destAddrTon, data);
		decodeDestAddressNpi(destAddrNpi, data);
		decodeDestAddress(destinationAddr, data);
		decodeSchedDelTime(scheduleDeliveryTime, data);
		decodeValidityPeriod(validityPeriod, data);
		decodeRegisteredDeliveryMode(registeredDeliveryMode, data);
		decodeDataCodingScheme(dataCoding, data);
		decodeSmDefaultMessageId(smDefaultMsgId, data);
		// The length just decoded decides how many bytes decodeShortMessage takes for the message,
		// so it has to be read first.
		decodeSmLength(smLength, data);
		decodeShortMessage(smLength.getValue(), shortMessage, data);
	}

	public String getMessageReference() {
	    return msgReference.getValue();
	}

	public void setMessageReference(String messageReference) {
	    msgReference.setValue(messageReference);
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

	public int getDestAddrTon() {
	    return destAddrTon.getValue();
	}

	public void setDestAddrTon(int destAddrTon) {
	    this.destAddrTon.setValue(destAddrTon);
	}

	public int getDestAddrNpi() {
	    return destAddrNpi.getValue();
	}

	public void setDestAddrNpi(int destAddrNpi) {
	    this.destAddrNpi.setValue(destAddrNpi);
	}

	public String getDestinationAddr() {
	    return destinationAddr.getValue();
	}

	public void setDestinationAddr(String destinationAddr) {
	    this.destinationAddr.setValue(destinationAddr);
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
	 * Takes offset before units and stores both on the one validity period wrapper.
	 */
	public void setValidityPeriod(short offset, short units) {
	    validityPeriod.setOffset(offset);
	    validityPeriod.setUnits(units);
	}

	public byte getRegisteredDeliveryMode() {
	    // The stored value is narrowed to a byte, so values above 127 come back negative; for
	    // example 0xff returns -1.
	    return (byte)registeredDeliveryMode.getValue();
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

	public int getSmDefaultMsgId() {
	    return smDefaultMsgId.getValue();
	}

	public void setSmDefaultMsgId(int smDefaultMessageId) {
	    this.smDefaultMsgId.setValue(smDefaultMessageId);
	}

	/**
	 * Reports the length last set by setShortMessage or read by decodeParameters, not a fresh
	 * count of the stored bytes.
	 */
	public int getSmLength() {
	    return smLength.getValue();
	}

	public byte[] getShortMessage() {
	    return shortMessage.getValue();
	}

	public void setShortMessage(byte[] shortMessage) {
	    // Setting the message also sets smLength to the array's length, so a 160-byte array gives
	    // smLength 160 and the encoder is handed 160 as the byte count.
	    this.shortMessage.setValue(shortMessage);
	    smLength.setValue(shortMessage.length);
	}

}
