/*
 * Response PDU carrying a message id and a list of unsuccessful deliveries, each made of a TON
 * byte, an NPI byte, an address and an error status code. The four parts are kept in parallel
 * arrays indexed from 0 to noUnsuccess minus 1. addUnsuccessfulDelivery is the only method shown
 * that adds entries. It validates the entry, grows the arrays if needed, writes the same index in
 * all four arrays and then advances the count. Encoding writes the count, then each entry in index
 * order, and decoding rebuilds the list through the same add method.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * Describes the submit_multi_resp PDU as defined in the SMPP specification.
 */
public class SmppPduSubmitMultiResp extends SmppPduResponse
{

    /**
     * The arrays start at this capacity on the first add and then grow by
     * NO_UNSUCCESS_CAPACITY_INCREMENT whenever they are full.
     */
    private static final int INITIAL_NO_UNSUCCESS_CAPACITY = 20;
    private static final int NO_UNSUCCESS_CAPACITY_INCREMENT = 20;
    private String messageId;
    /**
     * This is the number of filled slots. It can be smaller than the array length, and slots at or
     * beyond this count hold default zero or null values.
     */
    private int noUnsuccess;
    /**
     * This array and the other three stay null until the first add. All four are always created
     * and replaced together, so they share one length.
     */
    private byte[] destAddrTon;
    private byte[] destAddrNpi;
    private String[] destinationAddr;
    private int[] errorStatusCode;


    public SmppPduSubmitMultiResp( ConnectionContext connectionContext )
    {
        super( connectionContext, 0x80000021 );
    }


    protected SmppByteBuffer encodeParameters( SmppByteBuffer data )
    {
        // message_id field
        data.appendCString( getMessageId() );

        // no_unsuccess field
        data.appendUnsignedByte( getNoUnsuccess() );

        // The loop count comes from the same noUnsuccess field just written as the count byte, so
        // the number of entries written always matches the count a reader will see.
        for (int i = 0; i < this.noUnsuccess; i++)
        {
            data.appendByte( getDestAddrTon( i ) );
            data.appendByte( getDestAddrNpi( i ) );
            data.appendCString( getDestinationAddr( i ) );
            data.appendInt( getErrorStatusCode( i ) );
        }
        return data;
    }


    protected void decodeParameters( SmppByteBuffer data ) throws SmppProtocolException
    {
        // message_id field
        this.setMessageId( data.extractCString() );

        // no_unsuccess field
        int tempNoUnsuccess = data.extractUnsignedByte();


        // Each entry goes through addUnsuccessfulDelivery. A count above 254 therefore throws once
        // 254 entries have been added, and a bad address length throws on the entry where it
        // occurs.
        for (int i = 0; i < tempNoUnsuccess; i++)
        {
            // Java evaluates arguments left to right, so the four extract calls read TON, NPI,
            // address and status in wire order.
            this.addUnsuccessfulDelivery(
                    data.extractByte(),
                    data.extractByte(),
                    data.extractCString(),
                    data.extractInt() );
        }
    }


