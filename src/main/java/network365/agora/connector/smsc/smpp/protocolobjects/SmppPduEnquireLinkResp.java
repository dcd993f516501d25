package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * Header-only reply to enquire_link; its command id is the request's 0x00000015 with the high bit
 * set.
 */
public class SmppPduEnquireLinkResp extends SmppPduResponse
{

    public SmppPduEnquireLinkResp( ConnectionContext connectionContext )
    {
        super( connectionContext, 0x80000015 );
    }


    protected SmppByteBuffer encodeParameters( SmppByteBuffer data )
    {
        // no parameters for this PDU response
        return data;
    }


    protected void decodeParameters( SmppByteBuffer data ) throws SmppProtocolException
    {
        // no parameters for this PDU response
    }

}
