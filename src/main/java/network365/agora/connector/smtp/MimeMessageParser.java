/*
 * Turns a received MIME message plus optional SMTP envelope data into an agora Message and hands
 * it to the agora session. processMessage drives the flow. convertMessage builds the message:
 * addresses first, then headers, then either DSN parsing or normal content with the envelope DSN
 * properties. sendAgoraMessage then retries the send with a rollback after each failure before
 * processMessage commits. Recipient handling merges body To/Cc/Bcc with envelope RCPT TO strings
 * into one TO array, using the ROUTABLE_RECIPIENT flag to mark which entries get delivery. Every
 * send, commit and rollback of an instance acts on the one session given to the constructor.
 */
package network365.agora.connector.smtp;

import java.io.IOException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.smtp.SMTPProp;
import network365.agora.server.EventLogContext;

public class MimeMessageParser {
    
	private static final EventLogContext log = new EventLogContext("SMTP MIME Message Parser");
    /**
     * Send attempts made by sendAgoraMessage before it gives up. The pause below follows every
     * failed attempt, including the last, so a message that never sends spends 3 x 5000 ms = 15
     * seconds sleeping.
     */
    private static final int NUMBER_OF_SEND_ATTEMPTS = 3;
    /**
     * Pause between send attempts in milliseconds, as passed to Thread.sleep.
     */
    private static final int SEND_ATTEMPT_DELAY = 5000;
    
    /**
     * Created once per parser and reused for every message this instance converts.
     */
    HeadersWriter headersWriter = new HeadersWriter();
    ContentWriter contentWriter = new ContentWriter();
    /**
     * Set only by the constructor; processMessage, sendAgoraMessage and rollbackSession all act on
     * this one session.
     */
    Session agoraSession = null;

    
    
    // Constructor
    public MimeMessageParser(Session session) {
        this.agoraSession = session;
    }
    
    /**
     * A DSN is parsed into the message by DsnParser and then gets neither the normal content nor
     * the envelope properties. An I/O or messaging error while detecting the DSN is only logged.
     * If that error comes after isDsnMessage is set, it propagates to the caller.
     */
    Message convertMessage(MimeMessage mimeMessage, SMTPInfo smtpInfo)
        throws MessagingException, Exception { 

        // Addresses are converted before headers and content; a MessagingException from a
        // recipient lookup in convertAddresses ends the conversion before anything else is
        // written.
        Message agoraMessage = MessageFactory.createMessage();
        
        log.debug("Addressing MDP message");
        convertAddresses(mimeMessage, smtpInfo, agoraMessage);
        
        log.debug("Adding mime headers to MDP message");
        headersWriter.addHeaders(agoraMessage, mimeMessage);
        
        log.debug("Processing message content");
        boolean isDsnMessage = false;
        try {
            // The content-type lookup shares the try with the DSN parse, so a failure reading the
            // type is only logged and the message is then handled as ordinary content.
            String contentType = mimeMessage.getContentType();
            if (ContentTypeTranslator.isDsnContentType(contentType)) {
                log.debug("Message is delivery status notification");
                isDsnMessage = true;
                DsnParser dsnParser = new DsnParser();
                // A DSN content type is expected to carry multipart content; a ClassCastException
                // from this cast is a runtime exception and is not caught by the handlers below.
                MimeMultipart mp = (MimeMultipart)mimeMessage.getContent();
                dsnParser.parse(agoraMessage, mp);
            }
        } 
        catch (IOException e) {
            if (isDsnMessage) {
                throw e;
            }
            log.debug(
                new StringBuffer(128).append(
                "Ignoring I/O exception during message conversion." +
                "  Exception: ").append(e.toString()).toString());
        } catch (MessagingException e) {
            if (isDsnMessage) {
                throw e;
            }
            log.debug(
                new StringBuffer(128).append(
                "Ignoring messaging exception during message conversion." +
                "  Exception: ").append(e.toString()).toString());
        }
        
        if (!isDsnMessage) {
            // Only process normal content is this is not a DSN message
            contentWriter.addContent(agoraMessage, mimeMessage);
            
            // Add any SMTP envelope information to the message properties
            if (smtpInfo != null) {
                addSmtpInfo(agoraMessage, smtpInfo);
            }
        }
        
        return agoraMessage;
    }

