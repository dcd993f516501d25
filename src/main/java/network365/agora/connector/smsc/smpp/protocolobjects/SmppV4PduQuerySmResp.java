package network365.agora.connector.smsc.smpp.protocolobjects;

import java.util.Date;

import network365.agora.connector.smsc.smpp.ConnectionContext;
import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * The class models SMPP QuerySmResp PDU.
 */
public class SmppV4PduQuerySmResp extends SmppV4Pdu
{    
    //
    // The fields corresponding to the PDU body fields 
    //
    private SmppV4FixedLengthHexString  scMessageReference = new SmppV4FixedLengthHexString(9);
    private SmppV4AbsoluteTime        finalDate            = new SmppV4AbsoluteTime();        
    /**
     * message_state here is one byte, while delivery_receipt uses four bytes. getMessageState
     * still returns an int.
     */
    private SmppV4Integer1Byte          messageState         = new SmppV4Integer1Byte();
    private SmppV4Integer4Byte        errorCode            = new SmppV4Integer4Byte();
        
            
    /**
     * Allocates a {@code SmppV4PduQuerySmResp}.
     * 
     * @param connectionContext - {@code ConnectionContext} used with this Pdu (not {@code null}).
     */
    public SmppV4PduQuerySmResp(ConnectionContext connectionContext)
    {
        // query_sm_resp command id
        super(connectionContext, 0x80010003);
    }
    
    
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //### SMPP Protocol (de)serialization methods
    
    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer encodingBuffer) throws SmppProtocolException
    {
        // Fields are encoded directly without SmppV4Pdu helpers, in the order reference, final
        // date, state, error code. decodeParameters must read them in that same order.
        encodeReservedField(encodingBuffer);
        
        // Each failure is rethrown with the field named in the message. The last argument is 164
        // for the reference and 255 for the other three fields.
        try {
            scMessageReference.encode(encodingBuffer);
        } catch (SMPPEncodingException exc) {
            throw new SmppProtocolException("Invalid SC Message Reference field. ", this, 164);
        }
        
        try {
            finalDate.encode(encodingBuffer);
        } catch (SMPPEncodingException exc) {
            throw new SmppProtocolException("Invalid Final Date field. ", this, 255);
        }
        
        try {
            messageState.encode(encodingBuffer);
        } catch (SMPPEncodingException exc) {
            throw new SmppProtocolException("Invalid Message State field. ", this, 255);
        }
        
        try {
            errorCode.encode(encodingBuffer);
        } catch (SMPPEncodingException exc) {
            throw new SmppProtocolException("Invalid Error Code field. ", this, 255);
        }
        
        return encodingBuffer;
    }
    
    /**
     * Mirrors encodeParameters. A field read out of order would shift every later field, because
     * nothing in the body marks where a field starts.
     */
    @Override
    protected void decodeParameters(SmppByteBuffer decodingBuffer) throws SmppProtocolException 
    {
        decodeReservedField(decodingBuffer);
        
        try {
            scMessageReference.decode(decodingBuffer);
        } catch (SMPPDecodingException exc) {
            throw new SmppProtocolException("Invalid SC Message Reference field. ", this, 164);
        }
        
        try {
            finalDate.decode(decodingBuffer);
        } catch (SMPPDecodingException exc) {
            throw new SmppProtocolException("Invalid Final Date field. ", this, 255);
        }
        
        try {
            messageState.decode(decodingBuffer);
        } catch (SMPPDecodingException exc) {
            throw new SmppProtocolException("Invalid Message State field. ", this, 255);
        }
        
        try {
            errorCode.decode(decodingBuffer);
        } catch (SMPPDecodingException exc) {
            throw new SmppProtocolException("Invalid Error Code field. ", this, 255);
        }
    }      
             
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Returns the message reference assigned to this message by the SMSC when the message 
     * was delivered to the SMSC or message center. 
     * 
     * @return The message reference. 
     */
    public String getScMessageReference() 
    {
        return scMessageReference.getValue();
    }

    /**
     * Sets the message reference assigned to this message by the SMSC when the message 
     * was delivered to the SMSC or message center. 
     * 
     * @param scMessageReference - the message reference.
     */
    public void setScMessageReference(String scMessageReference) 
    {
        this.scMessageReference.setValue(scMessageReference);
    }
    
    /**
     * Returns the final date.
     * 
     * @return The date.
     */
    public Date getFinalDate() 
    {
        return finalDate.getValue();
    }

    /**
     * Sets the final date.
     * 
     * @param finalDate - The date.
     */
    public void setFinalDate(Date finalDate) 
    {
        this.finalDate.setValue(finalDate);
    }
    
    /**
     * Returns the message state. 
     * See {@link network365.agora.connector.smsc.smpp.protocolobjects.SmppV4Pdu SMPP V4 Protocol}  - Message State.
     * 
     * @return The message state.
     */
    public int getMessageState() 
    {
        return messageState.getValue();
    }

    /**
     * Sets the message state. 
     * See {@link network365.agora.connector.smsc.smpp.protocolobjects.SmppV4Pdu SMPP V4 Protocol}  - Message State.
     * 
     * @param messageState - message state
     */
    public void setMessageState(int messageState) 
    {
        // Held in a one-byte field, so only values that fit a single octet survive encoding, even
        // though the parameter is an int.
        this.messageState.setValue(messageState);
    }
 
    /**
     * Returns the message error code.
     * 
     * @return The error code.
     */
    public int getErrorCode() 
    {
        return errorCode.getValue();
    }

    /**
     * Sets the message error code.
     * 
     * @param errorCode - error code.
     */
    public void setErrorCode(int errorCode) 
    {
        this.errorCode.setValue(errorCode);
    }
}
