package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * Header-only reply to replace_sm; its command id is the request's with the high bit set.
 */
public class SmppPduReplaceSmResp extends SmppPduResponse
{

    public SmppPduReplaceSmResp( ConnectionContext connectionContext )
    {
        super( connectionContext, 0x80000007 );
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
