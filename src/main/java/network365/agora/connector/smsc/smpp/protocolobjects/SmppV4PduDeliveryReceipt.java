package network365.agora.connector.smsc.smpp.protocolobjects;

import java.util.Date;

import network365.agora.connector.smsc.smpp.ConnectionContext;
import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * The class models SMPP DeliveryReceipt PDU.
 */
public class SmppV4PduDeliveryReceipt extends SmppV4Pdu
{
    //
    // The fields corresponding to the PDU body fields 
    //
    private SmppV4Integer1Byte          sourceAddrTon = new SmppV4Integer1Byte();
    /**
     * Fields are encoded without tags, so the wire layout is set only by the order of the calls in
     * encodeParameters and decodeParameters, not by the order of these declarations.
     */
    private SmppV4Integer1Byte          sourceAddrNpi = new SmppV4Integer1Byte();
    private SmppV4VariableLengthCString sourceAddr    = new SmppV4VariableLengthCString(65);
    
    private SmppV4Integer1Byte          destAddrTon        = new SmppV4Integer1Byte();
    private SmppV4Integer1Byte          destAddrNpi        = new SmppV4Integer1Byte();
    private SmppV4VariableLengthCString destinationAddr    = new SmppV4VariableLengthCString(65);
        
    private SmppV4FixedLengthHexString msgReference = new SmppV4FixedLengthHexString(9);

