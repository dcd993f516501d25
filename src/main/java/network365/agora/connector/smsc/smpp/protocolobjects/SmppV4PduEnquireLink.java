package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * The class models SMPP EnquireLink PDU.
 */
public class SmppV4PduEnquireLink extends SmppV4Pdu
{
    /**
     * Allocates a {@code SmppV4PduEnquireLink}.
     * 
     * @param connectionContext - {@code ConnectionContext} used with this Pdu (not {@code null}).
     */
    public SmppV4PduEnquireLink(ConnectionContext connectionContext)
    {
        // enquire_link command id
        super(connectionContext, 0x0001000A);
    }
    
    

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //### SMPP Protocol (de)serialization methods
    
    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer encodingBuffer) throws SmppProtocolException
    {
        // enquire_link has no fields after the reserved field. The command id 0x0001000A alone
        // identifies it to the peer.
        encodeReservedField(encodingBuffer);
        return encodingBuffer;
    }
    
    @Override
    protected void decodeParameters(SmppByteBuffer decodingBuffer) throws SmppProtocolException 
    {
        // Mirrors encodeParameters: only the reserved field is read, so nothing else is set on
        // this object.
        decodeReservedField(decodingBuffer);
    }
}
