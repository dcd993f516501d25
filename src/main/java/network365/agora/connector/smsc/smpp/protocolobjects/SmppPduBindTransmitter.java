/*
 * Binds as a transmitter with command id 0x00000002 and pairs the request with
 * SmppPduBindTransmitterResp. All field handling lives in SmppPduBindRequest.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduBindTransmitter extends SmppPduBindRequest {

    public SmppPduBindTransmitter(ConnectionContext connectionContext) throws SmppProtocolException {
        super(connectionContext, 0x00000002);
    }

    /**
     * This constructor takes no address range arguments; it passes "" and a TON and NPI of 0 to
     * the base constructor.
     */
    public SmppPduBindTransmitter(ConnectionContext connectionContext, String systemId, String password, String systemType) throws SmppProtocolException {
        super(connectionContext, 0x00000002, systemId, password, systemType, "", (byte) 0, (byte) 0);
    }

    protected SmppPduResponse makeResponsePdu() {
        return new SmppPduBindTransmitterResp(connectionContext);
    }
}
