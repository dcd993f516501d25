package network365.agora.connector.smsc.ucp;

/**
 * This class manages the encoding/decoding of single byte fields
 */
public class ByteField {
    /**
     * Determine the number of bytes of data that will be emitted from an
     * encoder.
     * 
     * @return the encoded size of the field in bytes.
     */

    public static final int getEncodeSize() {
        // Always one byte. Both encode overloads and decode depend on this size.
        return 1;
    }

    /**
     * Encode a byte in to the specified array.
     * 
     * @param value
     *            the byte value to encode.
     * @param buf
     *            the array to write the encoded value in to.
     * @param off
     *            the offset in to the specified array.
     * @exception EncodeException
     *                If encoding fails.
     */

    public static final void encode(byte value, byte buf[], int off)
            throws EncodeException {
        // An off outside buf raises ArrayIndexOutOfBoundsException rather than EncodeException.
        buf[off] = value;
    }

    /**
     * Encode a byte in to a new array.
     * 
     * @param value
     *            the byte value to encode.
     * @return a new byte array containing the encoded value.
     * @exception EncodeException
     *                If encoding fails.
     */

    public static final byte[] encode(byte value) throws EncodeException {
        // Sized from getEncodeSize so the two encode overloads always agree.
        byte[] buf = new byte[getEncodeSize()];
        encode(value, buf, 0);
        return buf;
    }

    /**
     * Decode a byte from the specified array.
     * 
     * @param buf
     *            the array to read the decoded value from.
     * @param off
     *            the offset in to the specified array.
     * @param len
     *            the number of encoded bytes used to form the value.
     * @return the decoded byte value
     * @exception DecodeException
     *                If decoding fails.
     */

    public static final byte decode(byte[] buf, int off, int len)
            throws DecodeException {
        // An empty or multi-byte field is rejected with the default error code 2.
        if (len != 1)
            throw new DecodeException("Incorrect byte count in field");

        return buf[off];
    }

    /**
     * Decode a byte from the specified array.
     * 
     * @param buf
     *            the array to read the decoded value from.
     * @return the decoded byte value
     * @exception DecodeException
     *                If decoding fails.
     */

    public static final byte decode(byte[] buf) throws DecodeException {
        // Decodes the whole array, so the field must be exactly one byte long.
        return decode(buf, 0, buf.length);
    }
}
