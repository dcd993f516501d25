/*
 * Deliver response whose body holds only the reserved field, encoded and decoded symmetrically;
 * its command id -2147418107 is the request id 65541 with the top bit of the int set.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppV4PduDeliverSmResp extends SmppV4Pdu {
    public SmppV4PduDeliverSmResp(ConnectionContext context) {
        super(context, -2147418107);
    }

    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        encodeReservedField(buff);
        return buff;
    }

    @Override
    protected void decodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        decodeReservedField(buff);
    }
}
