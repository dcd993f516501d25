package network365.agora.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * Provides a class that can be used to encode byte arrays and decode strings
 * using the base-64 representation.
 *
 * @see #encodeBytes(byte[])
 * @see #decodeAsString(String)
 */
public class Base64 {
    /**
     * The encoding used in strings.
     */
    private static final String ENCODING = "ISO8859_1";

    /**
     * The size of the buffer used when reading streams.
     */
    private static final int BUFFER_SIZE = 256;

    /**
     * This is where the work is done for base-64 encoding of byte arrays to
     * strings.
     *
     * @param bytes The byte array to be encoded.
     *
     * @return The encoded string.
     *
     * @exception Exception Thrown if the encoding failed.
     */
    public static String encodeBytes(byte[] bytes) throws Exception {
        try {
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();

            // The MimeUtility "base64" encoder produces MIME-style output that is broken into
            // lines of 76 characters separated by CRLF.
            OutputStream base64Stream = MimeUtility.encode(ostream, "base64");

            // Write the bytes and close the base-64 stream to which we're encoding.
            base64Stream.write(bytes);
            // Closing writes the final partial group and its padding. Reading ostream before this
            // would lose the last bytes of output.
            base64Stream.close();

            // Base-64 output is pure ASCII, so decoding it as ISO8859_1, one byte per char, loses
            // nothing. The encoder ends its last line with CRLF too; that is not part of the
            // encoding.
            return new String(ostream.toByteArray(), Base64.ENCODING).trim();
        } catch (IOException e) {
            // Only the cause's text is carried into the new Exception; its type and stack trace
            // are not kept.
            throw new Exception("I/O error base64-encoding byte array: " + e);
        } catch (MessagingException e) {
            throw new Exception("Error base64-encoding byte array: " + e);
        }
    }

    /**
     * This is where the work is done for base-64 encoding of strings to
     * strings.
     *
     * @param base64String The string to be encoded.
     *
     * @return The encoded string.
     *
     * @exception Exception Thrown if the encoding failed.
     */
    public static String encodeString(String base64String) throws Exception {
        try {
            // ISO8859_1 gives one byte per char. Characters above U+00FF cannot be represented and
            // are replaced by '?'.
            byte[] bytes = base64String.getBytes(Base64.ENCODING);

            return encodeBytes(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new Exception("Error base64-encoding byte array: " + e);
        }
    }

    /**
     * This where the work is done to decode base-64 strings into byte arrays.
     *
     * @param base64String The string that contains the base-64 encoded data.
     *
     * @return The decoded data.
     *
     * @exception Exception Thrown if the decoding or data transfer failed.
     */
    public static byte[] decodeAsBytes(String base64String) throws Exception {
        // Create a buffer for the transfer loop.
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            // Get an encoded byte array as well as the required output streams.
            byte[] bytes = base64String.getBytes(Base64.ENCODING);
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            ByteArrayInputStream istream = new ByteArrayInputStream(bytes);

            InputStream base64Stream = MimeUtility.decode(istream, "base64");

            // Transfer the decoding stream.
            int nBytes;

            // read returns -1 only at the end of the decoded data. Each partial read is written
            // using its actual byte count.
            while ((nBytes = base64Stream.read(buffer)) != -1) {
                ostream.write(buffer, 0, nBytes);
            }

            base64Stream.close();
            ostream.close();

            // Return the decoded data.
            return ostream.toByteArray();
        } catch (IOException e) {
            throw new Exception("I/O error base64-decoding string: " + e);
        } catch (MessagingException e) {
            throw new Exception("Error base64-decoding string: " + e);
        }
    }

    /**
     * This where the work is done to decode base-64 strings into strings.
     *
     * @param base64String The string that contains the base-64 encoded data.
     *
     * @return The decoded data as a string.
     *
     * @exception Exception Thrown if the decoding or data transfer failed.
     */
    public static String decodeAsString(String base64String) throws Exception {
        try {
            byte[] bytes = Base64.decodeAsBytes(base64String);

            // ISO8859_1 maps every byte value to a char, so any decoded bytes give a string
            // without loss.
            return new String(bytes, Base64.ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new Exception("Error base64-decoding string: " + e);
        }
    }
}
