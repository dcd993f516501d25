/*
 * Bind_receiver request PDU: fixes the command id at 0x00010001 and creates a
 * SmppV4PduBindReceiverResp as its matching response.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * Represents the SMPP V4 bind_receiver pdu.
 */

public class SmppV4PduBindReceiver
        extends SmppV4PduBindRequest {

    public SmppV4PduBindReceiver(ConnectionContext connectionContext) {
        super(connectionContext, 0x00010001);
    }

    protected SmppV4PduBindResponse makeResponsePdu() {

        return new SmppV4PduBindReceiverResp(this.connectionContext);

    }

}
