/*
 * Request PDU built from a message id, a source TON byte, a source NPI byte and a source address,
 * encoded and decoded in that fixed order. Decoding feeds each value through its setter. The
 * message id and address setters validate lengths, and the message id rule depends on
 * connectionContext.protocolVersion. The string getters store an empty string when unset, so
 * encoding always has a value to write.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduQuerySm extends SmppPduRequest
{

    private String messageId;
    private byte sourceAddrTon;
    private byte sourceAddrNpi;
    private String sourceAddr;


    public SmppPduQuerySm( ConnectionContext connectionContext )
    {
        super( connectionContext, 0x00000003 );
    }


    protected SmppByteBuffer encodeParameters( SmppByteBuffer data )
    {
        // The field order here must match decodeParameters exactly, because the fields are only
        // separated by their terminators and fixed byte widths.
        data.appendCString( getMessageId() );
        data.appendByte( getSourceAddrTon() );
        data.appendByte( getSourceAddrNpi() );
        data.appendCString( getSourceAddr() );
        return data;
    }


    protected void decodeParameters( SmppByteBuffer data ) throws SmppProtocolException
    {
        // If setMessageId throws, decoding stops before the TON, NPI and address are read, leaving
        // those fields at their earlier values.
        this.setMessageId( data.extractCString() );
        this.setSourceAddrTon( data.extractByte() );
        this.setSourceAddrNpi( data.extractByte() );
        this.setSourceAddr( data.extractCString() );
    }


    /**
     * The allowed length depends on the connection's protocol version. With version 2 the bounds
     * are 1 to 9, and with version 3 they are 1 to 65. Any other version throws before a length
     * check is even tried. For example, a 20-character id passes under version 3 but throws under
     * version 2.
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
        return ( messageId == null ) ? (messageId = "") : messageId;
    }


    /**
     * The value is stored without any range check, so every byte value is accepted.
     */
    public final void setSourceAddrTon( byte sourceAddrTon ) throws SmppProtocolException
    {
        this.sourceAddrTon = sourceAddrTon;
    }


    public final byte getSourceAddrTon()
    {
        return sourceAddrTon;
    }


    public final void setSourceAddrNpi( byte sourceAddrNpi ) throws SmppProtocolException
    {
        this.sourceAddrNpi = sourceAddrNpi;
    }


    public final byte getSourceAddrNpi()
    {
        return sourceAddrNpi;
    }


    public final void setSourceAddr( String sourceAddr ) throws SmppProtocolException
    {
        // These bounds do not depend on the protocol version. Nothing is assigned when the check
        // fails.
        if (!validateCStringLength( sourceAddr, 1, 21 ))
        {
            throw new SmppProtocolException( "Invalid Source Address parameter length.", this, 10 );
        }
        this.sourceAddr = sourceAddr;
    }


    public final String getSourceAddr()
    {
        return ( sourceAddr == null ) ? (sourceAddr = "") : sourceAddr;
    }


    protected SmppPduResponse makeResponsePdu()
    {
        // getResponseInstance copies this request's sequence number onto the new response.
        return new SmppPduQuerySmResp( connectionContext );
    }
}
