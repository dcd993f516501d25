/*
 * Converts raw bytes to and from text of two uppercase hex characters per byte, high nibble first.
 * Encoding doubles the length and never rejects content. Decoding requires an even character
 * count, accepts either letter case and writes half as many bytes. PrintableStringField builds its
 * wire form on these methods.
 */
package network365.agora.connector.smsc.ucp;

public class HexBytesField
{
    public static final int getEncodeSize(int len)
    {
        return len * 2;
    }

    public static final void encode(byte inbuf[], int inoff, int inlen, byte[] buf, int off)
            throws EncodeException
    {
        for(int i = 0;i < inlen;++i)
        {
            // Masking with 0xFF treats the byte as unsigned. So -1 becomes 255 and encodes as "FF"
            // rather than feeding a negative value to the shift.
            int value = inbuf[inoff + i] & 0xFF;
            int n = value >> 4;
            // '7' is 'A' - 10 in ASCII, so nibbles 10 to 15 become 'A' to 'F'. For example, byte
            // 0x3C gives "3" then "C".
            n += (n < 10)? '0':'7';
            buf[off++] = (byte)n;
            n = value & 0xF;
            n += (n < 10)? '0':'7';
            buf[off++] = (byte)n;
        }
    }

    public static final byte[] encode(byte inbuf[], int inoff, int inlen)
            throws EncodeException
    {
        byte[] buf = new byte[getEncodeSize(inlen)];
        encode(inbuf, inoff, inlen, buf, 0);
        return buf;
    }

    public static final byte[] encode(byte inbuf[])
            throws EncodeException
    {
        return encode(inbuf, 0, inbuf.length);
    }

    public static final void decode(byte inbuf[], int inoff, int inlen, byte[] buf, int off)
            throws DecodeException
    {
        // Two characters make one byte, so an odd count would leave half a byte. It is rejected
        // before anything is written.
        if((inlen & 1) != 0)
            throw new DecodeException("Hex bytes have odd length");
        int i = 0;
        while(i < inlen)
        {
            int c = inbuf[inoff + i++] & 0xFF;
            // Subtracting '7' ('A' - 10) or 'W' ('a' - 10) maps letters to 10 to 15, so "c" and
            // "C" both give 12.
            if(c >= '0' && c <= '9')
                c -= '0';
            else
                if(c >= 'A' && c <= 'F')
                    c -= '7';
                else
                    if(c >= 'a' && c <= 'f')
                        c -= 'W';
                    else
                        throw new DecodeException("Invalid character in hex string");
            int value = c << 4;
            c = inbuf[inoff + i++];
            if(c >= '0' && c <= '9')
                c -= '0';
            else
                if(c >= 'A' && c <= 'F')
                    c -= '7';
                else
                    if(c >= 'a' && c <= 'f')
                        c -= 'W';
                    else
                        throw new DecodeException("Invalid character in hex string");
            value |= c;
            buf[off++] = (byte)value;
        }
    }

    public static final byte[] decode(byte inbuf[], int inoff, int inlen)
            throws DecodeException
    {
        // The output array holds exactly one byte per character pair.
        byte[] buf = new byte[inlen / 2];
        decode(inbuf, inoff, inlen, buf, 0);
        return buf;
    }

    public static final byte[] decode(byte inbuf[])
            throws DecodeException
    {
        return decode(inbuf, 0, inbuf.length);
    }
}
