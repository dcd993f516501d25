/*
 * Response to a replace request that carries nothing of its own beyond the reserved field, which
 * is written on encode and read on decode.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppV4PduReplaceSmResp extends SmppV4Pdu {
    
	public SmppV4PduReplaceSmResp(ConnectionContext connectionContext) {
	    super(connectionContext, 0x80010007);
	}

	protected SmppByteBuffer encodeParameters(SmppByteBuffer buffer) throws SmppProtocolException {
		encodeReservedField(buffer);
		return buffer;
	}

	protected void decodeParameters(SmppByteBuffer buffer) throws SmppProtocolException {
	    decodeReservedField(buffer);
	}

}
