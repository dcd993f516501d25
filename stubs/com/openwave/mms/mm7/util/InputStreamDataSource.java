// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// A DataSource over a stream that is already open, e.g. an HTTP request body, for MimeMultipart.
package com.openwave.mms.mm7.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class InputStreamDataSource implements DataSource
{
    private InputStream in;
    private String contentType;

    public InputStreamDataSource(InputStream in, String contentType)
    {
        this.in = in;
        this.contentType = contentType;
    }

    /**
     * The stream, which the reader cannot close (MimeMultipart closes the stream it parsed, and a
     * socket must stay open for the reply).
     */
    public InputStream getInputStream()
    {
        return new FilterInputStream(in) {
            public void close()
            {
            }
        };
    }

    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("InputStreamDataSource is read-only");
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getName()
    {
        return "";
    }
}