    public final void setMessageId( String messageId ) throws SmppProtocolException
    {
        // Under version 2 the bounds are 1 to 9, and under version 3 they are 1 to 65. Any other
        // version throws code 4.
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


    private void setNoUnsuccess( int noUnsuccess ) throws SmppProtocolException
    {
        if ((noUnsuccess < 0) || (noUnsuccess > 254))
        {
            throw new SmppProtocolException( "No Unsuccess value is out of range.", this, 51 );
        }
        this.noUnsuccess = noUnsuccess;
    }


    public final int getNoUnsuccess()
    {
        return noUnsuccess;
    }


    /**
     * Adds an unsuccessfully delivered address to this submit_multi_resp PDU.<br>
     *
     * @param destAddrTon          Type of Number (TON) of the destination unsuccessfully addressed.
     * @param destAddrNpi          Numbering Plan Indicator (NPI) of the destination unsuccessfully addressed.
     * @param destinationAddr      the actual destination unsuccessfully addressed.
     * @param errorStatusCode errorStatusCode for the specified destination address.
     * @throws SmppProtocolException if the maxiumum number of unsuccessful addresses are already present
     *                               or if the maximum length of destinationAddr string has been exceeded.
     */
    public final void addUnsuccessfulDelivery( byte destAddrTon,
                                               byte destAddrNpi,
                                               String destinationAddr,
                                               int errorStatusCode )
            throws SmppProtocolException
    {
        // The limit is checked before anything is written, so a rejected add leaves the arrays and
        // the count unchanged. 254 also fits in the single unsigned byte that encodeParameters
        // writes for the count.
        if (this.noUnsuccess >= 254)
        {
            throw new SmppProtocolException( "Invalid number of unsuccessful deliveries.", this, 51 );
        }
        if (!validateCStringLength( destinationAddr, 1, 21 ))
        {
            throw new SmppProtocolException( "Invalid Destination Address field length.", this, 11 );
        }
        // Growth has to happen before the writes below, because index noUnsuccess equals the array
        // length once the arrays are full.
        checkIncrementDestAddrCapacity();
        this.destAddrTon[ this.noUnsuccess ] = destAddrTon;
        this.destAddrNpi[ this.noUnsuccess ] = destAddrNpi;
        this.destinationAddr[ this.noUnsuccess ] = destinationAddr;
        this.errorStatusCode[ this.noUnsuccess ] = errorStatusCode;

        // The count is advanced last, so an exception in any earlier step never leaves a counted
        // slot half filled.
        this.noUnsuccess++;
    }


    /**
     * Callers should keep index below getNoUnsuccess(). Before the first add the array is null,
     * and any access then throws NullPointerException.
     */
    public final byte getDestAddrTon( int index )
    {
        return this.destAddrTon[ index ];
    }


    public final byte getDestAddrNpi( int index )
    {
        return this.destAddrNpi[ index ];
    }


    public final String getDestinationAddr( int index )
    {
        return this.destinationAddr[ index ];
    }


    public final int getErrorStatusCode( int index )
    {
        return this.errorStatusCode[ index ];
    }


    /**
     * This either creates the four arrays at the initial capacity or, when the count equals their
     * length, replaces all four with larger copies. Otherwise it does nothing.
     */
    private void checkIncrementDestAddrCapacity()
    {
        if (this.destAddrTon == null)
        {
            this.destAddrTon = new byte[ INITIAL_NO_UNSUCCESS_CAPACITY ];
            this.destAddrNpi = new byte[ INITIAL_NO_UNSUCCESS_CAPACITY ];
            this.destinationAddr = new String[ INITIAL_NO_UNSUCCESS_CAPACITY ];
            this.errorStatusCode = new int[ INITIAL_NO_UNSUCCESS_CAPACITY ];
        }
        else if (this.noUnsuccess == this.destAddrTon.length)
        {
            // For example, the 21st add finds noUnsuccess equal to 20 and a capacity of 20. All
            // four arrays are then rebuilt with capacity 40, and the first 20 entries are copied
            // over. The 41st add grows them to 60 in the same way.
            byte[] destAddrTonTemp = new byte[ this.noUnsuccess + NO_UNSUCCESS_CAPACITY_INCREMENT ];
            byte[] destAddrNpiTemp = new byte[ this.noUnsuccess + NO_UNSUCCESS_CAPACITY_INCREMENT ];
            String[] destinationAddrTemp = new String[ this.noUnsuccess + NO_UNSUCCESS_CAPACITY_INCREMENT ];
            int[] errorStatusCodeTemp = new int[ this.noUnsuccess + NO_UNSUCCESS_CAPACITY_INCREMENT ];

            System.arraycopy( this.destAddrTon, 0, destAddrTonTemp, 0, noUnsuccess );
            System.arraycopy( this.destAddrNpi, 0, destAddrNpiTemp, 0, noUnsuccess );
            System.arraycopy( this.destinationAddr, 0, destinationAddrTemp, 0, noUnsuccess );
            System.arraycopy( this.errorStatusCode, 0, errorStatusCodeTemp, 0, noUnsuccess );

            this.destAddrTon = destAddrTonTemp;
            this.destAddrNpi = destAddrNpiTemp;
            this.destinationAddr = destinationAddrTemp;
            this.errorStatusCode = errorStatusCodeTemp;
        }
    }
}
