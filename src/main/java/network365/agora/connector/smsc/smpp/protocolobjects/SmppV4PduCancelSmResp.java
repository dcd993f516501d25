/*
 * Cancel response with no body beyond the reserved field; its command id -2147418104 is the
 * request id 65544 with the top bit of the int set.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppV4PduCancelSmResp extends SmppV4Pdu {
    public SmppV4PduCancelSmResp(ConnectionContext context) {
        super(context, -2147418104);
    }

    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        encodeReservedField(buff);
        return buff;
    }

    @Override
    protected void decodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        decodeReservedField(buff);
    }
}