    /**
     * Fills TO, FROM, SENT_REPRESENTING and REPLY_TO on agoraMessage. Recipient lookups throw
     * MessagingException to the caller, while From, Sender and Reply-To lookup failures are only
     * traced and treated as absent. It is public and static, so it needs no parser instance.
     */
    public static void convertAddresses(javax.mail.Message mimeMessage,
        SMTPInfo smtpInfo, Message agoraMessage)
        throws MessagingException
    {
        // Retrieve all recpients from body and envelope and merge into a 
        // single recipient list with message body and recipient type
        // specified in the settings below.
        
        ArrayList recipientList = new ArrayList();
        // The numbers 0, 1 and 2 stand for TO, CC and BCC in this class, and every body recipient
        // starts with routable=false, so it is not delivered unless the envelope names it.
        appendAgoraRecipientAddresses(mimeMessage, javax.mail.Message.RecipientType.TO, 0, false, recipientList);
        appendAgoraRecipientAddresses(mimeMessage, javax.mail.Message.RecipientType.CC, 1, false, recipientList);
        appendAgoraRecipientAddresses(mimeMessage, javax.mail.Message.RecipientType.BCC, 2, false, recipientList);
        
        if (smtpInfo != null) {
            // If we have envelope information, process that too.
            // Body recipients that also appear in the envelope become
            // routable; envelope recipients NOT found in the body
            // recipients are added to the recipient list as routable
            // BCC recipients.
            
            mergeRoutableAddresses(recipientList, smtpInfo.getRcptTo());

        }
        
        // An empty list leaves TO unset rather than storing an empty array.
        if (recipientList.size() != 0) {
            Address[] recipientAddrs = (Address[])recipientList.toArray(new Address[0]);
            agoraMessage.setPropertySetArray(Prop.TO, recipientAddrs);
        }
        else {
            log.debug("Message has no body or envelope recipients");
        }
        
        // Retrieve from address or addresses
        
        javax.mail.Address[] fromAddrs = null;        
        try {
            fromAddrs = mimeMessage.getFrom();
            // An empty array is turned into null, so later code needs only a null test and can
            // always read fromAddrs[0] when the array is kept.
            if (fromAddrs != null && fromAddrs.length == 0) {
                fromAddrs = null;
            }        
        }
        catch (MessagingException e) {
            log.trace(
                new StringBuffer(128).append(
                    "Error retrieving From address from MIME message; " +
                    "ignoring.  Exception: ").append(e.toString()).toString());
        }
        
        // Retrieve sent representing address (if present)
        
        String[] sentRepStringAddrs = null;
        try {
            sentRepStringAddrs = mimeMessage.getHeader("Sender");
            if (sentRepStringAddrs != null && sentRepStringAddrs.length == 0) {
                sentRepStringAddrs = null;
            } 
        }
        catch (MessagingException e) {
            log.trace(
                new StringBuffer(128).append(
                "Error retrieving Sent-Representing address from MIME message; " +
                "ignoring.  Exception: ").append(e.toString()).toString());
        }
        
        // Example: From a@x with Sender b@x gives FROM=[b@x] and SENT_REPRESENTING=a@x; with no
        // Sender header, FROM holds every From address. A Sender value such as "Ann <b@x>" is
        // stored whole as the ADDRESS.
        if (sentRepStringAddrs != null) {
            // Sent representing address found -- that's who
            // goes in FROM and we'll add the MIME FROM as SENT_REPRESENTING.
            // The Sender header values are used as plain address strings.
            
            agoraMessage.setPropertySetArray(Prop.FROM,
                makeAgoraAddressArray(sentRepStringAddrs));
            
            // Only the first From address becomes SENT_REPRESENTING; any further From addresses
            // are dropped in this branch.
            if (fromAddrs != null) {
                agoraMessage.setPropertySet(
                    Prop.SENT_REPRESENTING, makeAgoraAddress(fromAddrs[0]));
            }
        }
        else {
            if (fromAddrs != null) {
                agoraMessage.setPropertySetArray(Prop.FROM,
                makeAgoraAddressArray(fromAddrs));
            }
        }
        
        // Retrieve reply-to addresses; note that even though RFC 822
        // allows multiple Reply-To addresses, we only retrieve the
        // first one.
        
        javax.mail.Address[] replyToAddrs = null;
        try {
            replyToAddrs = mimeMessage.getReplyTo();
            if (replyToAddrs != null && replyToAddrs.length == 0) {
                replyToAddrs = null;
            }
        }
        catch (MessagingException e) {
            log.trace(
                new StringBuffer(128).append(
                "Error retrieving Reply-To address from MIME message; " +
                "ignoring.  Exception: ").append(e.toString()).toString());
        }
        
        if (replyToAddrs != null) {
            // Reply-To is skipped when it equals the first From, personal name included. The
            // address part compares case-insensitively and the name case-sensitively, so "Ann
            // <a@x>" against "ann <A@X>" still sets REPLY_TO. The comparison is against From even
            // when Sender supplied FROM.
            if (fromAddrs == null ||
                compareAddress(fromAddrs[0], replyToAddrs[0], true) == false) {
                agoraMessage.setPropertySet(Prop.REPLY_TO,
                    makeAgoraAddress(replyToAddrs[0]));
            }
        }
    }
    
