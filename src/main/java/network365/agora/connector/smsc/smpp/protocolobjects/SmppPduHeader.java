package network365.agora.connector.smsc.smpp.protocolobjects;

/**
 * Fixed SMPP header of four 4-byte integers, 16 bytes in all, as ENCODED_SIZE records.
 */
final class SmppPduHeader
{

    public static final int ENCODED_SIZE = 16;
    public int commandLength;
    public int commandId;
    public int commandStatus;
    public int sequenceNumber;


    /**
     * Decodes the header from the given byte buffer.
     *
     * @param buffer the byte buffer to decode.
     * @throws SmppProtocolException if the header can not be extracted from the buffer.
     */
    void decode( SmppByteBuffer buffer) throws SmppProtocolException
    {
        // Field order must match encode exactly; the wire layout is length, id, status, sequence.
        this.commandLength = buffer.extractInt();
        this.commandId = buffer.extractInt();
        this.commandStatus = buffer.extractInt();
        this.sequenceNumber = buffer.extractInt();
    }


    /**
     * Encodes the header into the given byte buffer.
     *
     * @param buffer the byte buffer to receive the encoded PDU.
     */
    void encode( SmppByteBuffer buffer )
    {
        buffer.appendInt( this.commandLength );
        buffer.appendInt( this.commandId );
        buffer.appendInt( this.commandStatus );
        buffer.appendInt( this.sequenceNumber );
    }
}
