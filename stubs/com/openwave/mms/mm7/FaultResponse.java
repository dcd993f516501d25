// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// A SOAP Fault, or an HTTP error status, in answer to an MM7 request.
package com.openwave.mms.mm7;

public class FaultResponse extends Response
{
    private String faultCode;
    private String faultString;

    public FaultResponse(String faultCode, String faultString, String statusText, ErrorCode statusCode)
    {
        this.faultCode = faultCode;
        this.faultString = faultString;
        setStatusText(statusText);
        setStatusCode(statusCode);
    }

    public String getFaultCode()
    {
        return faultCode;
    }

    public String getFaultString()
    {
        return faultString;
    }
}
