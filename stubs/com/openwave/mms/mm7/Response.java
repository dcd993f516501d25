// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// The common fields of an MM7 response: status, transaction and MM7 version.
package com.openwave.mms.mm7;

public abstract class Response
{
    private ErrorCode statusCode;
    private String statusText;
    private String mm7Version = "5.3.0";
    private String transactionID;

    public ErrorCode getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(ErrorCode statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getStatusText()
    {
        return statusText;
    }

    public void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    public String getMM7Version()
    {
        return mm7Version;
    }

    void setMM7Version(String mm7Version)
    {
        if (mm7Version != null && mm7Version.length() > 0)
            this.mm7Version = mm7Version;
    }

    public String getTransactionID()
    {
        return transactionID;
    }

    void setTransactionID(String transactionID)
    {
        this.transactionID = transactionID;
    }
}