    /**
     * Appends one converted recipient per address of the given MIME type; when getRecipients
     * returns null because the header is absent, nothing is added.
     */
    private static void appendAgoraRecipientAddresses(javax.mail.Message mimeMessage,
        javax.mail.Message.RecipientType mimeRecipientType,
        int recipientType, boolean routable, ArrayList list)
        throws MessagingException
        
    {
        javax.mail.Address[] mimeAddrs = mimeMessage.getRecipients(mimeRecipientType);
        if (mimeAddrs != null) {
            int iMax = mimeAddrs.length;
            for (int i = 0; i < iMax; i++) {
                list.add(makeAgoraRecipientAddress(
                    mimeAddrs[i], recipientType, routable));
            }
        }
    }
    
    /**
     * Expects a non-null array. jMax is re-read for each envelope string, so BCC entries appended
     * earlier in this loop are searched too, and a repeated RCPT TO address matches its first copy
     * instead of being added twice. Example: body To a@x and Cc b@x with RCPT TO A@X and c@x
     * leaves a@x routable, b@x non-routable, and appends c@x as a routable BCC.
     */
    private static void mergeRoutableAddresses(ArrayList recipientList,
        String[] routableAddrStrs) {
        
        // Search all the routable addresses for an entry in the recipient
        // list.  If not found, add the routable address to the list as BCC.
        
        int iMax = routableAddrStrs.length;
        for (int i = 0; i < iMax; i++) {
            String routableAddrStr = routableAddrStrs[i];
            boolean found = false;
            
            int jMax = recipientList.size();
            for (int j = 0; j < jMax; j++) {
                Address addr = (Address)recipientList.get(j);
                String addrStr;
                try {
                    addrStr = addr.getString(Prop.ADDRESS);
                }
                catch (PropertyNotFoundException e) {
                    // A recipient without an ADDRESS property cannot match and is passed over.
                    continue;
                }
                if (compareAddress(addrStr, routableAddrStr) == true) {
                    log.debug(
                        new StringBuffer(128).append(
                        "RCPT recipient ").append(routableAddrStr).append(
                        " found in address list; enabling delivery.").toString());
                    // The inner loop keeps going after a match, so every body entry with the same
                    // address loses its non-routable flag.
                    found = true;
                    try {
                        // Removing the false flag returns the entry to the state
                        // addAgoraRecipientProps gives a routable address; the catch covers
                        // entries already without the flag, such as a second match.
                        addr.deleteProperty(Prop.ROUTABLE_RECIPIENT);
                    } catch (PropertyNotFoundException e) {
                        // ignore
                    }
                }
            }
            
            if (!found) {
                log.debug(
                    new StringBuffer(128).append(
                    "Adding RCPT to recipient ").append(routableAddrStr).append(
                    " as BCC recipient.").toString());
                // Type 2 with routable=true gives the new entry RECIPIENT_TYPE=2 and no
                // ROUTABLE_RECIPIENT property.
                recipientList.add(
                    makeAgoraRecipientAddress(routableAddrStr,
                    2, true));
            }
        }
    }
                    
