/*
 * Maps the address properties of an Agora Message onto JavaMail addresses for outgoing SMTP mail.
 * It also matches JavaMail recipients back to the message's recipient property sets. readAddresses
 * must run first: it stores the message, picks the character set, and fills the from, to, cc,
 * reply-to and sent-representing arrays that addAddresses later writes into a javax.mail.Message.
 * A missing or incomplete property is skipped silently rather than reported.
 * findRoutableRecipients and the static findUnroutableRecipients both consider only TO sets whose
 * routing identifier equals the message's own.
 */
package network365.agora.connector.smtp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.smtp.SMTPAddress;
import network365.agora.api.extensions.smtp.SMTPProp;
import network365.agora.server.EventLogContext;

/**
 * Each call to readAddresses or findRoutableRecipients replaces the stored message and character
 * set, so an instance reflects only the last message it was given.
 */
class AddressInfo {

  private static final EventLogContext log =
  new EventLogContext ("SMTP AddressInfo");



  /**
   * Used only by addAddresses, to supply a From address when the message yields none.
   */
  private SMTPInitiator smtpInitiator;

  /**
   * Stays null until readAddresses or findRoutableRecipients runs; addAddresses refuses to work
   * while it is null.
   */
  private Message message = null;

  /**
   * Chosen by getCharSet and passed to every InternetAddress built in getInternetAddresses, where
   * it encodes the friendly name.
   */
  private String charSet;

  // Addresses
  private SMTPAddress[] fromAddresses;
  /**
   * To and cc both come from the single TO property list, split by recipient type in
   * sortRecipients; after readAddresses each array is non-null but may be empty.
   */
  private SMTPAddress[] toAddresses;
  private SMTPAddress[] ccAddresses;
  private SMTPAddress[] replyToAddresses;
  /**
   * Holds zero or one address, because readSingleAddress reads a single property set.
   */
  private SMTPAddress[] sentRepresentingAddresses;


  public AddressInfo (SMTPInitiator smtpInitiator) {
    this.smtpInitiator = smtpInitiator;
  }


  public void readAddresses (Message message) {

    // Must be stored before getCharSet and the readers below run, since they all read this field
    // rather than the parameter.
    this.message = message;

    // Determine the character set to use
    charSet = getCharSet();

    // FROM is a list property, so the message may yield several From addresses.
    fromAddresses = readMultiAddress(Prop.FROM);

    ArrayList toAddressList = new ArrayList();
    ArrayList ccAddressList = new ArrayList();

    // Fills both lists in one pass over the TO property; neither list is touched if TO or the
    // routing identifier is missing.
    sortRecipients(message, toAddressList, ccAddressList);

    // Move into arrays for addressing messages
    toAddresses = (SMTPAddress[])toAddressList.toArray(new SMTPAddress[0]);
    ccAddresses = (SMTPAddress[])ccAddressList.toArray(new SMTPAddress[0]);

    // Reply-to is a single property set, so this yields an array of length 0 or 1.
    replyToAddresses = readSingleAddress(Prop.REPLY_TO);

    sentRepresentingAddresses = readSingleAddress(Prop.SENT_REPRESENTING);
  }

  /**
   * For each JavaMail address, in order, adds the first TO property set that findMatchingAddress
   * accepts. An address with no match adds nothing, so the result can be shorter than
   * smtpAddresses; the same address given twice adds the same set twice. If the message lacks TO
   * or a routing identifier, the result is empty.
   */
  public static PropertySet[] findUnroutableRecipients (Message message,
    Address[] smtpAddresses) {

    ArrayList result = new ArrayList ();

    try {
      // Retrieve recipients from which to compare
      //
      PropertySet[] addresses = message.getPropertySetArrayReadOnly(Prop.TO);
      int routingId = message.getInt (Prop.ROUTING_IDENTIFIER);

      int iMax = smtpAddresses.length;
      for (int i=0; i < iMax; i++) {
        PropertySet addr = findMatchingAddress (addresses,
          routingId, smtpAddresses[i]);
        if (addr != null) {
          result.add (addr);
        }
      }
    }
    catch (PropertyNotFoundException ignored) {
      // none found .. return whatever was found
    }

    // An empty list gives a zero-length array, never null.
    return ((PropertySet[])result.toArray (new PropertySet[0]));
  }

