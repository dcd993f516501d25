/*
 * Request PDU carrying two C-string fields, system id then password, which encodeParameters writes
 * and decodeParameters reads in that same order. Decoding goes through the public setters, so a
 * value that fails their checks raises SmppProtocolException partway through decode. Getters
 * replace an unset field with an empty string, and makeResponsePdu returns null because this
 * request has no response PDU.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduOutbind extends SmppPduRequest
{

    private String systemId;
    private String password;


    public SmppPduOutbind( ConnectionContext connectionContext )
    {
        super( connectionContext, 0x0000000B );
    }


    protected SmppByteBuffer encodeParameters( SmppByteBuffer data )
    {
        // The write order here must match the read order in decodeParameters, or a round trip
        // swaps the two fields.
        data.appendCString( getSystemId() );
        data.appendCString( getPassword() );
        return data;
    }


    protected void decodeParameters( SmppByteBuffer data ) throws SmppProtocolException
    {
        this.setSystemId( data.extractCString() );
        this.setPassword( data.extractCString() );
    }


    /**
     * verifyProtocolVersion runs first, with 3 and the field name, and then the length check with
     * bounds 1 and 16. The field is assigned only after both checks pass, so a throw leaves the
     * earlier value in place.
     */
    public final void setSystemId( String systemId ) throws SmppProtocolException
    {
        verifyProtocolVersion( 3, "system_id" );
        if (!validateCStringLength( systemId, 1, 16 ))
        {
            throw new SmppProtocolException( "Invalid System Id parameter length.", this, 15 );
        }
        this.systemId = systemId;
    }


    public final String getSystemId()
    {
        // Storing the empty string on first read means encodeParameters never passes null to
        // appendCString.
        return ( systemId == null ) ? (systemId = "") : systemId;
    }


    public final void setPassword( String password ) throws SmppProtocolException
    {
        verifyProtocolVersion( 3, "password" );
        // Same pattern as setSystemId, but the length bounds are 1 and 9.
        if (!validateCStringLength( password, 1, 9 ))
        {
            throw new SmppProtocolException( "Invalid Password parameter length.", this, 14 );
        }
        this.password = password;
    }


    public final String getPassword()
    {
        return ( password == null ) ? (password = "") : password;
    }


    /**
     * This operation has no response therefore this method always returns null.
     *
     * @return null
     */
    protected SmppPduResponse makeResponsePdu()
    {
        return null;
    }

}
