// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
package com.openwave.mms.content;

public class ContentException extends Exception
{
    public ContentException(String message)
    {
        super(message);
    }
}
