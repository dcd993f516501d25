/*
 * Turns a delivery status notification, given as a multipart MIME body, into Agora message
 * properties. parse reads part 0 as the explanation text, part 1 as the delivery-status fields and
 * the optional part 2 as the original message. writeToMessage then copies what was gathered into
 * the message, with one Address for each recipient block. The parsed values live in instance
 * fields that parse fills in order and never clears, so each notification needs a new parser. The
 * static getAddress overloads also build Address objects from "type; address" strings on their
 * own.
 */
package network365.agora.connector.smtp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.extensions.smtp.SMTPProp;
import network365.agora.server.EventLogContext;
import network365.agora.utils.Rfc822Date;

class DsnParser
{
    //\=========================================================================
    // CLASS VARIABLES
    
    private static final String ENCODING = "ISO8859_1";

    private static final EventLogContext log
        = new EventLogContext("SMTP DSN Parser");
    

    //\=========================================================================
    // INSTANCE VARIABLES
    
    private String explanation = null;
    /**
     * Holds the text of part 2. It stays null when the report has only two parts, and is then not
     * written.
     */
    private String originalMsg = null;
    /**
     * Holds the per-message fields, keyed by the DsnName spelling. A repeated field keeps its last
     * value.
     */
    private Hashtable perMsgTable = new Hashtable();
    /**
     * Holds one Hashtable for each recipient block that contained a Final-Recipient field, in the
     * order the blocks appear.
     */
    private Vector rcptTableList = new Vector();

    /**
     * addField sets this when it sees a Final-Recipient line, and it is reset once the block is
     * stored. A non-null value at a blank line means the current block is kept.
     */
    private String currentFinalRcpt;

    
    //\=========================================================================
    // PUBLIC INSTANCE METHODS
    
    public DsnParser()
    {
    }
    
    /**
     * The steps must run in this order because writeToMessage reads every field filled before it.
     * Parts after index 2 are ignored. Read failures in part 1 are only logged, so such a report
     * still produces a message, with no recipients.
     */
    public void parse(Message agoraMessage, MimeMultipart multipart)
        throws Exception
    {
        try
        {
            int nAttachments = multipart.getCount();
            // Fewer than two parts means there is no delivery-status part to parse.
            if (nAttachments < 2)
            {
                throw new Exception(
                    "Delivery status notification message is badly formed (require at least two attachments)");
            }

            this.explanation = getAttachment(multipart, 0);

            parseDeliveryStatus(multipart);
        
            if (nAttachments > 2)
            {    
                this.originalMsg = getAttachment(multipart, 2);
                
            }
    
            writeToMessage(agoraMessage);
        }
        catch (MessagingException ex)
        {
            throw new Exception(
                new StringBuffer()
                .append("Error parsing delivery status notification: ")
                .append(ex)
                .toString());
        }
    }

    /**
     * Reads the whole part through its decoded input stream and maps each byte to one char via
     * ISO8859_1. Any failure is logged at debug level and rethrown with a prefix, which stops
     * parse.
     */
    private String getAttachment(MimeMultipart multipart, int index)
        throws Exception
    {
        String result = "";
        String errorMsg = "";
        try
        {
            BodyPart bp = multipart.getBodyPart(index);
            InputStream bpi = bp.getInputStream();
            byte[] buffer = new byte[256];
            int nBytes;
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            while ((nBytes = bpi.read(buffer)) != -1)
            {
                ostream.write(buffer, 0, nBytes);
            }
            bpi.close();
            ostream.close();
            result = new String(ostream.toByteArray(), ENCODING);
        }
        catch (Exception ex)
        {
            errorMsg = new StringBuffer()
                .append("Error getting attachment from DSN: ")
                .append(ex)
                .toString();
                
            log.debug(errorMsg);
            
            throw new Exception(errorMsg);
        }
        
        return result;
    }