    /**
     * Case-insensitive match used to pair envelope strings with body addresses; str1 must be
     * non-null.
     */
    public static boolean compareAddress(String str1, String str2) {
        return str1.equalsIgnoreCase(str2);
    }
    
    /**
     * Compares the address part case-insensitively and, when includeFriendlyName is set, the
     * personal name case-sensitively. An Address that is not an InternetAddress is compared by its
     * toString and has no name. Two null parts count as equal, while a null against a non-null
     * part does not.
     */
    public static boolean compareAddress(
        javax.mail.Address addr1, javax.mail.Address addr2, boolean includeFriendlyName) {
        
        String email1;
        String friendly1;

        if (addr1 instanceof InternetAddress) {
            InternetAddress inetAddr = (InternetAddress)addr1;
            email1 = inetAddr.getAddress();
            friendly1 = inetAddr.getPersonal();
        }
        else {
            email1 = addr1.toString();
            friendly1 = null;
        }
        
        String email2;
        String friendly2;
        if (addr2 instanceof InternetAddress) {
            InternetAddress inetAddr = (InternetAddress)addr2;
            email2 = inetAddr.getAddress();
            friendly2 = inetAddr.getPersonal();
        }
        else {
            email2 = addr2.toString();
            friendly2 = null;
        }
        
        if (email1 != null) {
            if (!email1.equalsIgnoreCase(email2)) {
                return false;
            }
        }
        else {
            if (email2 != null) {
                if (!email2.equalsIgnoreCase(email1)) {
                    return false;
                }
            }
        }
        
        if (includeFriendlyName) {
            if (friendly1 != null) {
                if (!friendly1.equals(friendly2)) {
                    return false;
                }
            }
            else {
                if (friendly2 != null) {
                    if (!friendly2.equals(friendly1)) {
                        return false;
                    }
                }
            }
        }
        
        return true;
    }
    
    private static Address makeAgoraRecipientAddress(
        javax.mail.Address mailAddr, int recipientType, boolean routable)
    {
        return addAgoraRecipientProps(makeAgoraAddress(mailAddr),
            recipientType, routable);
    }
    
    private static Address makeAgoraRecipientAddress(
        String mailStr, int recipientType, boolean routable)
    {
        return addAgoraRecipientProps(makeAgoraAddress(mailStr),
            recipientType, routable);
    }
    
    /**
     * Returns the same Address it was given, with only non-default values written. Example: a Cc
     * body recipient (1, false) gets RECIPIENT_TYPE=1 and ROUTABLE_RECIPIENT=false, while an
     * envelope-only BCC (2, true) gets only RECIPIENT_TYPE=2.
     */
    private static Address addAgoraRecipientProps(
        Address addr, int recipientType, boolean routable)
    {
        if (recipientType != 0) {
            // Only add recipient type if different than the default.
            addr.setInt(Prop.RECIPIENT_TYPE, recipientType);
        }
        
        if (!routable) {
            // Only add if message is not routable (default)
            addr.setBoolean(Prop.ROUTABLE_RECIPIENT, false);
        }
        
        return addr;
    }
    
