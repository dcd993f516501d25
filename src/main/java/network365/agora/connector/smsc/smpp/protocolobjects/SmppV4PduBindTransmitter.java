/*
 * Bind request for a transmitter session, sent with command id 65538 and paired with its own
 * response type.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppV4PduBindTransmitter extends SmppV4PduBindRequest {
    public SmppV4PduBindTransmitter(ConnectionContext context) {
        super(context, 65538);
    }

    /**
     * The response shares this PDU's connection context.
     */
    protected SmppV4PduBindResponse makeResponsePdu() {
        return new SmppV4PduBindTransmitterResp(connectionContext);
    }
}
