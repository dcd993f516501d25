/*
 * Joins an array of byte entries with a single separator byte, and splits such a buffer back
 * apart. A null entry encodes as nothing between its separators, and an empty field decodes to
 * null, so nulls survive a round trip.
 */
package network365.agora.connector.smsc.ucp;

public class ListField
{
    public static final int getEncodeSize(byte[][] list)
    {
        // A null or empty list encodes to zero bytes, with no separators at all.
        int listlen = list != null? list.length: 0;
        if(listlen == 0)
            return 0;

        // one separator between each pair of entries
        int len = listlen - 1;
        for(int i = 0;i < listlen;++i)
        {
            byte[] entry = list[i];
            if(entry != null)
                len += entry.length;
        }
        return len;
    }

    public static final void encode(byte[][] list, byte sep, byte[] buf, int off)
    {
        int listlen = list != null? list.length: 0;
        if(listlen == 0) return;
        for(int i = 0;i < listlen;++i)
        {
            byte[] entry = list[i];
            if(entry != null)
            {
                System.arraycopy(entry, 0, buf, off, entry.length);
                off += entry.length;
            }
            // The separator is written even after a null entry, so {"ab", null, "c"} encodes as
            // "ab//c", five bytes.
            if(i + 1 < listlen)
                buf[off++] = sep;
        }
    }

    public static final byte[] encode(byte[][] list, byte sep)
    {
        byte[] buf = new byte[getEncodeSize(list)];
        encode(list, sep, buf, 0);
        return buf;
    }

    public static final byte[][] decode(byte sep, byte[] buf, int off, int len)
    {
        if(buf == null || len <= 0)
            return new byte[0][];
        // n separators make n + 1 entries, so a trailing separator yields a final null entry.
        int listlen = 1;
        for(int i = 0,j = off;i < len;++i,++j)
            if(buf[j] == sep)
                ++listlen;
        byte[][] list = new byte[listlen][];
        for(int i = 0,j = off,k = off + len;i < listlen;++i)
        {
            while(j != k && buf[j] != sep)
                ++j;

            int fieldlen = j - off;
            if(fieldlen > 0)
            {
                byte[] tmp = new byte[fieldlen];
                System.arraycopy(buf, off, tmp, 0, fieldlen);
                list[i] = tmp;
            }
            // Stepping past the separator sets off to the start of the next entry. After the last
            // entry it lands one past the end, where nothing further is read.
            off = ++j;
        }
        return list;
    }

    public static final byte[][] decode(byte sep, byte[] buf)
    {
        return decode(sep, buf, 0, buf.length);
    }
}
