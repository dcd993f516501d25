package network365.agora.connector.smsc.ucp;

import java.io.UnsupportedEncodingException;

/**
 * This class manages the encoding/decoding of decimal integer fields
 */
public class DecimalIntField {
    /**
     * Determine the number of bytes of data that will be emitted from an
     * encoder.
     * 
     * @param value
     *            The value to encode.
     * @return the encoded size of the field in bytes.
     */

    public static final int getEncodeSize(int value) {
        // The digit count, e.g. 123 gives 3 and 0 gives 1.
        return Integer.toString(value).length();
    }

    /**
     * Encode an integer in to the specified array.
     * 
     * @param value
     *            The value to encode.
     * @param buf
     *            The array to write the encoded value in to.
     * @param off
     *            The offset in to the specified array.
     * @exception EncodeException
     *                If encoding fails.
     */

    public static final void encode(int value, byte buf[], int off)
            throws EncodeException {
        // Zero passes; only values below zero are rejected.
        if (value < 0)
            throw new EncodeException("Decimal integer must be positive");

        try {
            // US-ASCII gives one byte per digit, so the length matches getEncodeSize.
            byte[] tmp = Integer.toString(value).getBytes("US-ASCII");
            System.arraycopy(tmp, 0, buf, off, tmp.length);
        } catch (UnsupportedEncodingException e) {
            throw new EncodeException("US-ASCII not supported");
        }
    }

    /**
     * Encode an integer in to a new array.
     * 
     * @param value
     *            The value to encode.
     * @return a new byte array containing the encoded value.
     * @exception EncodeException
     *                If encoding fails.
     */

    public static final byte[] encode(int value) throws EncodeException {
        byte[] buf = new byte[getEncodeSize(value)];
        encode(value, buf, 0);
        return buf;
    }

    /**
     * Decode a decimal integer from the specified array.
     * 
     * @param buf
     *            The array to read the decoded value from.
     * @param off
     *            The offset in to the specified array.
     * @param len
     *            The number of encoded bytes used to form the value.
     * @return the decoded integer
     * @exception DecodeException
     *                If decoding fails.
     */

    public static final int decode(byte[] buf, int off, int len)
            throws DecodeException {
        try {
            // parseInt accepts a leading sign, so "-5" decodes to -5. An empty field or a value
            // beyond int range, e.g. "2147483648", becomes DecodeException code 2.
            return Integer.parseInt(new String(buf, off, len, "US-ASCII"));
        } catch (NumberFormatException e) {
            throw new DecodeException(2, "Invalid integer format");
        } catch (UnsupportedEncodingException e) {
            throw new DecodeException(2, "US-ASCII not supported");
        }
    }

    /**
     * Decode a decimal integer from the specified array.
     * 
     * @param buf
     *            The array to read the decoded value from.
     * @return the decoded integer
     * @exception DecodeException
     *                If decoding fails.
     */

    public static final int decode(byte[] buf) throws DecodeException {
        // Decodes the whole array as one field.
        return decode(buf, 0, buf.length);
    }
}
