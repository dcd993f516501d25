/*
 * Builds a delivery status notification into a MimeMessage from the properties of an agora
 * Message. parse assembles a multipart with the explanation text, a message/delivery-status part
 * from makeDeliveryStatus, and the original message text when there is one. It then rewrites the
 * resulting Content-Type through ContentTypeResolver. makeDeliveryStatus writes one per-message
 * field block and then one block per recipient, writing each field only when its value is
 * non-null, with help from getAddressString, getOrigRcpt, getAction and getDateField. The static
 * addressImplClass is filled on first use by classForName and shared by the two methods that read
 * address property sets.
 */
package network365.agora.connector.smtp;

import java.util.Date;
import java.util.Hashtable;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.smtp.SMTPProp;
import network365.agora.server.EventLogContext;
import network365.agora.utils.Rfc822Date;

/**
 * Constructs a delivery status notification message.
 */
class DsnWriter
{
  private static final EventLogContext log = new EventLogContext("SMTP DSN Writer");

  /**
   * Class of the address property sets, loaded on first need by getOrigRcpt or makeDeliveryStatus
   * and reused after that; if the class is missing, classForName raises NoClassDefFoundError,
   * which the surrounding catch (Exception) blocks do not catch.
   */
  static Class addressImplClass;
  
  public DsnWriter()
  {
    super();
  }
  
  /**
   * Fills mimeMessage with the DSN body built from agoraMessage. A MessagingException is rewrapped
   * as a plain Exception. Exceptions from makeDeliveryStatus, such as a missing reporting MTA or
   * recipient status, pass through unchanged and leave mimeMessage without the new content.
   */
  public void parse(MimeMessage mimeMessage, Message agoraMessage)
    throws Exception
  {
    String defaultExplanation = "";
    
    MimeBodyPart attachment1 = null;
    MimeBodyPart attachment2 = null;
    MimeBodyPart attachment3 = null;
    
    try
    {
      String explanation = PropertySetUtil.getString(agoraMessage, SMTPProp.DSN_MSG_EXPLANATION);
      String origMessage = PropertySetUtil.getString(agoraMessage, Prop.TEXT_CONTENT);
      
      // A missing explanation still yields an empty text/plain first part, so the multipart always
      // holds two or three parts.
      if (explanation == null)
        explanation = "";
      
      attachment1 = makeAttachment("text/plain", explanation);
      attachment2 = makeDeliveryStatus(agoraMessage);
      
      if (origMessage != null)
        attachment3 = makeAttachment("message/rfc822", origMessage);
        
      
      MimeMultipart mp = new MimeMultipart();
      
      mp.addBodyPart(attachment1);  // the human-readable explanation
      mp.addBodyPart(attachment2);  // the delivery status
      
      if (attachment3 != null)
        mp.addBodyPart(attachment3); // the original message (if specified)
      
      mimeMessage.setContent(mp);
      // saveChanges updates the headers from the multipart, so getContentType below returns the
      // multipart type with its boundary.
      mimeMessage.saveChanges();
      
      String cType = mimeMessage.getContentType();
      
      ContentTypeResolver ctResolver = new ContentTypeResolver();
      
      // ContentTypeResolver derives the final DSN Content-Type from the saved multipart type; the
      // second saveChanges then records that header in the message.
      String newContentType = ctResolver.getDsnContentType(cType);
  
      mimeMessage.setHeader("Content-Type", newContentType);
      mimeMessage.saveChanges();
    }
    catch (MessagingException e)
    {
      throw new Exception("Error parsing MIME DSN message: " + e);
    }
  }
  
  /**
   * Returns the Original-Recipient value, or null when the address is not a follow-on address, has
   * no original address, or that address has no ADDRESS value; every such failure is swallowed, so
   * the field is simply left out.
   */
  static String getOrigRcpt(Address address)
  {
    String origRcpt = null;
    boolean isFollowOn = false;
    
    try
    {
      isFollowOn = address.getBoolean(Prop.FOLLOW_ON_ADDRESS);
    }
    catch (Exception e) {} // not a follow-on address
    
    if (isFollowOn)
    {
      try
      {
        Address origAddr = (Address)address.getPropertySet(Prop.ORIGINAL_ADDRESS,
                              addressImplClass == null ?
                                addressImplClass = classForName("network365.agora.message.AddressImpl")
                              : addressImplClass);
        origRcpt = getAddressString(origAddr);
      }
      catch (Exception e) {}
    }
    return origRcpt;
  }

