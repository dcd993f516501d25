// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
package com.openwave.mms.mm7.soap;

public class SOAPBody
{
    private SOAPMethod method;

    public SOAPBody()
    {
    }

    public SOAPMethod getMethod()
    {
        return method;
    }

    public void setMethod(SOAPMethod method)
    {
        this.method = method;
    }
}
