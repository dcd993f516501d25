package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * The class models SMPP GenericNack PDU.
 */
public class SmppV4PduGenericNack extends SmppV4Pdu
{
    /**
     * Allocates a {@code SmppV4PduGenericNack}.
     * 
     * @param connectionContext - {@code ConnectionContext} used with this Pdu (not {@code null}).
     */
    public SmppV4PduGenericNack(ConnectionContext connectionContext)
    {
        // generic_nack command id
        super(connectionContext, 0x80010000);
    }    
             
        
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //### SMPP Protocol (de)serialization methods
    
    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer encodingBuffer) throws SmppProtocolException
    {
        // Only the reserved field is written. The command id 0x80010000 has the high bit set and
        // zero in its low 16 bits, so it pairs with none of the request ids in this package.
        encodeReservedField(encodingBuffer);
        return encodingBuffer;
    }
    
    @Override
    protected void decodeParameters(SmppByteBuffer decodingBuffer) throws SmppProtocolException 
    {
        // Mirrors encodeParameters: only the reserved field is read.
        decodeReservedField(decodingBuffer);
    }
}
