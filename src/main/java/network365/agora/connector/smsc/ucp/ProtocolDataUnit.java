/*
 * Frames one UCP message: STX, then a slash-separated header of transaction reference, length, 'O'
 * or 'R' type and operation type, then the body fields, a two-digit hex checksum and ETX. encode
 * builds that frame from the fields, and decode parses and checks a frame into the same fields.
 * setObject fills the fields from a UcpObject, and getObject builds the matching UcpObject from
 * them; both pass the shared ProtocolInformation. Call setTransactionReference and setObject
 * before encode, or decode before getObject.
 */
package network365.agora.connector.smsc.ucp;

public class ProtocolDataUnit
{
    /**
     * Adds the byte values from off for len bytes and keeps the low eight bits, so bytes summing
     * to 0x1A3 give 0xA3.
     */
    private static final int calcChecksum(byte[] buf, int off, int len)
    {
        int sum = 0;
        for(len += off;off < len;++off)
        {
            sum += ((int)buf[off]);
        }
        return sum &= 0xFF;
    }

    /**
     * Character set settings handed to the UcpObject on encode and decode. Only setProtocolInfo
     * replaces them.
     */
    protected ProtocolInformation protocolInfo;
    protected int protocolTransactionRef;
    protected int protocolPduType;
    protected int protocolOpType;
    /**
     * Body entries between the header and the checksum, as split on '/'. An entry is null when its
     * field was empty.
     */
    protected byte[][] protocolFields;

    public ProtocolDataUnit()
    {
        protocolInfo = new ProtocolInformation();
    }

    public void setProtocolInfo(ProtocolInformation info)
    {
        protocolInfo = info;
    }

    public int getEncodeSize()
            throws EncodeException
    {
        // The 19 fixed bytes are STX, two TRN digits, five LEN digits, one O/R byte, two OT
        // digits, two checksum digits, ETX and five slashes.
        int size = 19;
        size += ListField.getEncodeSize(protocolFields);
        // LEN is the size minus STX and ETX, written in five digits. A total above 100001 would
        // need a LEN above 99999.
        if(size > 100001)
            throw new EncodeException("PDU size exceeds protocol limit");
        else
            return size;
    }

    /**
     * Writes exactly getEncodeSize() bytes from off, so the buffer must have that room. A
     * transaction reference or operation type above 99 fails in the two-digit encoder.
     */
    public final void encode(byte[] buf, int off)
            throws EncodeException
    {
        int fieldsize = ListField.getEncodeSize(protocolFields);
        buf[off++] = 2;
        int csumstartoff = off;
        FixedDecimalIntField.encode(protocolTransactionRef, 2, buf, off);
        off += 2;
        buf[off++] = '/';
        // Equals the full frame minus STX and ETX, that is fieldsize + 17. For example, ten body
        // bytes give LEN "00027" in a 29-byte frame.
        int actpdusize = (fieldsize + 15) + 4 - 2;
        FixedDecimalIntField.encode(actpdusize, 5, buf, off);
        off += 5;

        buf[off++] = '/';
        buf[off++] = (byte)protocolPduType;
        buf[off++] = '/';
        FixedDecimalIntField.encode(protocolOpType, 2, buf, off);
        off += 2;

        buf[off++] = '/';
        ListField.encode(protocolFields, (byte)'/', buf, off);
        off += fieldsize;
        buf[off++] = '/';
        // The checksum covers everything from the first TRN digit through the slash before the
        // checksum, leaving out STX.
        int sum = calcChecksum(buf, csumstartoff, off - csumstartoff);

        FixedHexIntField.encode(sum, 2, buf, off);
        off += 2;
        buf[off] = 3;
    }

    public final byte[] encode()
            throws EncodeException
    {
        byte[] buf = new byte[getEncodeSize()];
        encode(buf, 0);
        return buf;
    }

    public final void decode(byte[] buf, int off, int len)
            throws DecodeException, ProtocolException
    {
        // The LEN header counts every byte except STX and ETX, so it is compared with this value
        // at the end.
        int pdusize = len - 2;
        int end = off + len;
        // The 15-byte header plus at least one more byte must lie within the given range before
        // any header byte is read.
        if(off + 15 >= end)
            throw new ProtocolException("Insufficient data to decode header");
        byte read = buf[off++];
        if(read != 2)
            throw new ProtocolException("Missing STX");
        int csumstartoff = off;
        int actpdusize;
        try
        {
            protocolTransactionRef = FixedDecimalIntField.decode(2, buf, off, 2);
            off += 2;
            read = buf[off++];
            if(read != 47)
                throw new ProtocolException("Bad separator after header.TRN");
            actpdusize = FixedDecimalIntField.decode(5, buf, off, 5);
            off += 5;

            read = buf[off++];
            if(read != 47)
                throw new ProtocolException("Bad separator after header.LEN");
            // Held as the raw byte. Anything other than 'O' (79) or 'R' (82) is rejected before
            // the following separator is checked.
            protocolPduType = (int)buf[off++];
            switch(protocolPduType)
            {
                case 82:
                case 79:
                    read = buf[off++];
                    if(read != 47)
                        throw new ProtocolException("Bad separator after header.OR");
                    protocolOpType = FixedDecimalIntField.decode(2, buf, off, 2);
                    off += 2;

                    read = buf[off++];
                    if(read != 47)
                        throw new ProtocolException("Bad separator after header.OT");
                    break;

                default:
                    throw new ProtocolException("Incorrect header.OR value");
            }
        }
        catch(DecodeException e)
        {
            // Header digit errors are rethrown as ProtocolException, while body and trailer
            // problems stay DecodeException.
            throw new ProtocolException("Error decoding header field: " + e.getMessage());
        }
        // The trailer is one slash, two checksum digits and ETX, so the body is whatever lies
        // between the header and those four bytes.
        int fieldlen = end - off - 4;
        if(fieldlen < 0)
            throw new DecodeException("PDU too short for data and trailer");
        protocolFields = ListField.decode((byte)'/', buf, off, fieldlen);
        off += fieldlen;
        read = buf[off++];
        if(read != 47)
            throw new DecodeException("Bad separator before checksum");
        
        int checksum = calcChecksum(buf, csumstartoff, off - csumstartoff);
        int decodedchecksum = FixedHexIntField.decode(2, buf, off, 2);
        off += 2;
        read = buf[off++];
        if(read != 3)
            throw new DecodeException("Missing ETX");
        if(off != end)
            throw new RuntimeException("off != end");
        // LEN and checksum mismatches are reported only after the whole frame has parsed, with
        // codes 2 and 1 respectively.
        if(actpdusize != pdusize)
            throw new DecodeException(2, "Incorrect header.LEN (got " + actpdusize + " expected " + pdusize + ")");
        if(decodedchecksum != checksum)
            throw new DecodeException(1, "Checksum compare failed (got " + decodedchecksum + " expected " + checksum + ")");
    }