    /**
     * Parses the delivery status section and collects the per-message
     * fields and the per-recipient field tables.
     */
    private void parseDeliveryStatus(MimeMultipart multipart)
    {
        try
        {
            BodyPart bp = multipart.getBodyPart(1);
            InputStream bpi = bp.getInputStream();
            // Lines here are decoded with the platform default charset, not ENCODING.
            BufferedReader reader = new BufferedReader(new InputStreamReader(bpi));
            try
            {
                // The first block, up to the first blank line, holds the per-message fields. Every
                // later block describes one recipient.
                boolean isPerMessage = true;
    
                // This stays true until a field line follows the last blank line, so a run of
                // blank lines ends a block only once and creates no empty tables.
                boolean isNewRcpt = true;
                Hashtable rcptTable = new Hashtable();
                this.currentFinalRcpt = null;
                
                String line;
                while ((line = reader.readLine()) != null)
                {
	                line = line.trim();
                    
                    if (isPerMessage)
                    {
                        // Process per message information
    	                if (line.length() == 0)
    	                {
    	                    isPerMessage = false;
    	                    continue;
    	                }
                        addField(line, perMsgTable, DsnName.PER_MSG_USED);
                    }
                    else
                    {
                        // Process per recipient information, recipients
                        // are delimited by blank lines.
                        if (line.length() == 0)
                        {
                            // For example, "Final-Recipient: rfc822; x", "Action: failed" and then
                            // a blank line store the table. "Action: delayed" followed by a blank
                            // line discards its table, because currentFinalRcpt is still null.
                            if (! isNewRcpt)
                            {
                                // Recipients without a Final-Recipient field
                                // are dropped.
                                
                                if (this.currentFinalRcpt != null)
                                {
                                    rcptTableList.add(rcptTable);
                                    this.currentFinalRcpt = null;
                                }
                                rcptTable = new Hashtable();
                            }
                            isNewRcpt = true;
                            continue;
                        }
                                
                        addField(line, rcptTable, DsnName.PER_RCPT_USED);
                        isNewRcpt = false;
                    }
                }
    
                // The input may end without a trailing blank line, so the last block is stored
                // here under the same Final-Recipient rule.
                if (! isNewRcpt)
                {
                    if (this.currentFinalRcpt != null)
                    {
                        rcptTableList.add(rcptTable);
                    }
                }
            }
            catch (IOException ex1)
            {
                // Read errors are logged and swallowed, and the recipients gathered before the
                // error are kept.
                log.debug(
                    new StringBuffer()
                    .append("Error parsing delivery status: ")
                    .append(ex1)
                    .toString());
            }
            finally
            {
                reader.close();
            }
        }
        catch (IOException ex)
        {
            log.debug(
                new StringBuffer()
                .append("Error parsing delivery status: ")
                .append(ex)
                .toString());
        }
        catch (MessagingException ex)
        {
            log.debug(
                new StringBuffer()
                .append("Error parsing delivery status: ")
                .append(ex)
                .toString());
        }
    }
    
    private void addField(String line, Hashtable table, String[] names)
    {
        // Lines without a colon are skipped. Only the first colon splits the line, so a value may
        // itself contain colons.
        int pos = line.indexOf(':');
                
        if (pos != -1)
        {
            String fieldName = line.substring(0, pos).trim();
            String fieldValue = line.substring(pos + 1).trim();

            for (int i = 0; i < names.length; i++)
            {
                // The match ignores case, and the value is stored under the DsnName spelling. For
                // example, "final-recipient : rfc822; x" becomes key Final-Recipient with value
                // "rfc822; x". A repeated field overwrites the earlier value.
                if (fieldName.equalsIgnoreCase(names[i]))
                {
                    table.put(names[i], fieldValue);
                    if (names[i].equals(DsnName.RCPT_FINAL_RCPT))
                    {
                        this.currentFinalRcpt = fieldValue;
                    }
                }
            }
        }
    }

    
    //\=========================================================================
    // PRIVATE INSTANCE METHODS
    
