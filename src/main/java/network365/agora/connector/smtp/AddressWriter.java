/*
 * Copies the address headers of a JavaMail message into the address properties of an Agora
 * Message, the reverse of AddressInfo. addressMessage reads the To, Cc, Bcc, From, Reply-To and
 * Sender headers. It converts each address through createAddress into an Agora Address of type
 * SMTP, and sets only the properties whose header is present and non-empty.
 */
package network365.agora.connector.smtp;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.extensions.smtp.SMTPProp;
import network365.agora.server.EventLogContext;

public class AddressWriter {

  private static final EventLogContext log =
    new EventLogContext("SMTP AddressWriter");


  // Addresses
  private Address[] fromAddresses;
  /**
   * These fields hold the headers of the last message passed to addressMessage and are overwritten
   * on every call.
   */
  private Address[] toAddresses;
  private Address[] ccAddresses;
  private Address[] bccAddresses;
  private Address[] replyToAddresses;
  private String[] sentRepresentingAddresses;



  public void addressMessage(Message message, javax.mail.Message mimeMessage)
  throws Exception {

    try {
      toAddresses = mimeMessage.getRecipients(javax.mail.Message.RecipientType.TO);
      ccAddresses = mimeMessage.getRecipients(javax.mail.Message.RecipientType.CC);
      bccAddresses = mimeMessage.getRecipients(javax.mail.Message.RecipientType.BCC);
      fromAddresses = mimeMessage.getFrom();
      replyToAddresses = mimeMessage.getReplyTo();
      sentRepresentingAddresses = mimeMessage.getHeader("Sender");

      // A Sender header makes its values the FROM list, and the first From address is demoted to
      // SENT_REPRESENTING, mirroring AddressInfo.addAddresses. Example: From B with Sender A gives
      // FROM A and SENT_REPRESENTING B.
      if (sentRepresentingAddresses != null && sentRepresentingAddresses.length > 0) {
        message.setPropertySetArray(Prop.FROM, getAgoraAddresses(sentRepresentingAddresses));
        if (fromAddresses != null && fromAddresses.length > 0) {
          message.setPropertySet(Prop.SENT_REPRESENTING, getAgoraAddresses(fromAddresses)[0]);
        }
      }
      else if (fromAddresses != null && fromAddresses.length > 0) {
        message.setPropertySetArray(Prop.FROM, getAgoraAddresses(fromAddresses));
      }

      if (toAddresses != null && toAddresses.length > 0) {
        message.setPropertySetArray(Prop.TO, getAgoraAddresses(toAddresses));
      }

      if (ccAddresses != null && ccAddresses.length > 0) {
        message.setPropertySetArray(SMTPProp.CC, getAgoraAddresses(ccAddresses));
      }

      if (bccAddresses != null && bccAddresses.length > 0) {
        message.setPropertySetArray(SMTPProp.BCC, getAgoraAddresses(bccAddresses));
      }

      if (replyToAddresses != null && replyToAddresses.length > 0) {
        // REPLY_TO holds one property set, so only the first Reply-To address is kept.
        message.setPropertySet(Prop.REPLY_TO, getAgoraAddresses(replyToAddresses)[0]);
      }

    }
    catch (MessagingException ex) {
      throw(new Exception("Error addressing message: " + ex));
    }
  }


  /**
   * Each element must be an InternetAddress; any other Address type makes the cast throw
   * ClassCastException.
   */
  private network365.agora.api.Address[] getAgoraAddresses (Address[] addresses) {
    network365.agora.api.Address[] result = new network365.agora.api.Address[addresses.length];
    for (int i = 0; i < addresses.length; i++) {
      InternetAddress currentInetAdd = (InternetAddress)addresses[i];
      result[i] = createAddress(currentInetAdd);
    }
    return(result);
  }

  /**
   * Sender values arrive as raw header strings and are parsed here. A single unparsable value
   * aborts the whole addressMessage call with a plain Exception.
   */
  private network365.agora.api.Address[] getAgoraAddresses(String[] addresses)
  throws Exception {
    network365.agora.api.Address[] result = new network365.agora.api.Address[addresses.length];
    for (int i = 0; i < addresses.length; i++) {
      try {
        InternetAddress currentInetAdd = new InternetAddress(addresses[i]);
        result[i] = createAddress(currentInetAdd);
      }
      catch (AddressException ex) {
        throw(new Exception("Error addressing message: " + ex));
      }
    }
    return(result);
  }


    private network365.agora.api.Address createAddress(InternetAddress internetAddress) {

        network365.agora.api.Address address = MessageFactory.createAddress();

        address.setString(Prop.ADDRESS_TYPE, "SMTP");
        // A null address or personal name leaves that property unset rather than storing null.
        if (internetAddress.getAddress() != null) {
            address.setString(Prop.ADDRESS, internetAddress.getAddress());
        }
        if (internetAddress.getPersonal() != null) {
            address.setString(SMTPProp.SMTP_FRIENDLYNAME,
                              internetAddress.getPersonal());
        }
        return(address);
    }

}
