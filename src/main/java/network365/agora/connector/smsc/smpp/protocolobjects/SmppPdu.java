/*
 * Shared framing for SMPP PDUs: a 16-byte header of length, id, status and sequence number,
 * written and read as four ints around a body that subclasses encode and decode. encode builds the
 * body in its own buffer first so the header's length can include it. decode reads the header and
 * then the parameters from the same buffer, in that order. The connection context supplies the
 * protocol version checked by verifyProtocolVersion.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import java.util.HashMap;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public abstract class SmppPdu extends SmppObject{	
	
	private HashMap extraOptionalFields;

	protected int length;
	protected int id;
	protected int status;
	protected int sequenceNumber;	

	protected ConnectionContext connectionContext;
	
	protected SmppPdu(ConnectionContext connectionContext, int commandId) {
    this.connectionContext = connectionContext;
    this.id = commandId;
  }

	/**
	 * For example, a 5-byte body gives length 21, which is stored in the field before the header
	 * and then the body are appended to data.
	 */
	public SmppByteBuffer encode(SmppByteBuffer data) throws SmppProtocolException
	{
		SmppByteBuffer body = encodeParameters(new SmppByteBuffer());
		// body plus the 16-byte header
		length = body.length() + 16;
		encodeHeader(data);
		data.appendByteBuffer(body);
		return data;
	}

	/**
	 * Overwrites length, id, status and sequence number with the incoming values before the
	 * subclass reads the body.
	 */
	public SmppPdu decode(SmppByteBuffer data) throws SmppProtocolException
	{
		decodeHeader(data);
		decodeParameters(data);
		return this;
	}

	private SmppByteBuffer encodeHeader(SmppByteBuffer data)
	{
		data.appendInt(length);
		data.appendInt(id);
		data.appendInt(status);
		data.appendInt(sequenceNumber);
		return data;
	}


	private void decodeHeader(SmppByteBuffer data) throws SmppProtocolException	{
	    length         = data.extractInt();
	    id             = data.extractInt();
	    status         = data.extractInt();
	    sequenceNumber = data.extractInt();
	}


	protected abstract SmppByteBuffer encodeParameters(SmppByteBuffer data) throws SmppProtocolException;

	protected abstract void decodeParameters(SmppByteBuffer data) throws SmppProtocolException;

	/**
	 * The map is created on first use and keyed by tag, so a repeated tag replaces the earlier
	 * data.
	 */
	protected void addExtraOptionalParameter(short tag, byte[] data)
	{
		if (extraOptionalFields == null) extraOptionalFields = new HashMap();
    	extraOptionalFields.put(new Short(tag), data);
	}

	public final int getLength() {return length;}

	public final int getId() {return id;}

	public final void setStatus(int sc) {status = sc;}
	public final int getStatus() {return status;}

	public final void setSequenceNumber(int sequenceNumber) {this.sequenceNumber = sequenceNumber;}
	public final int getSequenceNumber() {return sequenceNumber;}

	/**
	 * Throws with this PDU and command status 4 when the context's protocolVersion is below
	 * versionMinimum.
	 */
	protected final void verifyProtocolVersion(int versionMinimum, String fieldName) throws SmppProtocolException {
		if (connectionContext.protocolVersion < versionMinimum)
			throw new SmppProtocolException(new StringBuffer(128)
				.append("Incompatible version of the protocol. Field: ").append(fieldName)
				.append(", Protocol version: ").append(connectionContext.protocolVersion)
				.append(".").toString(), this, 4);
	}
}
