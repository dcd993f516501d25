package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * The class models SMPP EnquireLinkResp PDU.
 */
public class SmppV4PduEnquireLinkResp extends SmppV4Pdu
{
    /**
     * Allocates a {@code SmppV4PduEnquireLinkResp}.
     * 
     * @param connectionContext - {@code ConnectionContext} used with this Pdu (not {@code null}).
     */
    public SmppV4PduEnquireLinkResp(ConnectionContext connectionContext)
    {
        // enquire_link_resp command id
        super(connectionContext, 0x8001000A);
    }

    
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //### SMPP Protocol (de)serialization methods
    
    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer encodingBuffer) throws SmppProtocolException
    {
        // Only the reserved field is written, as in the request. The command id 0x8001000A is the
        // request id 0x0001000A with the high bit set.
        encodeReservedField(encodingBuffer);
        return encodingBuffer;
    }
    
    @Override
    protected void decodeParameters(SmppByteBuffer decodingBuffer) throws SmppProtocolException 
    {
        // Reads only the reserved field, matching encodeParameters, so the body holds nothing
        // else.
        decodeReservedField(decodingBuffer);
    }
}
