/*
 * Binds as a receiver by passing command id 0x00000001 to SmppPduBindRequest, which does all the
 * field handling, and pairs the request with SmppPduBindReceiverResp.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduBindReceiver extends SmppPduBindRequest {

    public SmppPduBindReceiver(ConnectionContext connectionContext) throws SmppProtocolException {
        super(connectionContext, 0x00000001);
    }

    public SmppPduBindReceiver(ConnectionContext connectionContext, String systemId, String password, String systemType, String addressRange, byte addressRangeTon, byte addressRangeNpi)
            throws SmppProtocolException {
        super(connectionContext, 0x00000001, systemId, password, systemType, addressRange, addressRangeTon, addressRangeNpi);
    }

    /**
     * Builds the matching response on the same connection context.
     */
    protected SmppPduResponse makeResponsePdu() {
        return new SmppPduBindReceiverResp(connectionContext);
    }
}
