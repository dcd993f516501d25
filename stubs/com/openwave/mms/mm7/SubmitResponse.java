// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
package com.openwave.mms.mm7;

public class SubmitResponse extends Response
{
    private String messageID;

    public String getMessageID()
    {
        return messageID;
    }

    void setMessageID(String messageID)
    {
        this.messageID = messageID;
    }
}
