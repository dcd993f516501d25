/*
 * Unbind response PDU with command id 0x80010006, the unbind request id with its top bit set. Like
 * the request, its body is only the reserved field.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppV4PduUnbindResp extends SmppV4Pdu {

    public SmppV4PduUnbindResp(ConnectionContext conCtx) {
        super(conCtx, 0x80010006 );
    }

    protected SmppByteBuffer encodeParameters(SmppByteBuffer bb) throws SmppProtocolException {
        encodeReservedField(bb);
        return bb;
    }

    protected void decodeParameters(SmppByteBuffer bb) throws SmppProtocolException {
        decodeReservedField(bb);
    }
}
