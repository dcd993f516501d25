// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
package com.openwave.mms.mm7.soap;

public class SOAPException extends Exception
{
    public SOAPException(String message)
    {
        super(message);
    }
}
