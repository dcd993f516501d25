/*
 * Response to cancel_sm, with command id 0x80000008 and an empty body: encodeParameters returns
 * the buffer unchanged, and decodeParameters reads nothing.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduCancelSmResp extends SmppPduResponse {

    public SmppPduCancelSmResp(ConnectionContext connectionContext) {
        super(connectionContext, 0x80000008);
    }

    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) {
        return data;
    }

    protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
    }
}
