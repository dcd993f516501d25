/*
 * Response PDU holding a message id, plus final date, message state and error code fields with
 * their own accessors. encodeParameters and decodeParameters handle the message id through
 * getMessageId and setMessageId. setMessageId applies the same version-dependent length rule that
 * the request PDUs use. Every setter assigns only after its check passes, so a rejected value
 * leaves the field as it was.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduQuerySmResp extends SmppPduResponse
{

    private String messageId;
    private String finalDate;
    private int messageState;
    private int errorCode;


    public SmppPduQuerySmResp( ConnectionContext connectionContext )
    {
        super( connectionContext, 0x80000003 );
    }


    protected SmppByteBuffer encodeParameters( SmppByteBuffer data )
    {
        // getMessageId returns an empty string if the id was never set, so appendCString always
        // receives a non-null value.
        data.appendCString( getMessageId() );
        // TODO implement encoding of final_date,message_state and error_code fields
        return data;
    }


    protected void decodeParameters( SmppByteBuffer data ) throws SmppProtocolException
    {
        this.setMessageId( data.extractCString() );
        // TODO implement decoding of final_date,message_state and error_code fields
    }


    /**
     * Under protocol version 2 the length bounds are 1 to 9, and under version 3 they are 1 to 65.
     * Any other value of connectionContext.protocolVersion throws with code 4 before any length is
     * checked.
     */
    public final void setMessageId( String messageId ) throws SmppProtocolException
    {
        switch (connectionContext.protocolVersion)
        {
            case 2:
                if (!validateCStringLength( messageId, 1, 9 ))
                    throw new SmppProtocolException( "Invalid Message Id field length.", this, 12 );
                break;
            case 3:
                if (!validateCStringLength( messageId, 1, 65 ))
                    throw new SmppProtocolException( "Invalid Message Id field length.", this, 12 );
                break;
            default:
                throw new SmppProtocolException( "Invalid protocol verision, can not verify message_id value.", this, 4 );
        }
        this.messageId = messageId;
    }


    public final String getMessageId()
    {
        return (messageId == null) ? (messageId = "") : messageId;
    }


    /**
     * A value is accepted if either length check passes. An empty date passes the 1 to 1 check,
     * and a 16-character date passes the 17 to 17 check. Any length in between is rejected.
     */
    public final void setFinalDate( String finalDate ) throws SmppProtocolException
    {
        // field is null terminated therefore length is either 1 or 17
        if (!validateCStringLength( finalDate, 1, 1 ) && !validateCStringLength( finalDate, 17, 17 ))
        {
            throw new SmppProtocolException( "Invalid Final Date field length.", this, 255 );
        }
        this.finalDate = finalDate;
    }


    public final String getFinalDate()
    {
        return ( finalDate == null ) ? (finalDate = "") : finalDate;
    }


    /**
     * Any int is accepted, including negative values.
     */
    public final void setMessageState( int messageState ) throws SmppProtocolException
    {
        // no range checking on this field
        this.messageState = messageState;
    }


    public final int getMessageState()
    {
        return messageState;
    }


    public final void setErrorCode( int errorCode ) throws SmppProtocolException
    {
        // no range checking on this field
        this.errorCode = errorCode;
    }


    public final int getErrorCode()
    {
        return errorCode;
    }
}
