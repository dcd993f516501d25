package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * The class models SMPP DeliveryReceiptResp PDU.
 */
public class SmppV4PduDeliveryReceiptResp extends SmppV4Pdu
{
    /**
     * Allocates a {@code SmppV4PduDeliveryReceiptResp}.
     * 
     * @param connectionContext - {@code ConnectionContext} used with this Pdu (not {@code null}).
     */
    public SmppV4PduDeliveryReceiptResp(ConnectionContext connectionContext)
    {
        // delivery_receipt_resp command id
        super(connectionContext, 0x80010009);
    }
    
    
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //### SMPP Protocol (de)serialization methods
    
    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer encodingBuffer) throws SmppProtocolException
    {
        // delivery_receipt_resp carries only the reserved field. Its command id 0x80010009 is the
        // request id 0x00010009 with the high bit set.
        encodeReservedField(encodingBuffer);
        return encodingBuffer;
    }
    
    @Override
    protected void decodeParameters(SmppByteBuffer decodingBuffer) throws SmppProtocolException 
    {
        // Must read exactly what encodeParameters writes, which here is only the reserved field.
        decodeReservedField(decodingBuffer);
    }
}
