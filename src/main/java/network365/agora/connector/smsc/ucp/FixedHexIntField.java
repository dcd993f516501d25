/*
 * Writes and reads non-negative integers as fixed-width, zero-padded hexadecimal digits, one byte
 * per digit. Encoding emits uppercase letters, while decoding also accepts lowercase. So
 * encode(255, 4) gives "00FF", and both "00FF" and "00ff" decode to 255.
 */
package network365.agora.connector.smsc.ucp;

public class FixedHexIntField
{
    public static final int getEncodeSize(int fieldwidth)
    {
        return fieldwidth;
    }

    public static final void encode(int value, int fieldwidth, byte[] buf, int off)
            throws EncodeException
    {
        if(value < 0)
            throw new EncodeException("Hex integer must be positive");
        // Digits are produced least significant first, into the rightmost free position. A value
        // still left after width digits means it does not fit.
        for(int i = --fieldwidth;i >= 0;--i)
        {
            int n = value % 16;
            value /= 16;
            // For 10 to 15, adding 'A' - 10 maps to 'A' to 'F'. For 0 to 9, adding '0' gives the
            // digit character.
            n += (n < 10)? '0':('A' - 10);
            buf[off + i] = (byte)n;
        }
        if(value != 0)
            throw new EncodeException("Hex integer too large");
    }

    public static final byte[] encode(int value, int fieldwidth)
            throws EncodeException
    {
        byte[] buf = new byte[fieldwidth];
        encode(value, fieldwidth, buf, 0);
        return buf;
    }

    public static final int decode(int fieldwidth, byte[] buf, int off, int len)
            throws DecodeException
    {
        if(len < fieldwidth)
            throw new DecodeException("Insufficient bytes to decode field");
        int value = 0;
        while(fieldwidth > 0)
        {
            int ch = (int)buf[off];
            if(ch >= '0' && ch <= '9')
                ch = ch - '0';
            else
                if(ch >= 'A' && ch <= 'F')
                    ch = ch - 'A' + 10;
                else
                    if(ch >= 'a' && ch <= 'f')
                        ch = ch - 'a' + 10;
                    else
                        throw new DecodeException("Invalid character in hex integer");
            // The accumulator shifts by one hex digit per character, so "1F" becomes 1 * 16 + 15 =
            // 31.
            value = value * 16 + ch;
            --fieldwidth;
            ++off;
        }
        return value;
    }

    public static final int decode(int fieldwidth, byte[] buf)
            throws DecodeException
    {
        return decode(fieldwidth, buf, 0, buf.length);
    }
}