    /**
     * Writes the parsed delivery status information into
     * the message <code>agoraMessage</code>.
     */
    private void writeToMessage(Message agoraMessage)
        throws Exception
    {
        log.debug("Writing delivery status notification");

        String origEnvid = (String)perMsgTable.get(DsnName.MSG_ORIG_ENVID);
        String reportingMta = (String)perMsgTable.get(DsnName.MSG_REPORTING_MTA);
        String dsnGateway = (String)perMsgTable.get(DsnName.MSG_DSN_GATEWAY);
        String recFromMta = (String)perMsgTable.get(DsnName.MSG_RECFROM_MTA);        
        String arrival = (String)perMsgTable.get(DsnName.MSG_ARRIVAL_DATE);

        
        // Write per-message information to agora message
        
        agoraMessage.setString(Prop.CONTENT_TYPE, "message/delivery-status");
        // The text content is the original message from part 2, and it is left unset when that
        // part is absent.
        setMessageString(agoraMessage, Prop.TEXT_CONTENT, this.originalMsg);
        
        setMessageString(agoraMessage, SMTPProp.DSN_MSG_ORIG_ENVID, origEnvid);
        setMessageString(agoraMessage, SMTPProp.DSN_MSG_REPORTING_MTA, reportingMta);
        setMessageString(agoraMessage, SMTPProp.DSN_MSG_DSN_GATEWAY, dsnGateway);
        setMessageString(agoraMessage, SMTPProp.DSN_MSG_RECFROM_MTA, recFromMta);

        // An Arrival-Date that Rfc822Date cannot parse is dropped without logging.
        if (arrival != null)
        {
            try
            {
                Date arrivalDate = Rfc822Date.parse(arrival);
                agoraMessage.setDate(SMTPProp.DSN_MSG_ARRIVAL_DATE, arrivalDate);
            }
            catch (Exception ex1) { /* do nothing */ }
        }
        
        setMessageString(agoraMessage, SMTPProp.DSN_MSG_EXPLANATION, this.explanation);
        

        // Now write out each address within the message

        Address[] addresses = new Address[rcptTableList.size()];
        
        // Slot i holds the i-th stored recipient block, so the array has no gaps.
        for (int i = 0; i < (rcptTableList.size()); ++i)
        {
            try
            {
	            Hashtable rcptTable = (Hashtable)rcptTableList.elementAt(i);
	            addresses[i] = getAddress(rcptTable);
            }
            catch (Exception ex)
            {
                throw new Exception(
                    new StringBuffer()
                    .append("Error reading per-recipient information: ")
                    .append(ex)
                    .toString());
            }
        }

        agoraMessage.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, addresses);
    }

    private Address getAddress(Hashtable rcptTable)
        throws Exception
    {
        String origRcpt = (String)rcptTable.get(DsnName.RCPT_ORIG_RCPT);
        String finalRcpt = (String)rcptTable.get(DsnName.RCPT_FINAL_RCPT);        
        String action = (String)rcptTable.get(DsnName.RCPT_ACTION);
        String status = (String)rcptTable.get(DsnName.RCPT_STATUS);
        String remoteMta = (String)rcptTable.get(DsnName.RCPT_REMOTE_MTA);
        String diagnosticCode = (String)rcptTable.get(DsnName.RCPT_DIAGNOSTIC_CODE);
        String lastAttempt = (String)rcptTable.get(DsnName.RCPT_LAST_ATTEMPT_DATE);
        String willRetryUntil = (String)rcptTable.get(DsnName.RCPT_WILL_RETRY_DATE);
        
        // Each table stored by parseDeliveryStatus contains a Final-Recipient, so finalRcpt is
        // non-null on that path.
        Address address = getAddress(origRcpt, finalRcpt);
        if (action != null)
        {
            // The Action value is mapped to an int by getDeliveryStatus. An absent Action leaves
            // the property unset.
            address.setInt(Prop.DELIVERY_STATUS, getDeliveryStatus(action));
        }
        setAddressString(address, SMTPProp.DSN_RCPT_STATUS, status);
        setAddressString(address, SMTPProp.DSN_RCPT_REMOTE_MTA, remoteMta);
        setAddressString(address, SMTPProp.DSN_RCPT_DIAGNOSTIC_CODE, diagnosticCode);
        // Last-Attempt-Date goes to the generic delivery status timestamp, while Will-Retry-Until
        // keeps an SMTP-specific property.
        setDateField(address, Prop.DELIVERY_STATUS_TIMESTAMP, lastAttempt);
        setDateField(address, SMTPProp.DSN_RCPT_WILL_RETRY_DATE, willRetryUntil);
        
        return address;
    }

    static Address getAddress(String origRcpt, String finalRcpt)
        throws Exception
    {
        // The type parsed from finalRcpt is replaced by SMTP on the next line, while the original
        // address keeps its parsed type. For example, "rfc822; x" as the original recipient keeps
        // type rfc822, and the final address gets SMTP.
        Address address = getAddress(finalRcpt);
        address.setString(Prop.ADDRESS_TYPE, "SMTP");
        
        if (origRcpt != null)
        {
            address.setPropertySet(Prop.ORIGINAL_ADDRESS, getAddress(origRcpt));
            address.setBoolean(Prop.FOLLOW_ON_ADDRESS, true);
        }
        
        return address;
    }

    static Address getAddress(String addr)
        throws Exception
    {
            
        Address address = MessageFactory.createAddress();
        // addr must be non-null, since getAddressPair trims it first.
        String[] pair = getAddressPair(addr);
        address.setString(Prop.ADDRESS_TYPE, pair[0]);
        address.setString(Prop.ADDRESS, pair[1]);

        return address;
    }

    private static String[] getAddressPair(String addr)
    {
        String temp = addr.trim();
        int pos = temp.indexOf(';');
        if (pos == -1)
        {
            return new String[] {"SMTP", temp};
        }
        else
        {
            // Splits at the first ';' and trims the halves: "rfc822; x" gives type "rfc822"
            // and address "x". Without a ';', the type defaults to "SMTP".
            return new String[] {temp.substring(0, pos).trim(), temp.substring(pos+1).trim()};
        }
    }
    
    /**
     * Null values are skipped, so absent DSN fields leave their properties unset instead of being
     * stored as null.
     */
    private void setAddressString(Address address, int tag, String value)
    {
        if (value != null)
        {
            address.setString(tag, value);
        }
    }
    
    private void setMessageString(Message msg, int tag, String value)
    {
        if (value != null)
        {
            msg.setString(tag, value);
        }
    }
    
    // Map delivery status strings from the DSN to Agora constants.

    private int getDeliveryStatus(String action)
    {
        // The default of 2 covers failed and any action that is not recognized. delivered and
        // relayed give 0, and delayed and expanded give 1. The action is trimmed and lower-cased
        // first, so " Failed" gives 2.
        int result = 2;
        
        String temp = action.toLowerCase().trim();
        if (temp.equals("delivered"))
        {
            result = 0;
        }
        else if (temp.equals("delayed"))
        {
            result = 1;
        }
        else if (temp.equals("failed"))
        {
            result = 2;
        }
        else if (temp.equals("relayed"))
        {
            result = 0;
        }
        else if (temp.equals("expanded"))
        {
            result = 1;
        }
        
        return result;
    }
    
    private void setDateField(Address address, int tag, String dateStr)
    {
        // A date that is missing or cannot be parsed leaves the property unset.
        if (dateStr != null)
        {
            try
            {
                Date dateValue = Rfc822Date.parse(dateStr);
                address.setDate(tag, dateValue);
            }
            catch (Exception ex1)
            {
                // don't do anything
            }
        }
    }
}
