/*
 * Request PDU with ten body fields: message id, source TON, NPI and address, schedule time,
 * validity period, registered-delivery byte, default message id, short message length, and the
 * short message bytes. Encode and decode walk these fields in the same order. Decoding calls each
 * setter, so version-dependent and length checks run on incoming data too. smLength is never set
 * by callers directly. setShortMessage keeps it equal to the array length, which is what lets
 * encode write a length byte that matches the bytes that follow.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduReplaceSm extends SmppPduRequest
{

    private String messageId;
    private byte sourceAddrTon;
    private byte sourceAddrNpi;
    private String sourceAddr;
    private String scheduleDeliveryTime;
    private String validityPeriod;
    private byte registeredDelivery;
    private int smDefaultMessageId;
    private int smLength;
    private byte[] shortMessage;


    public SmppPduReplaceSm( ConnectionContext connectionContext )
    {
        super( connectionContext, 0x00000007 );
    }


    protected SmppByteBuffer encodeParameters( SmppByteBuffer data )
    {
        // The wire order is fixed. Changing any position here requires the same change in
        // decodeParameters.
        data.appendCString( getMessageId() );
        data.appendByte( getSourceAddrTon() );
        data.appendByte( getSourceAddrNpi() );
        data.appendCString( getSourceAddr() );
        data.appendCString( getScheduleDeliveryTime() );
        data.appendCString( getValidityPeriod() );
        data.appendByte( getRegisteredDelivery() );
        data.appendUnsignedByte( getSmDefaultMessageId() );
        // The length byte goes out before the message bytes. Because getShortMessage yields an
        // empty array and smLength stays 0 when no message was set, the pair then encodes as a 0
        // followed by nothing.
        data.appendUnsignedByte( getSmLength() );
        data.appendBytes( getShortMessage() );
        return data;
    }


    /**
     * Decoding stops at the first setter that throws, and fields after that point keep their
     * earlier values.
     */
    protected void decodeParameters( SmppByteBuffer data ) throws SmppProtocolException
    {
        this.setMessageId( data.extractCString() );
        this.setSourceAddrTon( data.extractByte() );
        this.setSourceAddrNpi( data.extractByte() );
        this.setSourceAddr( data.extractCString() );
        this.setScheduleDeliveryTime( data.extractCString() );
        this.setValidityPeriod( data.extractCString() );
        this.setRegisteredDelivery( data.extractByte() );
        this.setSmDefaultMessageId( data.extractUnsignedByte() );
        // smLength has to be read before the message bytes, because it tells extractBytes how many
        // bytes to take. For example, a length byte of 12 consumes the next 12 bytes as the short
        // message.
        this.setSmLength( data.extractUnsignedByte() );
        // setShortMessage then sets smLength again from the extracted array's length, which keeps
        // the two values consistent.
        this.setShortMessage( data.extractBytes( this.getSmLength() ) );
    }


    public final void setMessageId( String messageId ) throws SmppProtocolException
    {
        // Protocol version 2 allows lengths 1 to 9, and version 3 allows 1 to 65. Any other
        // version throws code 4 before the field is touched.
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
        // These bounds are the same for every protocol version.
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


    /**
     * Either check passing is enough. A blank value passes the 1 to 1 check, and a 16-character
     * time passes the 17 to 17 check. Anything else throws code 97.
     */
    public final void setScheduleDeliveryTime( String scheduleDeliveryTime ) throws SmppProtocolException
    {
        // field is null terminated therefore length is either 1 or 17
        if (!validateCStringLength( scheduleDeliveryTime, 1, 1 ) && !validateCStringLength( scheduleDeliveryTime, 17, 17 ))
        {
            throw new SmppProtocolException( "Invalid Schedule Delivery Time parameter length.", this, 97 );
        }
        this.scheduleDeliveryTime = scheduleDeliveryTime;
    }


    public final boolean isSetScheduleDeliveryTime()
    {
        // Reports false for both null and the empty string. It stays false after
        // getScheduleDeliveryTime has replaced null with an empty string.
        return !(scheduleDeliveryTime == null || scheduleDeliveryTime.length() == 0);
    }


    public final String getScheduleDeliveryTime()
    {
        return ( scheduleDeliveryTime == null ) ? (scheduleDeliveryTime = "") : scheduleDeliveryTime;
    }


    /**
     * Uses the same two-length rule as the schedule time, with code 98 on failure.
     */
    public final void setValidityPeriod( String validityPeriod ) throws SmppProtocolException
    {
        // field is null terminated therefore length is either 1 or 17
        if (!validateCStringLength( validityPeriod, 1, 1 ) && !validateCStringLength( validityPeriod, 17, 17 ))
        {
            throw new SmppProtocolException( "Invalid Validity Period parameter length.", this, 98 );
        }
        this.validityPeriod = validityPeriod;
    }


    public final boolean isSetValidityPeriod()
    {
        // Reports false for both null and the empty string, just like isSetScheduleDeliveryTime.
        return !(validityPeriod == null || validityPeriod.length() == 0);
    }


    public final String getValidityPeriod()
    {
        return ( validityPeriod == null ) ? (validityPeriod = "") : validityPeriod;
    }


    public final void setRegisteredDelivery( byte registeredDelivery ) throws SmppProtocolException
    {
        this.registeredDelivery = registeredDelivery;
    }


    public final byte getRegisteredDelivery()
    {
        return registeredDelivery;
    }


    /**
     * Any int is stored here, but encodeParameters writes it through appendUnsignedByte.
     */
    public final void setSmDefaultMessageId( int smDefaultMessageId ) throws SmppProtocolException
    {
        // no range checking on this field
        this.smDefaultMessageId = smDefaultMessageId;
    }


    public final int getSmDefaultMessageId()
    {
        return smDefaultMessageId;
    }


    /**
     * This setter is private, so only decodeParameters and setShortMessage change the length. That
     * keeps it tied to the stored message.
     */
    private void setSmLength( int smLength ) throws SmppProtocolException
    {
        // no range checking on this field
        this.smLength = smLength;
    }


    public final int getSmLength()
    {
        return smLength;
    }


    public final void setShortMessage( byte[] shortMessage ) throws SmppProtocolException
    {
        // Under protocol version 2 the message may be 0 to 160 bytes, and under version 3 it may
        // be 0 to 254. Any other version throws code 4. Nothing is assigned when a check fails.
        switch (connectionContext.protocolVersion)
        {
            case 2:
                if (!validateBytesLength( shortMessage, 0, 160 ))
                    throw new SmppProtocolException( "Invalid Short Message field length.", this, 1 );
                break;
            case 3:
                if (!validateBytesLength( shortMessage, 0, 254 ))
                    throw new SmppProtocolException( "Invalid Short Message field length.", this, 1 );
                break;
            default:
                throw new SmppProtocolException( "Invalid protocol verision, can not verify short_message value.", this, 4 );
        }
        this.shortMessage = shortMessage;
        // Setting the length from the array keeps the encoded length byte equal to the number of
        // bytes that encodeParameters appends.
        this.setSmLength( shortMessage.length );
    }


    public final byte[] getShortMessage()
    {
        // An empty array is stored on first read, so appendBytes never receives null.
        return ( shortMessage == null ) ? (shortMessage = new byte[0]) : shortMessage;
    }


    protected SmppPduResponse makeResponsePdu()
    {
        return new SmppPduReplaceSmResp( connectionContext );
    }
}