    public final void decode(byte[] buf)
            throws DecodeException, ProtocolException
    {
        decode(buf, 0, buf.length);
    }

    public final void setObject(UcpObject obj)
            throws EncodeException
    {
        int t = obj.getProtocolOpType();
        // Two decimal digits limit the operation type to 0 to 99.
        if(t < 0 || t > 99)
            throw new IllegalArgumentException("Invalid Operation Type");
        
        protocolOpType = t;

        t = obj.getProtocolPduType();
        if(t != 79 && t != 82)
            throw new IllegalArgumentException("Invalid PDU Type");
        protocolPduType = t;
        // The object produces the body itself from the current protocol info. For a non-default
        // character set, setProtocolInfo must therefore come first.
        protocolFields = obj.encode(protocolInfo);
    }

    public final UcpObject getObject()
            throws DecodeException
    {
        // a response whose first field is "A" is a positive acknowledgement
        boolean isSuccess = protocolFields != null && protocolFields.length > 0 && protocolFields[0] != null && protocolFields[0].length == 1 && protocolFields[0][0] == 65;
        UcpObject ucpObject = null;
        // For operation types 1, 51, 52 and 53, an 'O' PDU gets the request class, and an 'R' PDU
        // gets the success or error class as isSuccess decides.
        switch(protocolOpType)
        {
            case 1:
                switch(protocolPduType)
                {
                    case 79:
                        ucpObject = new CallInputRequest();
                        break;
                    
                    case 82:
                        if(isSuccess)
                            ucpObject = new CallInputSuccess();
                        else
                            ucpObject = new CallInputError();
                        break;
                }
                break;
            
            case 51:
                switch(protocolPduType)
                {
                    case 79:
                        ucpObject = new SubmitShortMessageRequest();
                        break;
                    
                    case 82:
                        if(isSuccess)
                            ucpObject = new SubmitShortMessageSuccess();
                        else
                            ucpObject = new SubmitShortMessageError();
                        break;
                }
                break;
            
            case 52:
                switch(protocolPduType)
                {
                    case 79:
                        ucpObject = new DeliveryShortMessageRequest();
                        break;
                    
                    case 82:
                        if(isSuccess)
                            ucpObject = new DeliveryShortMessageSuccess();
                        else
                            ucpObject = new DeliveryShortMessageError();
                        break;
                }
                break;
           
            case 53:
                switch(protocolPduType)
                {
                    case 79:
                        ucpObject = new DeliveryNotificationRequest();
                        break;
                    
                    case 82:
                        if(isSuccess)
                            ucpObject = new DeliveryNotificationSuccess();
                        else
                            ucpObject = new DeliveryNotificationError();
                        break;
                }
                break;
        }
        // Other operation types fall back to generic holders that keep the type number. A PDU type
        // other than 'O' or 'R' is an error.
        if(ucpObject == null)
            switch(protocolPduType)
            {
                case 79:
                    ucpObject = new UnknownRequest(protocolOpType);
                    break;
                
                case 82:
                    ucpObject = new UnknownResponse(protocolOpType);
                    break;
                
                default:
                    throw new DecodeException("Unknown protocolPduType" + protocolPduType);
            }
        // The chosen object parses the body fields itself, so decode or setObject must have filled
        // them first.
        ucpObject.decode(protocolFields, protocolInfo);
        return ucpObject;
    }

    public int getTransactionReference()
    {
        return protocolTransactionRef;
    }

    public void setTransactionReference(int ref)
    {
        // The reference is written as two decimal digits, so only 0 to 99 fit.
        if(ref < 0 || ref > 99)
            throw new IllegalArgumentException("Invalid Transaction Ref");

        protocolTransactionRef = ref;
    }

    public int getProtocolPduType()
    {
        return protocolPduType;
    }

    public int getProtocolOpType()
    {
        return protocolOpType;
    }
}