  /**
   * Returns the first set that passes four tests in turn: the same routing id, an address type
   * accepted by SMTPAddress.isAddressType, an address equal to the search address ignoring case,
   * and a friendly name that matches exactly or is absent on both sides. A set missing any tested
   * property throws and is skipped.
   */
  private static PropertySet findMatchingAddress (PropertySet[] addresses,
    int routingId, Address search) {

    // search tokens
    String email;
    String friendly;

    // Only an InternetAddress carries a personal name. Any other Address uses its toString form as
    // the address and has no friendly name, so it matches only sets without one.
    if (search instanceof InternetAddress) {
      InternetAddress inet = (InternetAddress)search;
      email = inet.getAddress ();
      friendly = inet.getPersonal ();
    }
    else {
      email = search.toString ();
      friendly = null;
    }

    // find any match
    //
    int iMax = addresses.length;
    for (int i=0; i < iMax; i++) {
      PropertySet addr = addresses[i];

      try {
        // routing id
        int id = addr.getInt (Prop.ROUTING_IDENTIFIER);
        if (id != routingId)
          continue;

        // address type
        String s = addr.getString (Prop.ADDRESS_TYPE);
        if (! SMTPAddress.isAddressType (s))
          continue;

        // email address
        s = addr.getString (Prop.ADDRESS);
        if (! s.equalsIgnoreCase (email))
          continue;

        // friendly name
        boolean hasFriendly = addr.containsProperty (SMTPProp.SMTP_FRIENDLYNAME);
        // Example: a search address with personal name "Bob" matches a set whose friendly name is
        // "Bob", but not one with "bob" or with none. A search address with no personal name
        // matches only a set that has no friendly name at all.
        if (friendly != null) {
          if (! hasFriendly) continue;
          s = addr.getString (SMTPProp.SMTP_FRIENDLYNAME);
          if (! s.equals (friendly)) continue;
        }
        else {
          if (hasFriendly)
            continue;
        }

        return (addr); // !!! FOUND !!!
      }
      catch (PropertyNotFoundException ignored) {
        // no problem ... next
      }
    }

    // not found
    return (null);
  }

  /**
   * Builds one InternetAddress for each TO set with the message's routing id and address type
   * SMTP; the friendly name is optional. It also stores the message and resets charSet, which
   * getInternetAddresses then uses.
   */
  public InternetAddress[] findRoutableRecipients (Message message) {

    // 1. Determine the character set to use
    this.message = message;
    charSet = getCharSet();

    SMTPAddress[] rcptToAddresses;

    ArrayList rcptToAddressList = new ArrayList();

    try {
      // EXCEPTION: PropertyNotFoundException
      PropertySet[] addresses =
        message.getPropertySetArrayReadOnly(Prop.TO);

      // EXCEPTION: PropertyNotFoundExecption
      int messageRoutingId = message.getInt(Prop.ROUTING_IDENTIFIER);

      int len = addresses.length;
      for (int i = 0; i < len; i++) {
        try {
          // A set lacking the routing id, type or address throws here; the inner catch drops just
          // that set and the loop continues.
          if (   addresses[i].getInt(Prop.ROUTING_IDENTIFIER)
                 == messageRoutingId
              && addresses[i].getString(Prop.ADDRESS_TYPE).equals("SMTP" )) {

            String friendlyName = null;
            try {
              friendlyName = addresses[i].getString(SMTPProp.SMTP_FRIENDLYNAME);
            }
            catch (PropertyNotFoundException pnfe) {
              // No friendly name for this address
            }
            rcptToAddressList.add(
              new SMTPAddress( addresses[i].getString(Prop.ADDRESS),
                               friendlyName) );
          }
        }
        catch (PropertyNotFoundException pnfe) {
          // Address is incomplete
        }
      }
    }
    catch (PropertyNotFoundException pnfe) {
      // No addresses
    }

    // Move into internet addresses for addressing messages
    rcptToAddresses =
      (SMTPAddress[])rcptToAddressList.toArray(new SMTPAddress[0]);

    // If the chosen character set cannot be used, getInternetAddresses returns an empty array
    // instead of partial results.
    return(getInternetAddresses(rcptToAddresses));
  }