    /**
     * Converts element by element into a new array of the same length; an empty input gives an
     * empty array.
     */
    private static Address[] makeAgoraAddressArray(
        javax.mail.Address[] mailAddrs) {
        
        int cAddrs = mailAddrs.length;
        Address[] addrs = new Address[cAddrs];
        for (int i = 0; i < cAddrs; i++) {
            addrs[i] = makeAgoraAddress(mailAddrs[i]);
        }
        
        return addrs;
    }
    
    private static Address[] makeAgoraAddressArray(
        String[] mailStrs) {
        
        int cAddrs = mailStrs.length;
        Address[] addrs = new Address[cAddrs];
        for (int i = 0; i < cAddrs; i++) {
            addrs[i] = makeAgoraAddress(mailStrs[i]);
        }
        
        return addrs;
    }

    /**
     * An InternetAddress is split into ADDRESS and SMTP_FRIENDLYNAME, each stored only when
     * non-null; any other Address type is flattened to its toString and handled as a plain string.
     */
    private static Address makeAgoraAddress(
        javax.mail.Address mailAddr) {
        
        if (mailAddr instanceof InternetAddress) {
            Address addr = MessageFactory.createAddress();
            
            addr.setString(Prop.ADDRESS_TYPE,
                "SMTP");
            
            InternetAddress inetAddr = (InternetAddress)mailAddr;
            
            String s = inetAddr.getAddress();
            if (s != null) {
                addr.setString(Prop.ADDRESS, s);
            }
            
            s = inetAddr.getPersonal();
            if (s != null) {
                addr.setString(SMTPProp.SMTP_FRIENDLYNAME, s);
            }
            
            return addr;
        }
        else {
            return makeAgoraAddress(mailAddr.toString());
        }
    }
    
    /**
     * The whole string becomes ADDRESS, with no parsing of a personal name.
     */
    private static Address makeAgoraAddress(
        String mailStr) {
        
        Address addr = MessageFactory.createAddress();
            
        addr.setString(Prop.ADDRESS_TYPE,
            "SMTP");
            
        addr.setString(Prop.ADDRESS, mailStr);

        return addr;
    }
    
    
    
   
    
    /**
     * Conversion errors propagate before any send and trigger no rollback. The "Cannot send"
     * exception is thrown inside the try, so it is caught below like any send or commit failure.
     * The session is then rolled back and a new Exception is thrown whose message holds the
     * original only as text, e.g. "Error sending mimemessage: java.lang.Exception: Cannot send
     * message to MDP queue".
     */
    void processMessage(MimeMessage mimeMessage, SMTPInfo smtpInfo)
        throws Exception {
        	
        Message agoraMessage = convertMessage(mimeMessage, smtpInfo);
        boolean messageSent = false;
        try {
            messageSent = sendAgoraMessage(agoraMessage);
            if (messageSent) {
                agoraSession.commit();
                log.debug("Message sent");
            }
            else {
                throw new Exception("Cannot send message to MDP queue");
            }
        }
        catch (Exception ex) {
            rollbackSession();
            throw new Exception("Error sending mimemessage: " + ex);
        }
    }
    
    /**
     * A ret of FULL, in any case, sets DSN_FULL_MESSAGE true and any other ret value sets it
     * false; an absent ret or envid leaves that property unset. Per-recipient data then goes onto
     * the TO array built by convertAddresses.
     */
    private void addSmtpInfo(
        Message agoraMessage, SMTPInfo smtpInfo) throws Exception {
        
        String ret = smtpInfo.getRet();
        String envid = smtpInfo.getEnvid();
        
        if (ret != null) {
            agoraMessage.setBoolean(SMTPProp.DSN_FULL_MESSAGE,
                ret.equalsIgnoreCase("FULL"));
        }
        if (envid != null) {
            agoraMessage.setString(SMTPProp.DSN_ENVELOPE_ID, envid);
        }

        addSmtpInfo(agoraMessage, smtpInfo, Prop.TO);
    }
    
