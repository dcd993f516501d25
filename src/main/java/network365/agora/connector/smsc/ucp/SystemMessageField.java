/*
 * Passes a string of the form AdC, colon, SCTS through as US-ASCII bytes, checking its shape only
 * on encode. Decoding copies the bytes back into a string as they are.
 */
package network365.agora.connector.smsc.ucp;

import java.io.UnsupportedEncodingException;

public class SystemMessageField
{
    protected static final char SM_SEPARATOR = ':';

    public static final int getEncodeSize(String str)
    {
        return str.length();
    }

    public static final void encode(String str, byte[] buf, int off)
            throws EncodeException
    {
        int sep = str.indexOf(':');

        // The colon must sit at index 1 to 16, so the AdC part has 1 to 16 characters. indexOf
        // returning -1 or 0 both fail here.
        if(sep <= 0)
            throw new EncodeException("Missing separator character: ':'");
        if(sep > 16)
            throw new EncodeException("AdC field is too long");
        // Exactly 11 characters must follow the colon. For example, "123:ABCDEFGHIJK" has length
        // 15 and its colon at 3.
        if(str.length() - sep != 12)
            throw new EncodeException("Invalid length for SCTS field");

        try
        {
            byte[] tmp = str.getBytes("US-ASCII");
            System.arraycopy(tmp, 0, buf, off, tmp.length);
        }
        catch(UnsupportedEncodingException ex)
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
}
