/*
 * Represents the unbind request, which has no body: encoding and decoding leave the buffer
 * untouched, and its matching response is built as an unbind_resp on the same connection context.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduUnbind extends SmppPduRequest {
    public SmppPduUnbind(ConnectionContext connectionContext) {
        // command id of unbind
        super(connectionContext, 6);
    }

    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) {
        return data;
    }

    @Override
    protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
    }
    
    @Override
    protected SmppPduResponse makeResponsePdu() {
        return new SmppPduUnbindResp(connectionContext);
    }
    
}
