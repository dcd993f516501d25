/*
 * Response to the receiver bind; only its command id, 0x80000001, sets it apart from the other
 * bind responses.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduBindReceiverResp extends SmppPduBindResponse {

    public SmppPduBindReceiverResp(ConnectionContext connectionContext) {
        super(connectionContext, 0x80000001);
    }
}