  /**
   * Precondition: readAddresses has run for the intended message, since every address array used
   * here is filled there. A MessagingException is rewrapped as a plain Exception carrying its
   * text.
   */
  public void addAddresses(javax.mail.Message emailMessage)
    throws Exception {

    if (message == null)
      throw(new Exception("No message specified from which to read addresses"));

    try {
      // Empty lists are skipped, so no empty recipient header is added.
      if (toAddresses.length > 0) {
        emailMessage.addRecipients(javax.mail.Message.RecipientType.TO,
                                   getInternetAddresses(toAddresses));
      }
      if (ccAddresses.length > 0) {
        emailMessage.addRecipients(javax.mail.Message.RecipientType.CC,
                                   getInternetAddresses(ccAddresses));
      }

      InternetAddress[] fromInetAddresses = new InternetAddress[0];
      InternetAddress[] senderInetAddresses = new InternetAddress[0];
      // When a sent-representing address exists, it becomes From and the message's own from
      // addresses go to Sender. Example: from A with sent-representing B gives From B and Sender
      // A.
      if (sentRepresentingAddresses.length > 0) {
        fromInetAddresses = getInternetAddresses(sentRepresentingAddresses);
        senderInetAddresses = getInternetAddresses(fromAddresses);
      }
      else {
        fromInetAddresses = getInternetAddresses(fromAddresses);
      }
      // The initiator's default is the last fallback; if it returns null, no From header is added.
      if (fromInetAddresses.length == 0) {
        InternetAddress inetFromAddress = smtpInitiator.getDefaultFromAddress();
        if (inetFromAddress != null) {
          fromInetAddresses = new InternetAddress[] { inetFromAddress };
        }
      }
      if (fromInetAddresses.length > 0) {
        emailMessage.addFrom(fromInetAddresses);
      }
      if (senderInetAddresses.length > 0) {
        // setHeader replaces any existing Sender header with the first sender, and each further
        // sender is appended as another Sender header.
        emailMessage.setHeader("Sender", senderInetAddresses[0].toString());
        for (int i = 1; i < senderInetAddresses.length; i++) {
          emailMessage.addHeader("Sender", senderInetAddresses[i].toString());
        }
      }

      if (replyToAddresses.length > 0) {
        // setReplyTo replaces rather than adds, unlike the recipient calls above.
        emailMessage.setReplyTo(getInternetAddresses(replyToAddresses)
                                );
      }
    }
    catch (MessagingException e) {
      throw(new Exception("Error adding addresses to e-mail: " + e));
    }
  }

    /**
     * Reads a list-valued address property and keeps only sets of type SMTP; a missing friendly
     * name becomes a null personal name. A set missing its type or address is skipped, and a
     * missing property gives an empty array.
     */
    private SMTPAddress[] readMultiAddress(int tag) {

      ArrayList addressList = new ArrayList();

      try {
        PropertySet[] addresses =
          message.getPropertySetArrayReadOnly(tag);

        for (int i = 0; i < addresses.length; i++) {
          try {
            if (addresses[i].getString(Prop.ADDRESS_TYPE).equals("SMTP")) {
              if (addresses[i].containsProperty(SMTPProp.SMTP_FRIENDLYNAME)) {
                addressList.add(new SMTPAddress(
                                  addresses[i].getString(Prop.ADDRESS),
                                  addresses[i].getString(SMTPProp.SMTP_FRIENDLYNAME)));
                }
                else {
                  addressList.add(new SMTPAddress(
                                    addresses[i].getString(Prop.ADDRESS), null));
                }
              }
            }
            catch (PropertyNotFoundException pnfe) { }
          }
      }
      catch (PropertyNotFoundException pnfe) { }

      return ( (SMTPAddress[])addressList.toArray(new SMTPAddress[0]) );
    }

