/*
 * Response to the transmitter bind; only its command id, 0x80000002, sets it apart from the other
 * bind responses.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduBindTransmitterResp extends SmppPduBindResponse {

    public SmppPduBindTransmitterResp(ConnectionContext connectionContext) {
        super(connectionContext, 0x80000002);
    }
}