  /**
   * Wraps content as one body part with the given Content-Type. The header is set after setText
   * because setText installs its own text/plain type, which would replace a header set earlier.
   */
  private MimeBodyPart makeAttachment(String cType, String content)
    throws Exception
  {
    MimeBodyPart bodyPart = new MimeBodyPart();
    
    try
    {
      bodyPart.setText(content);
      bodyPart.setHeader("Content-Type", cType);
      return bodyPart;
    }
    catch (MessagingException e)
    {
      throw new Exception("Error making attachment: " + e);
    }
  }
  
  
  
  /**
   * Builds the message/delivery-status text: a per-message block, then a blank line and a field
   * block for each recipient, with every line ending in CRLF. It throws when the reporting MTA, or
   * a recipient's address, delivery status or status is missing. The arrival date, the recipient
   * list and all other fields are optional.
   */
  private MimeBodyPart makeDeliveryStatus(Message msg)
    throws Exception
  {
    MimeBodyPart bodyPart = new MimeBodyPart();
    Hashtable msgTable = new Hashtable();
    StringBuffer buffer = new StringBuffer();
  
    String origEnvid = PropertySetUtil.getString(msg, SMTPProp.DSN_MSG_ORIG_ENVID);
    String reportingMta = PropertySetUtil.getString(msg, SMTPProp.DSN_MSG_REPORTING_MTA);
    String dsnGateway = PropertySetUtil.getString(msg, SMTPProp.DSN_MSG_DSN_GATEWAY);
    String recFromMta = PropertySetUtil.getString(msg, SMTPProp.DSN_MSG_RECFROM_MTA);
  
    String arrivalDateStr = null;
    
    try
    {
      // An absent or unformattable arrival date leaves arrivalDateStr null, so Arrival-Date is
      // omitted.
      Date arrivalDate = msg.getDate(SMTPProp.DSN_MSG_ARRIVAL_DATE);
      arrivalDateStr = Rfc822Date.format(arrivalDate);
    }
    catch (Exception e) {}
  
    if (reportingMta == null)
      throw new Exception("No reporting MTA present; cannot construct DSN");
      
    PropertySet[] rcpts = null;
  
    try
    {
      // If the message has no recipient array, rcpts stays null and only the per-message block is
      // written.
      rcpts = msg.getPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS,
               addressImplClass == null
                ? addressImplClass = classForName("network365.agora.message.AddressImpl")
              : addressImplClass);
    }
    catch (Exception e) {} // no recipients in this delivery status
  
    // Fields go through a hashtable first so they can be emitted in the fixed order of
    // DsnName.PER_MSG_USED; a key not listed there is never written.
    putString(msgTable, "Original-Envelope-Id", origEnvid);
    putString(msgTable, "Reporting-MTA", reportingMta);
    putString(msgTable, "DSN-Gateway", dsnGateway);
    putString(msgTable, "Received-From-MTA", recFromMta);
    putString(msgTable, "Arrival-Date", arrivalDateStr);
  
    // Add the not-null values for the per-message overall delivery status --- in the
    // order indicated in DsnName.PER_MSG_USED
  
    for (int i = 0; i < DsnName.PER_MSG_USED.length; i++)
    {
      String key = DsnName.PER_MSG_USED[i];
      String value = (String)msgTable.get(key);
    
      if (value != null)
      {
        buffer.append(key);
        buffer.append(": ");
        buffer.append(value);
        buffer.append("\r\n");
      }
    }
  
    // Add the per-recipient delivery status
  
