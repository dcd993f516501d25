/*
 * Carries a string as the hex form of its US-ASCII bytes, so each character costs two bytes on the
 * wire. For example, "Hi" encodes as "4869". Decoding reverses both steps through HexBytesField.
 */
package network365.agora.connector.smsc.ucp;

import java.io.UnsupportedEncodingException;

public class PrintableStringField
{
    public static final int getEncodeSize(String str)
    {
        // Two output bytes per character, matching the hex expansion done in encode.
        return HexBytesField.getEncodeSize(str.length());
    }

    public static final void encode(String str, byte[] buf, int off)
            throws EncodeException
    {
        // A '/' anywhere in the input is refused before any bytes are written.
        if(str.indexOf('/') >= 0)
            throw new EncodeException("Cannot contain a '/' character");
        
        try
        {
            byte[] tmp = str.getBytes("US-ASCII");
            tmp = HexBytesField.encode(tmp);
            System.arraycopy(tmp, 0, buf, off, tmp.length);
        }
        catch(UnsupportedEncodingException uee)
        {
            throw new EncodeException("US-ASCII not supported");
        }
    }

    public static final byte[] encode(String str)
            throws EncodeException
    {
        byte[] buf = new byte[getEncodeSize(str)];
        encode(str, buf, 0);
        return buf;
    }

    public static final String decode(byte[] buf, int off, int len)
            throws DecodeException
    {
        try
        {
            // Hex decoding fails on an odd length or on non-hex characters before the ASCII step
            // runs.
            byte[] tmp = HexBytesField.decode(buf, off, len);
            return new String(tmp, "US-ASCII");
        }
        catch(UnsupportedEncodingException uee)
        {
            throw new DecodeException("US-ASCII not supported");
        }
    }

    public static final String decode(byte[] buf)
            throws DecodeException
    {
        return decode(buf, 0, buf.length);
    }
}
