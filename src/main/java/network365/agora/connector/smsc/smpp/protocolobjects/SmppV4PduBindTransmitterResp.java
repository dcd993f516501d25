/*
 * Response to SmppV4PduBindTransmitter; its command id -2147418110 equals the request id 65538
 * with the top bit of the int set.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppV4PduBindTransmitterResp extends SmppV4PduBindResponse {
    public SmppV4PduBindTransmitterResp(ConnectionContext context) {
        super(context, -2147418110);
    }
}
