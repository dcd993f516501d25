package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;
import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * The class models SMPP Outbind PDU.
 */
public class SmppV4PduOutbind extends SmppV4Pdu
{
    //
    // The fields corresponding to the PDU body fields 
    //
    private SmppV4VariableLengthCString outbindPassword = new SmppV4VariableLengthCString(9);
    
    /**
     * Allocates a {@code SmppV4PduOutbind}.
     * 
     * @param connectionContext - {@code ConnectionContext} used with this Pdu (not {@code null}).
     */
    public SmppV4PduOutbind(ConnectionContext connectionContext)
    {
        // outbind command id
        super(connectionContext, 0x0001000B);
    }    
    
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    //### SMPP Protocol (de)serialization methods
    
    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer encodingBuffer) throws SmppProtocolException 
    {
        // The password is the only field after the reserved field. It is a C string field built
        // with a limit of 9, which the accessor documentation gives as the maximum length.
        encodeReservedField(encodingBuffer);
        
        try 
        {
            outbindPassword.encode(encodingBuffer);
        }
        catch (SMPPEncodingException ex) 
        {
            throw new SmppProtocolException("Invalid outbound password field. ", this, 9);
        }
        
        return encodingBuffer;
    }
    
    @Override
    protected void decodeParameters(SmppByteBuffer decodingBuffer) throws SmppProtocolException 
    {
        decodeReservedField(decodingBuffer);
        
        // A decode failure of the password is rethrown as SmppProtocolException, so callers of
        // decodeParameters only handle that type.
        try 
        {
            outbindPassword.decode(decodingBuffer);
        }
        catch (SMPPDecodingException ex) 
        {
            throw new SmppProtocolException("Invalid Outbound Password field. ", this, 9);
            
        }
    }      
      
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Returns the password string assigned to the external SMSC.
     * <p><b>Maximum length: 9</b>
     * 
     * @return The password string.
     */
    public String getOutbindPassword() 
    {
        return outbindPassword.getValue();
    }

    /**
     * Sets the password string assigned to the external SMSC.
     * <p><b>Maximum length: 9</b>
     * 
     * @param outbindPassword - The password string.
     */
    public void setOutbindPassword(String outbindPassword) 
    {
        this.outbindPassword.setValue(outbindPassword);
    }  
}
