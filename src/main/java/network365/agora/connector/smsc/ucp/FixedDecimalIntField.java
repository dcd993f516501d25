/*
 * Writes and reads non-negative integers as fixed-width, zero-padded ASCII decimal digits, and the
 * byte count always equals the field width. Digits are filled from the right, so encode(42, 4)
 * yields "0042" and decoding "0042" gives 42.
 */
package network365.agora.connector.smsc.ucp;

public class FixedDecimalIntField
{
    public static final int getEncodeSize(int fieldwidth)
    {
        return fieldwidth;
    }

    public static final void encode(int value, int fieldwidth, byte[] buf, int off)
            throws EncodeException
    {
        if(value < 0)
            throw new EncodeException("Decimal integer must be positive");

        // Pre-decrementing fieldwidth makes i start at the last byte. Each pass peels off the
        // lowest digit, so leading positions the value does not reach become '0'.
        for(int i = --fieldwidth;i >= 0;--i)
        {
            int n = value % 10;
            value /= 10;
            buf[off + i] = (byte)('0' + n);
        }
        // Any remainder means the value needs more digits than the width allows. For example,
        // 12345 in width 4 leaves 1 here and fails.
        if(value != 0)
            throw new EncodeException("Decimal integer too large");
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
            // Only ASCII '0' to '9' are accepted. A sign, a space or any other byte aborts the
            // decode.
            int ch = (int)buf[off];
            if(ch >= 48 && ch <= 57)
                value = value * 10 + (ch - 48);
            else
                throw new DecodeException("Invalid character in decimal integer");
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
