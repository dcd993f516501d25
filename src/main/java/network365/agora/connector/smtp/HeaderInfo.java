/*
 * Copies properties of an agora Message onto the headers of a MIME part, the reverse of
 * HeadersWriter. addHeaders stores the message and part in instance fields and writes Message-ID
 * and Subject through setHeaderString. It then adds the Date, the content headers and the generic
 * headers. addNonRfc822Headers also stores both fields, so it can be called alone.
 */
package network365.agora.connector.smtp;

import java.text.FieldPosition;
import java.util.Date;
import java.util.HashSet;

import javax.mail.MessagingException;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.extensions.smtp.SMTPProp;
import network365.agora.server.EventLogContext;

/**
 * Manages all the header information for processing MIME messages.
 */
class HeaderInfo
{
  /** All headers which are *not* generic; these are handled specially */
  private static final String[] NON_GENERIC_HEADERS =
  {
    "From",
    "To",
    "Sent-Representing",
    "Content-Type",
    "Content-ID",
    "Content-Disposition",
    "Content-Transfer-Encoding",
    "Message-ID",
    "Subject",
    "Date",
  };

  private static final int INITIAL_STRING_BUFFER_LENGTH = 128;

  private static final EventLogContext log = new EventLogContext("SMTP HeaderInfo");


  /** Set of non-generic header names, for excluding generic processing */
  private static HashSet nonGenericHeaders = new HashSet();

  static {
    for (int i = 0; i < NON_GENERIC_HEADERS.length; i++)
      nonGenericHeaders.add(NON_GENERIC_HEADERS[i]);
  }

  private static MailDateFormat mailDateFormat = new MailDateFormat();

  /**
   * Current source and target for setHeaderString; both must be set before it runs, as addHeaders
   * and addNonRfc822Headers do.
   */
  private Message message = null;

  private MimePart mimePart = null;

  public HeaderInfo()
  {
    super();
  }

  public void addHeaders(Message message, MimeMessage mimeMessage)
    throws Exception
  {
    this.message = message;
    this.mimePart = mimeMessage;
    setHeaderString("Message-ID", Prop.MESSAGE_ID);
    setHeaderString("Subject", Prop.SUBJECT);
    addMessageSentTimestamp(message, mimeMessage);
    addNonRfc822Headers(message, mimeMessage);
    addGenericHeaders(message, mimeMessage);
  }

  /**
   * Writes the Date header from the sent timestamp, falling back to the current time when the
   * property is absent; any other failure from getDate propagates.
   */
  public void addMessageSentTimestamp(Message message, MimePart mimePart)
    throws Exception
  {
    // Retrieve the date or create a date and time

    Date date = new Date();

    try
    {
      date = message.getDate(Prop.MESSAGE_SENT_TIMESTAMP);
    }
    catch (PropertyNotFoundException pnfe)
    {}

    mimePart.setHeader("Date", mailDateFormat.format(date, new
      StringBuffer(INITIAL_STRING_BUFFER_LENGTH), new FieldPosition(0)).toString());
  }

  public void addNonRfc822Headers(Message message, MimePart mimePart)
    throws Exception
  {
    this.message = message;
    this.mimePart = mimePart;

    try
    {
      // If the content type cannot be built, Content-Type is left as it was rather than failing
      // the message.
      String mimeContentType = ContentTypeTranslator.getMimeContentType(message);

      if (mimeContentType != null)
        mimePart.setHeader("Content-Type", mimeContentType);
    }
    catch (Exception e)
    { // cannot construct the content type
    }

    setHeaderString("Content-ID", SMTPProp.CONTENT_ID);

    // skip Content-Transfer-Encoding --- this gets set automatically when we set
    // the body

    setHeaderString("Content-Disposition", SMTPProp.CONTENT_DISPOSITION);
  }

  /**
   * Copies the stored name and value arrays as headers, pairing them by index and stopping at the
   * shorter array, so 3 names and 2 values give 2 headers. Names in nonGenericHeaders are matched
   * case-sensitively and skipped. Because setHeader replaces earlier values, a repeated name keeps
   * only its last value. A missing array adds nothing, and a MessagingException is only logged.
   */
  public void addGenericHeaders(Message message, MimePart mimePart)
    throws Exception
  {
    try
    {
      String[] headerNames = message.getStringArray(SMTPProp.MIME_HEADER_NAMES);
      String[] headerValues = message.getStringArray(SMTPProp.MIME_HEADER_VALUES);

      int nHeaders = headerNames.length;

      if (nHeaders > headerValues.length)
        nHeaders = headerValues.length;

      for (int i = 0; i < nHeaders; i++)
      {
        // If the header name is not in our set of non-generic headers, we can just
        // drop it in.

        if (!nonGenericHeaders.contains(headerNames[i]))
        {
          mimePart.setHeader(headerNames[i], headerValues[i]);
        }
      }
    }
    catch (PropertyNotFoundException pnfe)
    {}
    catch (MessagingException e)
    {
      log.debug("Error adding generic headers to MIME message: " + e);
    }
  }

  /**
   * Sets one header from a string property when the message contains it. A
   * PropertyNotFoundException from the read is ignored, and a MessagingException is rethrown with
   * the header name.
   */
  private void setHeaderString(String headerName, int tag)
    throws Exception
  {
    if (message.containsProperty(tag))
    {
      try
      {
        String s = message.getString(tag);
        mimePart.setHeader(headerName, s);
      }
      catch (PropertyNotFoundException e) {}
      catch (MessagingException e)
      {
        throw new Exception("Error adding header '" + headerName + "' to MIME message");
      }
    }
  }
}
