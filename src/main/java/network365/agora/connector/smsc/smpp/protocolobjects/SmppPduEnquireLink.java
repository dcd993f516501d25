/*
 * Request PDU with no body: encoding returns the buffer untouched, decoding reads nothing, and
 * each call to makeResponsePdu builds a new SmppPduEnquireLinkResp for the same connection
 * context.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduEnquireLink extends SmppPduRequest
{

    public SmppPduEnquireLink( ConnectionContext connectionContext )
    {
        super( connectionContext, 0x00000015 );
    }


    protected SmppByteBuffer encodeParameters( SmppByteBuffer data )
    {
        // no parameters for this PDU request
        return data;
    }


    protected void decodeParameters( SmppByteBuffer data ) throws SmppProtocolException
    {
        // no parameters for this PDU request        
    }


    /**
     * The request's sequence number is copied onto this response by getResponseInstance in
     * SmppPduRequest, not here.
     */
    protected SmppPduResponse makeResponsePdu()
    {
        return new SmppPduEnquireLinkResp( connectionContext );
    }
}