    /**
     * ORCPT and NOTIFY values are looked up by each recipient's ADDRESS string; when ADDRESS is
     * missing, PropertySetUtil.getString yields null and that null is what the lookups receive.
     */
    private void addSmtpInfo(
        Message agoraMessage, SMTPInfo smtpInfo, int rcptTag) throws Exception {
     
        PropertySet[] rcpts = null;

        try {
            // Any Exception here leaves rcpts null and skips all per-recipient DSN data. The
            // recipients are the message's own, so the DSN properties set below stay on it.
            rcpts = agoraMessage.getPropertySetArrayReadOnly(rcptTag);
        } catch (Exception e) {}

        if (rcpts != null) {
            for (int i=0; i<rcpts.length; i++) {
                PropertySet address = rcpts[i];
                
                String smtpAddress = PropertySetUtil.getString(address, Prop.ADDRESS);
                String orcpt = smtpInfo.getOrcpt(smtpAddress);
                String notify = smtpInfo.getNotify(smtpAddress);
                
                if (orcpt != null) {
                    // A failure parsing ORCPT or setting either property is swallowed; if
                    // DsnParser.getAddress throws, neither ORIGINAL_ADDRESS nor FOLLOW_ON_ADDRESS
                    // is set.
                    try {
                        address.setPropertySet(
                            Prop.ORIGINAL_ADDRESS, DsnParser.getAddress(orcpt));
                        address.setBoolean(Prop.FOLLOW_ON_ADDRESS, true);
                    } catch (Exception e) {
                    }
                }
                
                if (notify != null) {
                    address.setBoolean(
                        Prop.DELIVERY_STATUS_REQUESTED,
                        getDeliveryStatusRequested(notify));
                }
            }
        }
    }
    
    /**
     * Any NOTIFY value other than NEVER, compared case-insensitively (for example
     * SUCCESS,FAILURE), counts as requesting delivery status.
     */
    private boolean getDeliveryStatusRequested(String notify) {
        return (!notify.equalsIgnoreCase("NEVER"));
    }
    
    private Address getAddress(String addr) throws Exception {
        Address address = MessageFactory.createAddress();
        address.setString(Prop.ADDRESS_TYPE, "SMTP");
        address.setString(Prop.ADDRESS, addr);
        return address;
    }

    /**
     * Returns true as soon as one send succeeds. After each failure the session is rolled back
     * before the pause, so each retry follows a rollback of the failed attempt.
     */
    private boolean sendAgoraMessage(Message agoraMessage) {
        boolean messageSent;
        log.debug("Sending message");
        for (int i = 1; i <= NUMBER_OF_SEND_ATTEMPTS; i++) {
            try {
                agoraSession.send(agoraMessage);
                messageSent = true;
                return messageSent;
            } catch (Exception e1) {
                log.debug("Error sending agora message (attempt=" + i + "): " + e1);
                rollbackSession();
                try {
                    Thread.sleep(SEND_ATTEMPT_DELAY);
                }
                catch (Exception e2) {
                }
            }
        }
        
        return false;
    }
    
    /**
     * Tolerates a null session and ignores rollback errors, so it can run inside catch blocks
     * without replacing the failure being handled.
     */
    private void rollbackSession() {
        try {
            if (agoraSession != null) {
                agoraSession.rollback();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so callers need no
     * checked-exception handling.
     */
    static Class loadClass(String className) {
    	try {
    		return Class.forName(className);
    	} catch (ClassNotFoundException ex) {
    		throw new NoClassDefFoundError(ex.getMessage());
    	}
    }   
}
