// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// An MM7 SubmitReq (VASP to MMSC): recipients, transaction, VASP, subject and content.
package com.openwave.mms.mm7;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import com.openwave.mms.content.ContentException;

public class SubmitRequest extends Request
{
    public enum MessageClass { PERSONAL, INFORMATIONAL, ADVERTISEMENT, AUTO }

    public enum ChargedParty { SENDER, RECIPIENT, BOTH, NEITHER }

    public enum Priority { LOW, NORMAL, HIGH }

    private Vector recipients = new Vector();
    private String transactionID = "";
    private String vaspID = "";
    private String subject = "";
    private MimeBodyPart content;

    public SubmitRequest()
    {
    }

    public void addRecipients(Vector recipients) throws APIException
    {
        for (Iterator it = recipients.iterator(); it.hasNext();) {
            Object r = it.next();
            if (!(r instanceof Recipient))
                throw new APIException("Not a recipient: " + r);
            this.recipients.add(r);
        }
    }

    public void setTransactionID(String transactionID)
    {
        this.transactionID = transactionID;
    }

    public void setVaspID(String vaspID)
    {
        this.vaspID = vaspID;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    /**
     * Sets the message content: a MimeMultipart (e.g. multipart/related), a MimeBodyPart, or null
     * for none. It is sent as the MIME part the SOAP Content element refers to.
     */
    public void setContent(Object content) throws ContentException, MessagingException, IOException, APIException
    {
        if (content == null) {
            this.content = null;
        } else if (content instanceof MimeBodyPart) {
            this.content = (MimeBodyPart) content;
        } else if (content instanceof MimeMultipart) {
            this.content = new MimeBodyPart();
            this.content.setContent((MimeMultipart) content);
        } else {
            throw new ContentException("Unsupported content: " + content.getClass().getName());
        }
    }

    Vector getRecipients()
    {
        return recipients;
    }

    String getTransactionID()
    {
        return transactionID;
    }

    String getVaspID()
    {
        return vaspID;
    }

    String getSubject()
    {
        return subject;
    }

    MimeBodyPart getContent()
    {
        return content;
    }
}
