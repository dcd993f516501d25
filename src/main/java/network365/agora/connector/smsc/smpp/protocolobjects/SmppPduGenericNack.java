package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * Header-only response PDU; nothing is read or written after the four header fields.
 */
public class SmppPduGenericNack extends SmppPduResponse
{

    public SmppPduGenericNack( ConnectionContext connectionContext )
    {
        super( connectionContext, 0x80000000 );
    }


    protected SmppByteBuffer encodeParameters( SmppByteBuffer data )
    {
        // no parameters to encode for this PDU
        return data;
    }


    protected void decodeParameters( SmppByteBuffer data ) throws SmppProtocolException
    {
        // no parameters to decode for this PDU
    }
}
