package network365.agora.connector.smsc.ucp;

import java.io.UnsupportedEncodingException;

import network365.agora.charset.gsm.GsmCharset;

/**
 * This class manages the encoding/decoding of coded string fields
 */
public class CodedStringField {
    /**
     * Determine the number of bytes of data that will be emitted from an
     * encoder.
     * 
     * @param value
     *            the value to encode.
     * @param pi
     *            the protocol information context object.
     * @return the encoded size of the field in bytes.
     */

    public static final int getEncodeSize(String value, ProtocolInformation pi) {
        // "gsm7bit" selects GsmCharset. Any other name goes to String.getBytes, so it must be a
        // charset name Java recognises.
        String codeSet = pi.getCharacterSet();
        try {
            byte[] tmp;

            // Is GSM used?
            if (codeSet.equals("gsm7bit")) {
                // Use custom charset for GSM 7-bit
                GsmCharset gsmCs = new GsmCharset();
                // The same false flag is passed here, in encode and in decode, so sizing, encoding
                // and decoding convert alike.
                tmp = gsmCs.toBytes(value, false);
            } else
                // Use standard charset for other sets
                tmp = value.getBytes(codeSet);

            // The size is the hex size of the converted bytes. An unsupported set yields 0, and
            // encode then throws before writing.
            return HexBytesField.getEncodeSize(tmp.length);
        } catch (UnsupportedEncodingException ex) {
            // Unsupported code set: report zero size
            return 0;
        }
    }

    /**
     * Encode a value in to the specified array.
     * 
     * @param value
     *            the value to encode.
     * @param buf
     *            the array to write the encoded value in to.
     * @param off
     *            the offset in to the specified array.
     * @param pi
     *            the protocol information context object.
     * @exception EncodeException
     *                If encoding fails.
     */

    public static final void encode(String value, byte[] buf, int off,
            ProtocolInformation pi) throws EncodeException {
        // This must convert exactly as getEncodeSize does, or the copy length will not match the
        // buffer the two-argument encode allocates.
        String codeSet = pi.getCharacterSet();
        try {
            byte[] tmp;

            // Is GSM used?
            if (codeSet.equals("gsm7bit")) {
                // Use custom charset for GSM 7-bit
                GsmCharset gsmCs = new GsmCharset();
                tmp = gsmCs.toBytes(value, false);
            } else
                // Use standard charset for other sets
                tmp = value.getBytes(codeSet);

            // Encode in hex
            tmp = HexBytesField.encode(tmp);

            // buf needs room for the full hex length from off; otherwise arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(tmp, 0, buf, off, tmp.length);
        } catch (UnsupportedEncodingException ex) {
            if (codeSet.equals("gsm7bit"))
                throw new EncodeException(
                        "Failed to encode data as GSM 7-bit character set");
            else
                throw new EncodeException("Failed to encode data using '"
                        + codeSet + "' character set");
        }
    }

    /**
     * Encode a string in to a new array.
     * 
     * @param value
     *            the value to encode.
     * @param pi
     *            the protocol information context object.
     * @return a new byte array containing the encoded value.
     * @exception EncodeException
     *                If encoding fails.
     */

    public static final byte[] encode(String value, ProtocolInformation pi)
            throws EncodeException {
        // The value is converted twice, once to size the buffer and once to fill it.
        byte[] buf = new byte[getEncodeSize(value, pi)];
        encode(value, buf, 0, pi);
        return buf;
    }

    /**
     * Decode a string from the specified array.
     * 
     * @param buf
     *            the array to read the decoded value from.
     * @param off
     *            the offset in to the specified array.
     * @param len
     *            the number of encoded bytes used to form the value.
     * @param pi
     *            the protocol information context object.
     * @return the decoded value
     * @exception DecodeException
     *                If decoding fails.
     */

    public static final String decode(byte[] buf, int off, int len,
            ProtocolInformation pi) throws DecodeException {
        // This reverses encode: hex is decoded first, then the bytes are converted with the
        // character set.
        String codeSet = pi.getCharacterSet();
        try {
            // Decode hex
            byte[] tmp = HexBytesField.decode(buf, off, len);

            // Is GSM used?
            if (codeSet.equals("gsm7bit")) {
                // Use custom charset for GSM 7-bit
                GsmCharset gsmCs = new GsmCharset();
                return gsmCs.toString(tmp, false);
            } else
                // Use standard charset for other sets
                return new String(tmp, codeSet);
        } catch (UnsupportedEncodingException ex) {
            if (codeSet.equals("gsm7bit"))
                throw new DecodeException(
                        "Failed to decode data as GSM 7-bit character set");
            else
                throw new DecodeException("Failed to decode data using '"
                        + codeSet + "' character set");
        }
    }

    /**
     * Decode a string from the specified array.
     * 
     * @param buf
     *            the array to read the decoded value from.
     * @param pi
     *            the protocol information context object.
     * @return the decoded value
     * @exception DecodeException
     *                If decoding fails.
     */

    public static final String decode(byte[] buf, ProtocolInformation pi)
            throws DecodeException {
        // Decodes the whole array as one field.
        return decode(buf, 0, buf.length, pi);
    }
}
