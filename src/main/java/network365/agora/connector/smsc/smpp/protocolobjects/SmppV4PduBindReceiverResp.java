/*
 * Bind_receiver response PDU with command id 0x80010001; everything else is inherited from
 * SmppV4PduBindResponse.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * Represents the SMPP V4 bind_receiver_resp pdu.
 */

public class SmppV4PduBindReceiverResp
        extends SmppV4PduBindResponse {

    public SmppV4PduBindReceiverResp(ConnectionContext connectionContext) {
        super(connectionContext, 0x80010001);
    }

}
