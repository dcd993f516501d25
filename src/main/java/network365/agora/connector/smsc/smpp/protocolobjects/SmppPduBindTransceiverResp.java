/*
 * Response to the transceiver bind; only its command id, 0x80000009, sets it apart from the other
 * bind responses.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduBindTransceiverResp extends SmppPduBindResponse {

    public SmppPduBindTransceiverResp(ConnectionContext connectionContext) {
        super(connectionContext, 0x80000009);
    }
}
