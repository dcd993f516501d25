package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * The class models SMPP QuerySm PDU.
 */
public class SmppV4PduQuerySm extends SmppV4Pdu
{    
    //
    // The fields corresponding to the PDU body fields 
    //
    private SmppV4FixedLengthHexString  messageReference = new SmppV4FixedLengthHexString(9);

    private SmppV4Integer1Byte           sourceAddrTon = new SmppV4Integer1Byte(255);
    private SmppV4Integer1Byte           sourceAddrNpi = new SmppV4Integer1Byte(255);
    private SmppV4VariableLengthCString  sourceAddr    = new SmppV4VariableLengthCString(65);
    
    private SmppV4Integer1Byte           destAddrTon = new SmppV4Integer1Byte(255);
    private SmppV4Integer1Byte           destAddrNpi = new SmppV4Integer1Byte(255);
    private SmppV4VariableLengthCString  destAddr    = new SmppV4VariableLengthCString(65);
    
    
    /**
     * Allocates a {@code SmppV4PduQuerySm}.
     * 
     * @param connectionContext - {@code ConnectionContext} used with this Pdu (not {@code null}).
     */
    public SmppV4PduQuerySm(ConnectionContext connectionContext)
    {
        // query_sm command id
        super(connectionContext, 0x00010003);
    }
    
   
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //### SMPP Protocol (de)serialization methods
    
    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer encodingBuffer) throws SmppProtocolException 
    {
        // Order differs from delivery_receipt: the message reference comes before the source
        // address here. decodeParameters reads in this same order, so any change must be made on
        // both sides.
        encodeReservedField(encodingBuffer);
        
        encodeMessageReference(messageReference, encodingBuffer);
        
        // Each address is a group of TON, then NPI, then the address string. The group is always
        // written in that order for both the source and the destination.
        encodeSourceAddressTon(sourceAddrTon, encodingBuffer);
        encodeSourceAddressNpi(sourceAddrNpi, encodingBuffer);
        encodeSourceAddress   (sourceAddr,    encodingBuffer);
        
        encodeDestAddressTon(destAddrTon, encodingBuffer);
        encodeDestAddressNpi(destAddrNpi, encodingBuffer);
        encodeDestAddress   (destAddr,    encodingBuffer);
        
        return encodingBuffer;
    }
    
    @Override
    protected void decodeParameters(SmppByteBuffer decodingBuffer) throws SmppProtocolException 
    {
        // Field for field mirror of encodeParameters, starting with the message reference and
        // ending with the destination address.
        decodeReservedField(decodingBuffer);
        
        decodeMessageReference(messageReference, decodingBuffer);
        
        decodeSourceAddressTon(sourceAddrTon, decodingBuffer);
        decodeSourceAddressNpi(sourceAddrNpi, decodingBuffer);
        decodeSourceAddress(sourceAddr, decodingBuffer);
        
        decodeDestAddressTon(destAddrTon, decodingBuffer);
        decodeDestAddressNpi(destAddrNpi, decodingBuffer);
        decodeDestAddress(destAddr, decodingBuffer);
    }
      
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------        
    
    /**
     * Returns the message reference supplied by the original "submit_sm", 
     * "data_sm" or "submit_multi" command during submission.
     * 
     * @return The message reference.
     */
    public String getMessageReference() 
    {
        // Backed by a fixed-length hex string of size 9, unlike the variable-length C string
        // addresses of this PDU.
        return messageReference.getValue();
    }

    /**
     * Sets the message reference supplied by the original "submit_sm", 
     * "data_sm" or "submit_multi" command during submission.
     * 
     * @param messageReference - message reference.
     */
    public void setMessageReference(String messageReference) 
    {
        this.messageReference.setValue(messageReference);
    }    
    
    /**
     * Returns the Type of Number of the SME originating the QuerySM request.
     * 
     * @return The TON value.
     */
    public int getSourceAddrTon() 
    {
        return sourceAddrTon.getValue();
    }

    /**
     * Sets the Type of Number of the SME originating the QuerySM request.
     * 
     * @param sourceAddrTon - TON value.
     */
    public void setSourceAddrTon(int sourceAddrTon) 
    {
        // Stored in a one-byte integer field, so values outside a single octet cannot be carried
        // on the wire.
        this.sourceAddrTon.setValue(sourceAddrTon);
    }

    /**
     * Returns the Numbering Plan Indicator of the SME originating the QuerySM request.
     * 
     * @return The NPI value.
     */
    public int getSourceAddrNpi() 
    {
        return sourceAddrNpi.getValue();
    }

    /**
     * Sets the Numbering Plan Indicator of the SME originating the QuerySM request.
     * 
     * @param sourceAddrNpi - NPI value.
     */
    public void setSourceAddrNpi(int sourceAddrNpi) 
    {
        this.sourceAddrNpi.setValue(sourceAddrNpi);
    }

    /**
     * Returns the address of the SME originating this QuerySM request.
     * 
     * @return The SME address.
     */
    public String getSourceAddr() 
    {
        return sourceAddr.getValue();
    }

    /**
     * Sets the address of the SME originating this QuerySM request.
     * 
     * @param sourceAddr - SME address.
     */
    public void setSourceAddr(String sourceAddr) 
    {
        this.sourceAddr.setValue(sourceAddr);
    }
    
    /**
     * Returns the Type of Number of the destination SME address.
     * 
     * @return The TON value.
     */
    public int getDestAddrTon() 
    {
        return destAddrTon.getValue();
    }

    /**
     * Sets the Type of Number of the destination SME address.
     * 
     * @param destAddrTon - TON value.
     */
    public void setDestAddrTon(int destAddrTon) 
    {
        this.destAddrTon.setValue(destAddrTon);
    }

    /**
     * Returns the Numbering Plan Indicator of the destination SME address.
     * 
     * @return The NPI value.
     */
    public int getDestAddrNpi() 
    {
        return destAddrNpi.getValue();
    }

    /**
     * Sets the Numbering Plan Indicator of the destination SME address.
     * 
     * @param destAddrNpi - NPI value.
     */
    public void setDestAddrNpi(int destAddrNpi) 
    {
        this.destAddrNpi.setValue(destAddrNpi);
    }

    /**
     * Returns the address of the destination SME.
     * 
     * @return The destination SME address.
     */
    public String getDestAddr() 
    {
        return destAddr.getValue();
    }

    /**
     * Sets the address of the destination SME.
     * 
     * @param destAddr - destination SME address.
     */
    public void setDestAddr(String destAddr) 
    {
        this.destAddr.setValue(destAddr);
    }  
}