    /**
     * Same conversion as readMultiAddress for a single-valued property, giving an array of length
     * 0 or 1. A non-SMTP type or any missing property gives the empty array.
     */
    private SMTPAddress[] readSingleAddress(int tag) {

        PropertySet address;

        try {
            address = message.getPropertySetReadOnly(tag);

            if (address.getString(Prop.ADDRESS_TYPE).equals("SMTP")) {
                if (address.containsProperty(SMTPProp.SMTP_FRIENDLYNAME)) {
                    return(new SMTPAddress[] {
                           new SMTPAddress(address.getString(Prop.ADDRESS),
                                           address.getString(SMTPProp.SMTP_FRIENDLYNAME))});
                }
                else {
                    return(new SMTPAddress[] {new SMTPAddress(address.getString(Prop.ADDRESS),
                                            null)});
                }
            }
        }
        catch (PropertyNotFoundException pnfe) { }

        return(new SMTPAddress[0]);
    }

    /**
     * Splits the TO property sets of type SMTP between the two lists passed in, appending to
     * whatever they already hold.
     */
    private void sortRecipients (Message message,
                                 ArrayList toAddressList,
                                 ArrayList ccAddressList) {

        try {
            PropertySet[] addresses =
                message.getPropertySetArrayReadOnly(Prop.TO);

            // Recipients are only sorted when the message has a routing id
            message.getInt(Prop.ROUTING_IDENTIFIER);

            for (int i = 0; i < addresses.length; i++) {
                try {
                    if (addresses[i].getString(Prop.ADDRESS_TYPE).equals("SMTP")) {
                        SMTPAddress address;
                        if (addresses[i].containsProperty(SMTPProp.SMTP_FRIENDLYNAME)) {
                            address = new SMTPAddress(addresses[i].getString(Prop.ADDRESS),
                                                      addresses[i].getString(SMTPProp.SMTP_FRIENDLYNAME));
                        }
                        else {
                            address = new SMTPAddress(addresses[i].getString(Prop.ADDRESS),
                                                      null);
                        }

                        if (addresses[i].containsProperty(Prop.RECIPIENT_TYPE)) {
                            // Recipient type 1 goes to cc and type 2 is dropped. Any other value
                            // goes to TO, as does a set without a recipient type.
                            switch (addresses[i].getInt(Prop.RECIPIENT_TYPE)) {

                                case 1:
                                    ccAddressList.add(address);
                                    break;

                                case 2:
                                    // discard
                                    break;

                                default:
                                    // Any other recipient type is treated as TO
                                    toAddressList.add(address);
                                    break;
                            }
                        }
                        else {
                          toAddressList.add(address);
                        }
                    }
                }
                catch (PropertyNotFoundException pnfe) {
                    // Address is incomplete -- skip it
                }
            }
        }
        catch (PropertyNotFoundException pnfe) { }
    }


    /**
     * Converts position by position, so result[i] corresponds to addresses[i]. One
     * UnsupportedEncodingException discards every address already built and returns an empty
     * array.
     */
    private InternetAddress[] getInternetAddresses(
            SMTPAddress[] addresses) {

        InternetAddress[] result = new InternetAddress[addresses.length];

        try {

            for (int i=0; i<addresses.length; i++) {
                result[i] = new InternetAddress(addresses[i].getAddress(),
                                                addresses[i].getFriendlyName(),
                                                charSet);
            }
        }
        catch (UnsupportedEncodingException e) {
            log.debug("UnsupportedEncodingException in getInternetAddresses: " + e);
            result = new InternetAddress[0];
        }
        return(result);
    }

    /**
     * Uses the message's CHARACTER_SET value if the JVM can encode with it; otherwise, or if the
     * property is absent, the default is used.
     */
    private String getCharSet() {

        String result = null;

        if (message.containsProperty(Prop.CHARACTER_SET)) {
            try {
                result = message.getString(Prop.CHARACTER_SET);
            }
            catch (PropertyNotFoundException e) { }
        }

        if (result == null) {
            // No Charset property in message -- use default
            result = getDefaultCharSet();
        }
        else {
            // Property exists, see if specified charset is okay
            try {
                // Encoding a short fixed string tests the name: getBytes throws
                // UnsupportedEncodingException for a charset the JVM does not know.
                String test = "abc";
                test.getBytes(result);
            }
            catch (UnsupportedEncodingException e) {
                // Charset not supported -- use default
                log.warn("Character set " + result + "not supported");
                result = getDefaultCharSet();
            }
        }
        return(result);
    }

    private String getDefaultCharSet() {
        // ISO-8859-1 is a charset every Java platform must support, so the fallback cannot fail
        // the same test.
        return("ISO-8859-1");
    }
}
