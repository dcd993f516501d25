/*
 * Binds as a transceiver by passing command id 0x00000009 to SmppPduBindRequest, which handles
 * every field, and pairs the request with SmppPduBindTransceiverResp.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduBindTransceiver extends SmppPduBindRequest {

    public SmppPduBindTransceiver(ConnectionContext connectionContext) throws SmppProtocolException {
        super(connectionContext, 0x00000009);
    }

    /**
     * All six field arguments pass through the base class setters, so any of them can make
     * construction throw SmppProtocolException.
     */
    public SmppPduBindTransceiver(ConnectionContext connectionContext, String systemId, String password, String systemType, String addressRange, byte addressRangeTon, byte addressRangeNpi)
            throws SmppProtocolException {
        super(connectionContext, 0x00000009, systemId, password, systemType, addressRange, addressRangeTon, addressRangeNpi);
    }

    protected SmppPduResponse makeResponsePdu() {
        return new SmppPduBindTransceiverResp(connectionContext);
    }
}
