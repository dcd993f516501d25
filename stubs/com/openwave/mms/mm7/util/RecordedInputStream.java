// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// Passes the bytes of the stream it wraps through unchanged.
package com.openwave.mms.mm7.util;

import java.io.FilterInputStream;
import java.io.InputStream;

public class RecordedInputStream extends FilterInputStream
{
    public RecordedInputStream(InputStream in)
    {
        super(in);
    }
}