    private SmppV4Integer4Byte           numMsgsSubmitted   = new SmppV4Integer4Byte();
    private SmppV4Integer4Byte           numMsgsDelivered   = new SmppV4Integer4Byte();    
    private SmppV4AbsoluteTime           submitDate         = new SmppV4AbsoluteTime();
    private SmppV4AbsoluteTime           doneDate           = new SmppV4AbsoluteTime();
    /**
     * messageState and networkErrorCode are four-byte integers here, while query_sm_resp carries
     * its message state in a single byte.
     */
    private SmppV4Integer4Byte           messageState       = new SmppV4Integer4Byte();
    private SmppV4Integer4Byte           networkErrorCode   = new SmppV4Integer4Byte();    
    private SmppV4Integer1Byte           dataCoding         = new SmppV4Integer1Byte();
    /**
     * smLength is held apart from shortMessage and is never derived from it. The encoder passes
     * smLength's value as the message length, so the two must be kept equal by the caller.
     */
    private SmppV4Integer2Byte           smLength           = new SmppV4Integer2Byte();
    private SmppV4OctetString            shortMessage       = new SmppV4OctetString(4096);      
   
    
    /**
     * Allocates a {@code SmppV4PduDeliveryReceipt}.
     * 
     * @param connectionContext - {@code ConnectionContext} used with this Pdu (not {@code null}).
     */
    public SmppV4PduDeliveryReceipt(ConnectionContext connectionContext)
    {
        // delivery_receipt command id
        super(connectionContext, 0x00010009);
    }
    
    
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //### SMPP Protocol (de)serialization methods
    
    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer encodingBuffer) throws SmppProtocolException
    {
        // The body is positional. The reserved field comes first, then each field in this fixed
        // order, and decodeParameters must read them in exactly the same order. Moving or adding a
        // call on one side without the other makes every later field be read from the wrong
        // offset.
        encodeReservedField(encodingBuffer);
        
        encodeSourceAddressTon          (sourceAddrTon,         encodingBuffer);
        encodeSourceAddressNpi          (sourceAddrNpi,         encodingBuffer);
        encodeSourceAddress             (sourceAddr,            encodingBuffer);
        
        encodeDestAddressTon            (destAddrTon,           encodingBuffer);
        encodeDestAddressNpi            (destAddrNpi,           encodingBuffer);
        encodeDestAddress               (destinationAddr,       encodingBuffer);
                
        encodeMessageReference          (msgReference,          encodingBuffer);
        
        // These count and date fields are encoded directly instead of through a SmppV4Pdu helper.
        // Their SMPPEncodingException is wrapped here, with the field named in the message and the
        // original exception passed as the cause.
        try {
            numMsgsSubmitted.encode(encodingBuffer);
        } catch (SMPPEncodingException exc) {
            throw new SmppProtocolException("Invalid Number of Messages Submitted field. ", exc, this, 9);
        }
        
        try {
            numMsgsDelivered.encode(encodingBuffer);
        } catch (SMPPEncodingException exc) {
            throw new SmppProtocolException("Invalid Number of Messages Delivered field. ", exc, this, 9);
        }
        
        try {
            submitDate.encode (encodingBuffer);
        } catch (SMPPEncodingException exc) {
            throw new SmppProtocolException("Invalid Submit date field. ", exc, this, 9);
        }
        
        try {
            doneDate.encode (encodingBuffer);
        } catch (SMPPEncodingException exc) {
            throw new SmppProtocolException("Invalid Done date field. ", exc, this, 9);
        }
        
        encodeMessageState              (messageState,            encodingBuffer);
        encodeNetworkErrorCode          (networkErrorCode,        encodingBuffer);
        encodeDataCodingScheme          (dataCoding,              encodingBuffer);
        
        // smLength must be written before the message body. The value passed on is the stored
        // smLength, not the array length. A message of 20 bytes with smLength left at 0 is
        // therefore encoded with a length of 0.
        encodeSmLength    (smLength,        encodingBuffer);
        encodeShortMessage(smLength.getValue(), shortMessage, encodingBuffer);               
        
        return encodingBuffer;
    }
    
    /**
     * Reads the body in the same order encodeParameters writes it. Source address, destination
     * address and message reference come before the counts and dates.
     */
    @Override
    protected void decodeParameters(SmppByteBuffer decodingBuffer) throws SmppProtocolException 
    {
        decodeReservedField(decodingBuffer);
        
        decodeSourceAddressTon          (sourceAddrTon,        decodingBuffer);
        decodeSourceAddressNpi          (sourceAddrNpi,        decodingBuffer);
        decodeSourceAddress             (sourceAddr,           decodingBuffer);
        
        decodeDestAddressTon            (destAddrTon,           decodingBuffer);
        decodeDestAddressNpi            (destAddrNpi,           decodingBuffer);
        decodeDestAddress               (destinationAddr,       decodingBuffer);        
        
        decodeMessageReference          (msgReference,          decodingBuffer);
                
        // Decode failures of the two counts and two dates become SmppProtocolException with the
        // cause attached, matching the encode side, so callers see one exception type.
        try {
            numMsgsSubmitted.decode(decodingBuffer);
        } catch (SMPPDecodingException exc) {
            throw new SmppProtocolException("Invalid Number of Messages Submitted field. ", exc, this, 9);
        }
        
        try {
            numMsgsDelivered.decode(decodingBuffer);
        } catch (SMPPDecodingException exc) {
            throw new SmppProtocolException("Invalid Number of Messages Delivered field. ", exc, this, 9);
        }
        
        try {
            submitDate.decode (decodingBuffer);
        } catch (SMPPDecodingException exc) {
            throw new SmppProtocolException("Invalid Submit date field. ", exc, this, 9);
        }
        
        try {
            doneDate.decode (decodingBuffer);
        } catch (SMPPDecodingException exc) {
            throw new SmppProtocolException("Invalid Done date field. ", exc, this, 9);
        }
        
        
        decodeMessageState              (messageState,            decodingBuffer);
        decodeNetworkErrorCode          (networkErrorCode,        decodingBuffer);
        decodeDataCodingScheme          (dataCoding,              decodingBuffer);
        
        // The length is decoded first because decodeShortMessage is given that value to know how
        // many bytes belong to the message.
        decodeSmLength            (smLength,         decodingBuffer);
        decodeShortMessage        (smLength.getValue(), shortMessage, decodingBuffer);
    }
    
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Returns the source_addr_ton field value: Type of Number for the source address.
     * <P> See {@link SmppV4Pdu}: Type of Number (TON)
     * 
     * @return The source_addr_ton field value.
     */
    public int getSourceAddrTon() 
    {
        return sourceAddrTon.getValue();
    }

    /**
     * Sets the source_addr_ton field value: Type of Number for the source address.
     * <p> See {@link SmppV4Pdu}: Type of Number (TON)
     * 
     * @param  sourceAddrTon - The source_addr_ton field value.
     */
    public void setSourceAddrTon(int sourceAddrTon) 
    {
        this.sourceAddrTon.setValue(sourceAddrTon);
    }    
    
    /**
     * Returns the source_addr_npi field value:Numbering Plan Indicator for the source address.
     * <P> {@link SmppV4Pdu}: Numbering Plan Indicator (NPI)
     * 
     * @return The source_addr_npi field value.
     */
    public int getSourceAddrNpi() 
    {
        return sourceAddrNpi.getValue();
    }

    /**
     * Sets the source_addr_npi field value: Numbering Plan Indicator for the source address.
     * <p> {@link SmppV4Pdu}: Numbering Plan Indicator (NPI)
     * 
     * @param  sourceAddrNpi - The source_addr_npi field value.
     */
    public void setSourceAddrNpi(int sourceAddrNpi) 
    {
        this.sourceAddrNpi.setValue(sourceAddrNpi);
    }
   
    /**
     * Returns the source_addr field value: Address of SME which originated this message.  
     * 
     * @return The source_addr field value.
     */
    public String getSourceAddr() 
    {
        return sourceAddr.getValue();
    }

    /**
     * Sets the source_addr field value: Address of SME which originated this message.  
     * 
     * @param  sourceAddr - The source_addr field value.
     */
    public void setSourceAddr(String sourceAddr) 
    {
        this.sourceAddr.setValue(sourceAddr);
    }
    
    /**
     * Returns the dest_addr_ton field value:Type of Number for the destination.
     * <P> See {@link SmppV4Pdu}: Type of Number (TON)
     * 
     * @return The dest_addr_ton field value.
     */
    public int getDestAddrTon() 
    {
        return destAddrTon.getValue();
    }

    /**
     * Sets the dest_addr_ton field value:Type of Number for the destination.
     * <P> See {@link SmppV4Pdu}: Type of Number (TON)
     * 
     * @param  destAddrTon - The dest_addr_ton field value.
     */

    public void setDestAddrTon(int destAddrTon) 
    {
        this.destAddrTon.setValue(destAddrTon);
    }

    /**
     * Returns the dest_addr_npi field value:Numbering Plan Indicator for the destination address.
     * <P> See {@link SmppV4Pdu}: Numbering Plan Indicator (NPI)
     * 
     * @return The dest_addr_npi field value.
     */
    public int getDestAddrNpi() 
    {
        return destAddrNpi.getValue();
    }

    /**
     * Sets the dest_addr_npi field value:Numbering Plan Indicator for the destination address.
     * <P> See {@link SmppV4Pdu}: Numbering Plan Indicator (NPI)
     * 
     * @param  destAddrNpi - The dest_addr_npi field value.
     */
    public void setDestAddrNpi(int destAddrNpi) 
    {
        this.destAddrNpi.setValue(destAddrNpi);
    }
    
    /**
     * Returns the destination_addr field value: Address of SME which received this message. 
     * 
     * @return The destination_addr field value.
     */
    public String getDestinationAddr() 
    {
        return destinationAddr.getValue();
    }

    /**
     * Sets the destination_addr field value: Address of SME which received this message. 
     * 
     * @param  destinationAddr - The destination_addr field value.
     */
    public void setDestinationAddr(String destinationAddr) 
    {
        this.destinationAddr.setValue(destinationAddr);
    }

    /**
     * Returns the message_reference field value.
     * 
     * @return The message_reference field value.
     */
    public String getMsgReference() 
    {
        return msgReference.getValue();
    }

    /**
     * Sets the message_reference field value.
     * 
     * @param  msgReference - The message_reference field value.
     */
    public void setMsgReference(String msgReference) 
    {
        this.msgReference.setValue(msgReference);
    }
    
    /**
     * Returns the number of messages originally submitted.
     * 
     * @return The number of messages originally submitted.
     */
    public int getNumMsgsSubmitted() 
    {
        return numMsgsSubmitted.getValue();
    }

    /**
     * Sets the number of messages originally submitted.
     * 
     * @param numMsgsSubmitted - number of messages originally submitted.
     */
    public void setNumMsgsSubmitted(int numMsgsSubmitted) 
    {
        this.numMsgsSubmitted.setValue(numMsgsSubmitted);
    }

    /**
     * Returns the number of messages delivered.
     * 
     * @return The number of messages delivered.
     */
    public int getNumMsgsDelivered() 
    {
        return numMsgsDelivered.getValue();
    }

    /**
     * Sets the number of messages delivered.
     * 
     * @param numMsgsDelivered - The number of messages delivered.
     */
    public void setNumMsgsDelivered(int numMsgsDelivered) 
    {
        this.numMsgsDelivered.setValue(numMsgsDelivered);
    }

    /**
     * Returns the submit date.
     * 
     * @return The date.
     */
    public Date getSubmitDate() 
    {
        return submitDate.getValue();
    }

    /**
     * Sets the submit date.
     * 
     * @param submitDate - submit date.
     */
    public void setSubmitDate(Date submitDate) 
    {
        this.submitDate.setValue(submitDate);
    }

    /**
     * Returns the message done date.
     * 
     * @return The message done date.
     */
    public Date getDoneDate() 
    {
        return doneDate.getValue();
    }

    /**
     * Sets the message done date.
     * 
     * @param doneDate - Message done date.
     */
    public void setDoneDate(Date doneDate) 
    {
        this.doneDate.setValue(doneDate);
    }

    /**
     * Returns the final message state. See {@link network365.agora.connector.smsc.smpp.protocolobjects.SmppV4Pdu SMPP V4 Protocol}  - Message State.
     *   
     *            
     * @return The final message state.
     */
    public int getMessageState() 
    {
        return messageState.getValue();
    }

    /**
     * Sets the final message state. See {@link network365.agora.connector.smsc.smpp.protocolobjects.SmppV4Pdu SMPP V4 Protocol}  - Message State.
     *   
     *            
     * @param messageState - the final message state.
     */
    public void setMessageState(int messageState) 
    {
        this.messageState.setValue(messageState);
    }

    /**
     * Returns the network error code. 
     * 
     * @return The network error code.
     */
    public int getNetworkErrorCode() 
    {
        return networkErrorCode.getValue();
    }

    /**
     * Sets the network error code. 
     * 
     * @param networkErrorCode - the network error code.
     */
    public void setNetworkErrorCode(int networkErrorCode) 
    {
        this.networkErrorCode.setValue(networkErrorCode);
    }    
    
    /**
     * Returns the data coding scheme. See {@link network365.agora.connector.smsc.smpp.protocolobjects.SmppV4Pdu SMPP V4 Protocol}  - Data Coding Scheme (DataCoding).
     *      
     * @return The data coding scheme.
     */
    public int getDataCoding() 
    {
        return dataCoding.getValue();
    }

    /**
     * Sets the data coding scheme. See {@link network365.agora.connector.smsc.smpp.protocolobjects.SmppV4Pdu SMPP V4 Protocol}  - Data Coding Scheme (DataCoding).      
     * 
     * @param dataCoding - the data coding scheme.
     */
    public void setDataCoding(int dataCoding) 
    {
        this.dataCoding.setValue(dataCoding);
    }
    
    /**
     * Returns the length of the short message.
     * 
     * @return The length of the short message.
     */
    public int getSmLength() 
    {
        return smLength.getValue();
    }

    /**
     * Sets the length of the short message.
     *     
     * @param smLength - The length of the short message.
     */
    public void setSmLength(int smLength) 
    {
        // Does not change shortMessage. Set this to the length of the bytes given to
        // setShortMessage before encoding.
        this.smLength.setValue(smLength);
    }

    /**
     * Returns the octet string containing user data.
     *  
     * @return Byte array containing user data.
     */
    public byte[] getShortMessage() 
    {
        return shortMessage.getValue();
    }

    /**
     * Sets the octet string containing user data.
     *  
     * @param shortMessage - user data.
     */
    public void setShortMessage(byte[] shortMessage) 
    {
        // Does not update smLength. Call setSmLength with the matching length as well, or the
        // encoded length will not describe these bytes.
        this.shortMessage.setValue(shortMessage);
    }
}
