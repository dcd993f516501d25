package network365.agora.server;

import java.util.Date;

import network365.agora.api.AuthenticationException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.QueueNotFoundException;
import network365.agora.api.TransactionAbortedException;
import network365.agora.api.server.MessageLogProp;

import org.jdom.Element;

/**
 * Singleton utility class for logging pertinent information about messages 
 * sent, retrieved, deleted, re-routed or unroutable via the Agora service.
 * Log entries are sent to a MQ queue through a client connection using
 * a service account specified by the log configuration.
 */

public class MessageLog
    extends Log
{
    /**
     * All settings are static, so every MessageLog instance reads and writes the same account,
     * queues and schema.
     */
    private static                              MessageLog messageLog;
    
    private static                              String accountName;
    private static                              String queueName;
    private static                              String unroutableQueueName;
    private static                              int logSchema;
    

    private static final String                 MESSAGE_LOG_CATEGORY = 
        "valista.mdp.MessageLog";
    private static final String                 DEFAULT_MESSAGE_LOG_FILE =
        "messages.log";
    private static final int                    DEFAULT_MESSAGE_LOG_LEVEL =
        1;
    private static final String                 DEFAULT_MESSAGE_LOG_ACCOUNT =
        "messagelogger";
    private static final String                 DEFAULT_MESSAGE_LOG_QUEUE =
        "inbox";
    private static final String                 DEFAULT_MESSAGE_LOG_UNROUTABLE_QUEUE =
        "unroutable";
    private static final int                    DEFAULT_MESSAGE_LOG_SCHEMA =
        Schema.FULL_MESSAGE;
    
    private static final int                    INITIAL_STRING_BUFFER_LENGTH = 256;
    private static final String                 MESSAGE_SUMMARY_FIELD_DELIMITER =
        " ";
    private static final String                 MESSAGE_SUMMARY_ADDRESS_DELIMITER =
        ", ";
    private static final String                 MESSAGE_SUMMARY_ADDRESS_TYPE_DELIMITER =
        ":";
    private static final String                 MESSAGE_SUMMARY_REASON =
        "Reason: ";
    private static final String                 MESSAGE_SUMMARY_TIMESTAMP =
        "Timestamp: ";
    private static final String                 MESSAGE_SUMMARY_ORIGINATOR =
        "Originator: ";
    private static final String                 MESSAGE_SUMMARY_RECIPIENTS =
        "Recipients: ";
    private static final String                 MESSAGE_SUMMARY_RECIPIENT_TYPE_TO =
        "To";
    private static final String                 MESSAGE_SUMMARY_RECIPIENT_TYPE_CC = 
        "Cc";
    private static final String                 MESSAGE_SUMMARY_RECIPIENT_TYPE_BCC =
        "Bcc";
    private static final String                 MESSAGE_SUMMARY_RECIPIENT_TYPE_UNKNOWN =
        "Unknown";
    private static final String                 MESSAGE_SUMMARY_INVALID_ADDRESS =
        "Invalid";
    private static final String                 MESSAGE_SUMMARY_ACCOUNT =
        "Account: ";
    private static final String                 MESSAGE_SUMMARY_OPTIONAL_TEXT =
        "Opt: ";
    
    static final String                         OBJECT_ELEMENT_NAME = "messagelog";
    private static final String                 LOG_ACCOUNT_ATTR = "account";
    private static final String                 LOG_QUEUE_ATTR = "queue";
    private static final String                 LOG_UNROUTABLE_QUEUE_ATTR = "unroutablequeue";
    private static final String                 LOG_SCHEMA_ATTR = "schema";
    
    
    public interface Schema
    {
        // Full message with log-specific properties "attached"
        int                                     FULL_MESSAGE = 0;
        
        // Only includes log information properties (and optional user props)
        int                                     LOG_INFO_ONLY = 1;
    }
    
    
    public interface Reason
    {
        int                                     SENT = 0;
        int                                     RECEIVED = 1;
        int                                     UNROUTABLE = 2;
        int                                     DELETED = 3;
        int                                     UNKNOWN_ENCODING = 4;
        int                                     BLOCKED = 5;
        int                                     OTHER = 99;
    }
    
    
    /*
     * Package-private constructor; use getMessageLog() to obtain the
     * shared instance.
     */
    MessageLog()
    {
        // Because the settings are static, constructing any instance, including one later passed
        // to setMessageLog, resets them to the defaults for all instances.
        super(MESSAGE_LOG_CATEGORY, DEFAULT_MESSAGE_LOG_FILE,
            DEFAULT_MESSAGE_LOG_LEVEL);
    
        // Initialize instance variables
        accountName = DEFAULT_MESSAGE_LOG_ACCOUNT;
        queueName = DEFAULT_MESSAGE_LOG_QUEUE;
        unroutableQueueName = DEFAULT_MESSAGE_LOG_UNROUTABLE_QUEUE;
        logSchema = DEFAULT_MESSAGE_LOG_SCHEMA;
    }
    
    
    /**
     * Gets the singleton instance of the MessageLog.
     * 
     * @return      The singleton instance of the MessageLog.
     */
    public static synchronized MessageLog getMessageLog()
    {
        // The instance is created lazily under the class lock, and initialize() runs before the
        // instance is first returned.
        if (messageLog == null)
        {
            MessageLog.messageLog = new MessageLog();
            messageLog.initialize();
        }
        return messageLog;
    }

    
    /**
     * Replaces the singleton instance of the MessageLog with the provided
     * instance.
     * @param log   The new MessageLog instance.
     */
    public static synchronized void setMessageLog(MessageLog log)
    {
        // The replacement is not initialized here. Passing null makes the next getMessageLog
        // create and initialize a fresh instance.
        messageLog = log;
    }
    
    
    /**
     * Logs a message by posting a log entry through the given MQ session.
     * 
     * @param session       The MqWriteSession to use to post log
     *                      entries.
     * @param msg           The original Message associated with a log entry.
     * @param timestamp     The timestamp at which the operation causing
     *                      the message log event occurred.
     * @param account       The account the associated client is logged in
     *                      as, if any. This value may be null to indicate
     *                      no account is associated with the log entry, e.g.,
     *                      the unroutable reason code.
     * @param reason        The reason for logging the message.
     * @param optionalText  Optional caller-specified text.
     * @param extendedInfo  An optional property set containing additional
     *                      property values to be included in the log entry,
     *                      such as server-side hop-by-hop message transfer
     *                      details.
     * @throws              AuthenticationException
     * @throws              QueueNotFoundException
     * @throws              TransactionAbortedException
     */
    public void logMessage(
        MqWriteSession session, 
        Message msg,
        Date timestamp,
        String account,
        int reason,
        String optionalText,
        PropertySet extendedInfo)
            throws AuthenticationException, 
                QueueNotFoundException, TransactionAbortedException
    {
        // Do nothing if we are not active or are trying to log to ourselves.
        if (account == null)
        {
            // A null account is treated as "", so it is compared and logged as an empty account.
            account = "";
        }
        if (!account.equals(accountName) && getActive())
        {
            String transactionAccountName;
            String transactionQueueName;
            String transactionUnroutableQueueName;
            int transactionLogSchema;
            
            // Look up update set of attributes, in case of concurrent
            // modifications are being made
            RoutingRegistry registry = RoutingRegistry.getRegistry();
            // This check happens before the settings are read, so no entry is built without a
            // registry.
            if (registry == null)
            {
                throw new TransactionAbortedException("No routing registry");
            }
            
            // The setters lock this same instance, so one entry uses a consistent set of account,
            // queue and schema values even while they change.
            synchronized (this)
            {
                transactionAccountName = accountName;
                transactionQueueName = queueName;
                transactionUnroutableQueueName = unroutableQueueName;
                transactionLogSchema = logSchema;
            }
            
            // Override logging locations if this is a non-routable message.
            // Use the full message schema as well.
            if (reason == Reason.UNROUTABLE || reason == Reason.UNKNOWN_ENCODING)
            {
                transactionQueueName = transactionUnroutableQueueName;
                transactionLogSchema = Schema.FULL_MESSAGE;
            }
            
            // An unknown log account throws AuthenticationException, and a queue missing from that
            // account throws QueueNotFoundException. Nothing is sent in either case.
            AccountInfo accountInfo = 
                registry.findAccountByName(transactionAccountName);

            if (accountInfo == null)
            {
                throw new AuthenticationException();
            }

            MqQueueInfo mqQueueInfo = 
                accountInfo.findQueueByName(transactionQueueName);

            if (mqQueueInfo == null)
            {
                throw new QueueNotFoundException();
            }
            
            Message logMsg;

            // load accepts any integer schema. Values other than 0 and 1 fall through to the
            // log-info-only branch here.
            switch (transactionLogSchema)
            {
                case Schema.FULL_MESSAGE:
                    logMsg = MessageFactory.createMessage();
                    // The original is copied first, so the log properties set next are applied
                    // after its properties.
                    msg.copyTo(logMsg);
                    break;
                case Schema.LOG_INFO_ONLY:
                default:
                    logMsg = MessageFactory.createMessage();
                    break;
            }
                
            setMessageLogProperties(
                logMsg, msg, account, timestamp, reason, optionalText);
                    
            if (extendedInfo != null)
            {
                // Extended info is copied last, after the log properties.
                extendedInfo.copyTo(logMsg);
            }
                    
            session.sendMessage(
                logMsg, mqQueueInfo);
        }
    }
    
    
    /**
     * Default implementation of a method to provide human-readable reason
     * strings for the specified integer value. The method is separated
     * out to facilitate overriding with more application-specific reason
     * messages by subclasses of MessageLog.
     *
     * @param reason        The integer representation of a reason.
     * @return              The human-readable reason string.
     */
    public String getReasonMessage(int reason)
    {
        // OTHER and any unrecognised code share the same default text.
        switch (reason)
        {
            case Reason.SENT:
                return "Message sent.";
            case Reason.RECEIVED:
                return "Message retrieved.";
            case Reason.UNROUTABLE:
                return "No route for message recipients.";
            case Reason.DELETED:
                return "Message deleted.";
            case Reason.UNKNOWN_ENCODING:
                return "Message could not be de-serialized.";
            case Reason.BLOCKED:
                return "Message blocked by filter.";
            case Reason.OTHER:
            default:
                return "Message has been logged (no reason provided).";       
        }
    }
    

    /*------------------------------------------------------------------------
     * Private methods
     *------------------------------------------------------------------------
     */
    
    private final void setMessageLogProperties(
        Message logMsg,
        Message msg,
        String account,
        Date timestamp,
        int reason,
        String optionalText)
    {
        // The summary fields are separated by single spaces. For reason 3, account "ops" and no
        // optional text, it reads "Reason: Message deleted. Timestamp: ... Originator: ...
        // Recipients: ... Account: ops " with a trailing space. Optional text, when present, comes
        // last with no trailing space.
        StringBuffer messageSummary = new StringBuffer(INITIAL_STRING_BUFFER_LENGTH);
        
        // Set structured properties of log entry and summary text version of same
        logMsg.setInt(MessageLogProp.MESSAGE_LOG_REASON, reason);
        messageSummary.append(MESSAGE_SUMMARY_REASON)
            .append(getReasonMessage(reason))
            .append(MESSAGE_SUMMARY_FIELD_DELIMITER);

        logMsg.setDate(MessageLogProp.MESSAGE_LOG_TIMESTAMP, timestamp);
        // The timestamp must not be null, because toString is called on it.
        messageSummary.append(MESSAGE_SUMMARY_TIMESTAMP)
            .append(timestamp.toString())
            .append(MESSAGE_SUMMARY_FIELD_DELIMITER);
        
        messageSummary.append(MESSAGE_SUMMARY_ORIGINATOR);
        appendAddresses(messageSummary, msg, Prop.FROM);
        messageSummary.append(MESSAGE_SUMMARY_FIELD_DELIMITER);

        messageSummary.append(MESSAGE_SUMMARY_RECIPIENTS);
        appendAddresses(messageSummary, msg, Prop.TO);
        messageSummary.append(MESSAGE_SUMMARY_FIELD_DELIMITER);
                
        logMsg.setString(MessageLogProp.MESSAGE_LOG_ACCOUNT, account);
        messageSummary.append(MESSAGE_SUMMARY_ACCOUNT)
            .append(account)
            .append(MESSAGE_SUMMARY_FIELD_DELIMITER);
        
        // When there is no optional text, the MESSAGE_LOG_TEXT property is not set at all.
        if (optionalText != null && !optionalText.equals(""))
        {
            logMsg.setString(MessageLogProp.MESSAGE_LOG_TEXT, optionalText);
            messageSummary.append(MESSAGE_SUMMARY_OPTIONAL_TEXT)
                .append(optionalText);
        }
        
        logMsg.setString(
            MessageLogProp.MESSAGE_LOG_MESSAGE_SUMMARY,
            messageSummary.toString());
    }
    
    
    /**
     * Each entry is written as recipient type, address type and address, joined by ":". Entries
     * are separated by ", ". For example, a To entry of type "SMS" with address "123" followed by
     * a Cc entry lacking an address gives "To:SMS:123, Cc:Invalid". An empty array appends
     * nothing, and a missing array appends "Invalid".
     */
    private final void appendAddresses(
        StringBuffer sb,
        Message message,
        int addressesTag)
    {
        try
        {
            PropertySet[] addresses = 
                message.getPropertySetArrayReadOnly(addressesTag);
            for (int i = 0; i < addresses.length; i++)
            {
                try
                {
                    // Recipient type codes: 0 = To, 1 = Cc, 2 = Bcc
                    switch (addresses[i].getInt(Prop.RECIPIENT_TYPE))
                    {
                        case 0:
                            sb.append(MESSAGE_SUMMARY_RECIPIENT_TYPE_TO);
                            break;
                        case 1:
                            sb.append(MESSAGE_SUMMARY_RECIPIENT_TYPE_CC);
                            break;
                        case 2:
                            sb.append(MESSAGE_SUMMARY_RECIPIENT_TYPE_BCC);
                            break;
                        default:
                            sb.append(MESSAGE_SUMMARY_RECIPIENT_TYPE_UNKNOWN);
                            break;
                    }
                    sb.append(MESSAGE_SUMMARY_ADDRESS_TYPE_DELIMITER);
                }
                catch (PropertyNotFoundException pnfe)
                {
                    // Assume properties are no longer present for originator
                    if (addressesTag == Prop.TO)
                    {
                        sb.append(MESSAGE_SUMMARY_RECIPIENT_TYPE_TO)
                            .append(MESSAGE_SUMMARY_ADDRESS_TYPE_DELIMITER); 
                    }
                }
                try
                {
                    sb.append(addresses[i].getString(Prop.ADDRESS_TYPE))
                        .append(MESSAGE_SUMMARY_ADDRESS_TYPE_DELIMITER)
                        .append(addresses[i].getString(Prop.ADDRESS));
                    
                }
                catch (PropertyNotFoundException pnfe)
                {
                    sb.append(MESSAGE_SUMMARY_INVALID_ADDRESS);
                }
        
                // There is no delimiter after the last entry.
                if (i < addresses.length - 1)
                {
                    sb.append(MESSAGE_SUMMARY_ADDRESS_DELIMITER);
                }
            }
        }
        catch (PropertyNotFoundException pnfe)
        {
            sb.append(MESSAGE_SUMMARY_INVALID_ADDRESS);
        }
    }
    
    /**
     * Unlike the queue setters, null is stored as given.
     */
    public synchronized void setAccountName(String newAccountName)
    {
        accountName = newAccountName;
    }
    
    
    public String getAccountName()
    {
        return accountName;
    }
    
    
    public synchronized void setQueueName(String newQueueName)
    {
        queueName = (newQueueName != null ? newQueueName : "");
    }

    
    public String getQueueName()
    {
        return queueName;
    }
    
    
    public synchronized void setUnroutableQueueName(String newUnroutableQueueName)
    {
        unroutableQueueName = (newUnroutableQueueName != null ? newUnroutableQueueName : "");
    }

    
    public String getUnroutableQueueName()
    {
        return unroutableQueueName;
    }
    
    
    public synchronized void setLogSchema(int newLogSchema)
    {
        // Only the two Schema codes are accepted here.
        switch (newLogSchema)
        {
            case Schema.FULL_MESSAGE:
            case Schema.LOG_INFO_ONLY:
                break;
            default:
                throw new IllegalArgumentException("Invalid schema code.");
        }
        logSchema = newLogSchema;
    }
    
    
    public int getLogSchema()
    {
        return logSchema;
    }

    
    /*------------------------------------------------------------------------
     * Configuration methods
     *------------------------------------------------------------------------
     */
    
    synchronized Element save()
    {
        // The base configuration element is reused and renamed. All four settings are always
        // written, with the schema written as its number.
        Element objectElement = saveConfig();
        objectElement.setName(OBJECT_ELEMENT_NAME);
        objectElement.setAttribute(LOG_ACCOUNT_ATTR, accountName);
        objectElement.setAttribute(LOG_QUEUE_ATTR, queueName);
        objectElement.setAttribute(LOG_UNROUTABLE_QUEUE_ATTR, unroutableQueueName);
        objectElement.setAttribute(LOG_SCHEMA_ATTR, String.valueOf(logSchema));

        return objectElement;
    }
    
    
    synchronized void load(Element objectElement)
        throws ConfigFormatException
    {
        // Check object name
        String name = objectElement.getName();
        // An element with another name is ignored without error, and all settings stay as they
        // are.
        if (OBJECT_ELEMENT_NAME.equals(name))
        {
            // If we have a valid name, load configuration information
            loadConfig(objectElement);
            
            String s = objectElement.getAttributeValue(LOG_ACCOUNT_ATTR);
            // A missing or empty attribute keeps the current value.
            if (s != null && !s.equals(""))
            {
                accountName = s;
            }

            s = objectElement.getAttributeValue(LOG_QUEUE_ATTR);
            if (s != null && !s.equals(""))
            {
                queueName = s;
            }

            s = objectElement.getAttributeValue(LOG_UNROUTABLE_QUEUE_ATTR);
            if (s != null && !s.equals(""))
            {
                unroutableQueueName = s;
            }

            s = objectElement.getAttributeValue(LOG_SCHEMA_ATTR);
            if (s != null && !s.equals(""))
            {
                try
                {
                    // The parsed schema is not range-checked. A non-numeric value is ignored.
                    logSchema = Integer.parseInt(s);
                }
                catch (NumberFormatException nfe)
                {
                    // Skip this attribute
                }
            }
        }
    }
}