    if (rcpts != null)
    {
      for (int i = 0; i < rcpts.length; i++)
      {
        // Each element is cast to Address for the address helpers; e.g. address x@y with type SMTP
        // yields Final-Recipient: rfc822;x@y.
        Address address = (Address)rcpts[i];
        Hashtable rcptTable = new Hashtable();
      
        String finalRcpt = getAddressString(address);
      
        if (finalRcpt == null)
          throw new Exception("Final recipient not specified in delivery status notification");
      
        String origRcpt = getOrigRcpt(address);
      
        int deliveryStatus = 0;
        
        try
        {
          // A recipient without a delivery status aborts the whole DSN rather than being skipped.
          deliveryStatus = address.getInt(Prop.DELIVERY_STATUS);
        }
        catch (Exception e)
        {
          throw new Exception("Delivery status not specified for recipient: " + finalRcpt);
        }
      
        String action = getAction(deliveryStatus);
        String status = PropertySetUtil.getString(address, SMTPProp.DSN_RCPT_STATUS);
      
        if (status == null)
          throw new Exception("Status not specified in delivery status notification");
        
        String remoteMta = PropertySetUtil.getString(address, SMTPProp.DSN_RCPT_REMOTE_MTA);
        String diagnosticCode = PropertySetUtil.getString(address, SMTPProp.DSN_RCPT_DIAGNOSTIC_CODE);
        // Either date may be absent; getDateField then returns null and the field is left out.
        String lastAttemptStr = getDateField(address, Prop.DELIVERY_STATUS_TIMESTAMP);
        String willRetryStr = getDateField(address, SMTPProp.DSN_RCPT_WILL_RETRY_DATE);
        
        putString(rcptTable, "Original-Recipient", origRcpt);
        putString(rcptTable, "Final-Recipient", finalRcpt);
        putString(rcptTable, "Action", action);
        putString(rcptTable, "Status", status);
        putString(rcptTable, "Remote-MTA", remoteMta);
        putString(rcptTable, "Diagnostic-Code", diagnosticCode);
        putString(rcptTable, "Last-Attempt-Date", lastAttemptStr);
        putString(rcptTable, "Will-Retry-Until", willRetryStr);
      
        // Must separate per-recipient block(s) with a blank line.
      
        buffer.append("\r\n");
      
        // Add the not-null values for the per-recipient delivery status --- in the
        // order indicated in DsnName.PER_RCPT_USED
      
        for (int j = 0; j < DsnName.PER_RCPT_USED.length; j++)
        {
          // Same filter as the per-message block: only non-null values, in DsnName.PER_RCPT_USED
          // order.
          String key = DsnName.PER_RCPT_USED[j];
          String value = (String)rcptTable.get(key);
        
          if (value != null)
          {
            buffer.append(key);
            buffer.append(": ");
            buffer.append(value);
            buffer.append("\r\n");
          }
        }
      }
    }
  
    try
    {
      // As in makeAttachment, the Content-Type set after setText replaces its text/plain type.
      bodyPart.setText(buffer.toString());
      bodyPart.setHeader("Content-Type", "message/delivery-status");
      return bodyPart;
    }
    catch (MessagingException e)
    {
      throw new Exception("Error making delivery status attachment: " + e);
    }
  }
  
  /**
   * Skips null values, which Hashtable.put would reject with a NullPointerException; an absent key
   * later reads as null and its line is omitted.
   */
  private void putString(Hashtable table, String key, String value)
  {
    if (value != null)
      table.put(key, value);
  }
  
  /**
   * Formats an address as type;address. A null address returns null and a null ADDRESS throws. A
   * null or SMTP type becomes rfc822, so SMTP with x@y gives rfc822;x@y, while type FAX with 123
   * gives FAX;123.
   */
  private static String getAddressString(Address address) throws Exception
  {
    if (address == null)
      return null;
  
    StringBuffer buffer = new StringBuffer();
  
    String addrType = PropertySetUtil.getString(address, Prop.ADDRESS_TYPE);
    String addr = PropertySetUtil.getString(address, Prop.ADDRESS);
  
    // If there is no address, we cannot construct a valid address string, so
    // throw an exception.
    
    if (addr == null)
      throw new Exception("Invalid agora address");
  
    if ((addrType == null) || (addrType.equals("SMTP")))
      addrType = "rfc822";   // use proper MIME address type
    
    buffer.append(addrType);
    buffer.append(';');
    buffer.append(addr);
  
    return buffer.toString();
  }
  
  /**
   * Maps the numeric delivery status to the Action field: 0 gives delivered, 1 delayed and 2
   * failed; any other value is also reported as delayed.
   */
  private String getAction(int deliveryStatus)
  {
    switch (deliveryStatus)
    {
      case 0:
        return "delivered";
      
      case 1:
        return "delayed";
      
      case 2:
        return "failed";
  
      default: // invalid status
      
        return "delayed";
    }
  }

  /**
   * Formats a date property for a header, returning null when the property is missing or cannot be
   * formatted, so the caller drops the field.
   */
  private String getDateField(Address address, int tag)
  {
    String result = null;
    
    try
    {
      Date date = address.getDate(tag);
      result = Rfc822Date.format(date);
    }
    catch (Exception e) {}
    
    return result;
  }
  
  /**
   * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, so callers
   * need not declare it.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
