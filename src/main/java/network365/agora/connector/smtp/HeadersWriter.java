/*
 * Copies headers from a MIME message into properties of an agora Message, the inverse of
 * HeaderInfo. addHeaders sets the correlation ID, subject and sent date, then calls
 * addNonRfc822Headers for content type, ID and disposition, and addGenericHeaders for the full
 * header list. The first two write a property only when the MIME value is non-null, and a
 * MessagingException from any step is rethrown as a plain Exception.
 */
package network365.agora.connector.smtp;

import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.extensions.smtp.SMTPProp;
import network365.agora.server.EventLogContext;

public class HeadersWriter
{       
  private static final EventLogContext log = new EventLogContext("SMTP Headers Writer");
  
  public HeadersWriter()
  {
    super();
  }
  
  public void addHeaders(Message message, MimeMessage mimeMessage)
    throws Exception
  {
    try
    {
      String msgId = mimeMessage.getMessageID();
      
      if (msgId != null)
      {
        // The ID is prefixed with SMTP: and stored as a one-element array, e.g. <abc@host> becomes
        // SMTP:<abc@host>; the buffer is sized for the five added characters.
        msgId = new StringBuffer(msgId.length() + 5).append("SMTP:").append(msgId).toString();
        String[] id = {msgId};
        message.setStringArray(Prop.CORRELATION_ID, id);
      }
      
      if (mimeMessage.getSubject() != null)
      {
        message.setString(Prop.SUBJECT, mimeMessage.getSubject());
      }
      
      if (mimeMessage.getSentDate() != null)
        message.setDate(Prop.MESSAGE_SENT_TIMESTAMP, mimeMessage.getSentDate());


      addNonRfc822Headers(message, mimeMessage);
      addGenericHeaders(message, mimeMessage);
    }
    catch (MessagingException e)
    {
      throw new Exception("Error adding headers to message. " + e);
    }
  }
  
  public void addNonRfc822Headers(Message message, MimePart mimePart)
    throws Exception
  {
    try
    {
      if (mimePart.getContentType() != null)
      {
        ContentTypeTranslator.setAgoraContentType(message, mimePart);
      }
      if (mimePart.getContentID() != null)
      {
        message.setString(SMTPProp.CONTENT_ID, mimePart.getContentID());
      }
      if (mimePart.getDisposition() != null)
      {
        message.setString(SMTPProp.CONTENT_DISPOSITION,
          mimePart.getDisposition());
      }
    }
    catch (MessagingException e)
    {
      throw new Exception("Error adding non-RFC822 headers to message. " + e);
    }
  }
  
  public void addGenericHeaders(Message message, MimePart mimePart)
    throws Exception
  {
    try
    {
      // Every header is stored, including the non-generic ones that HeaderInfo skips when writing
      // back; names and values go into two parallel arrays of equal length, with repeats kept in
      // order.
      Enumeration headers = mimePart.getAllHeaders();
      Vector headerNames = new Vector();
      Vector headerValues = new Vector();
      
      while (headers.hasMoreElements())
      {
        Header header = (Header)headers.nextElement();
        headerNames.add(header.getName());
        headerValues.add(header.getValue());
        log.debug(header.getName() + "=" + header.getValue());
      }
      
      message.setStringArray(SMTPProp.MIME_HEADER_NAMES,
                              (String[])headerNames.toArray(new String[0]));
      message.setStringArray(SMTPProp.MIME_HEADER_VALUES,
                              (String[])headerValues.toArray(new String[0]));
    }
    catch (MessagingException e)
    {
      throw new Exception("Error adding generic headers to agora message. " + e);
    }
  }
}
