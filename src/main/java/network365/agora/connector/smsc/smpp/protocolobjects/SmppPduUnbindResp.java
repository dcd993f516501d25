/*
 * Represents the unbind_resp PDU, whose body is empty, so encoding returns the buffer unchanged
 * and decoding reads nothing.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduUnbindResp extends SmppPduResponse {
    public SmppPduUnbindResp(ConnectionContext connectionContext) {
        // command id of unbind_resp (0x80000006)
        super(connectionContext, -2147483642);
    }

    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) {
        return data;
    }

    protected  void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
    }    
}
