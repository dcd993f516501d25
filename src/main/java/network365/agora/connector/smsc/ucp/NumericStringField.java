/*
 * Copies strings to and from bytes in US-ASCII, one byte per character, with the characters passed
 * through as given. One decode variant also enforces a maximum decoded length.
 */
package network365.agora.connector.smsc.ucp;

import java.io.UnsupportedEncodingException;

public class NumericStringField
{
    public static final int getEncodeSize(String str)
    {
        // The size equals the character count because US-ASCII encodes each char as one byte. The
        // caller's buffer must have this much room from off.
        return str.length();
    }

    public static final void encode(String str, byte[] buf, int off)
            throws EncodeException
    {
        try
        {
            byte[] tmp = str.getBytes("US-ASCII");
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
            return new String(buf, off, len, "US-ASCII");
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

    public static final String decode(byte[] buf, int maxlen)
            throws DecodeException
    {
        // The whole buffer is decoded first and its length compared afterwards, so a six-character
        // field with maxlen 5 fails.
        String decoded = decode(buf, 0, buf.length);
        if(decoded.length() > maxlen)
            throw new DecodeException("Maximum length for field exceeded");
        else
            return decoded;
    }
}
