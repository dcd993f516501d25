/*
 * Unbind request PDU with command id 0x00010006. Its body is only the reserved field, written on
 * encode and consumed on decode, so it carries no parameters.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppV4PduUnbind extends SmppV4Pdu {

    public SmppV4PduUnbind(ConnectionContext conCtx) {
        super(conCtx, 0x00010006 );
    }

    protected SmppByteBuffer encodeParameters(SmppByteBuffer bb) throws SmppProtocolException {
        encodeReservedField(bb);
        return bb;
    }

    protected void decodeParameters(SmppByteBuffer bb) throws SmppProtocolException {
        decodeReservedField(bb);
    }
}
