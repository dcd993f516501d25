package network365.agora.server;

import java.util.Date;

import network365.agora.api.AuthenticationException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.PropertySet;
import network365.agora.api.QueueNotFoundException;
import network365.agora.api.TransactionAbortedException;

import org.jdom.Element;

/**
 * The charge log singleton.  Sends charge records as messages to a configured account queue.
 */
public class ChargeLog extends Log {
	
	private static ChargeLog chargeLog = null;
	/**
	 * Account and queue names are static, so every ChargeLog instance shares them, including one
	 * passed to setChargeLog. Each construction resets both to the defaults.
	 */
	private static String accountName;
	private static String queueName;
	
	private static final String CHARGE_LOG_CATEGORY = "valista.mdp.ChargeLog";
    private static final String DEFAULT_CHARGE_LOG_FILE = "cdr.log";
    private static final int DEFAULT_CHARGE_LOG_LEVEL = 1;
    private static final String DEFAULT_CHARGE_LOG_ACCOUNT = "chargelogger";
    private static final String DEFAULT_CHARGE_LOG_QUEUE = "inbox";

	
    static final String OBJECT_ELEMENT_NAME = "chargelog";
    private static final String LOG_ACCOUNT_ATTR = "account";
    private static final String LOG_QUEUE_ATTR = "queue";

    
/** Package-private constructor; use getChargeLog() to obtain the singleton */
    ChargeLog() {
		// initialize the log with default values
		super(CHARGE_LOG_CATEGORY, DEFAULT_CHARGE_LOG_FILE, DEFAULT_CHARGE_LOG_LEVEL);
        accountName = DEFAULT_CHARGE_LOG_ACCOUNT;
        queueName = DEFAULT_CHARGE_LOG_QUEUE;
	}

 /**
 Retrieves the singleton charge log.
  * @return The unique charge log.  This method always returns a 
  * non-null value. 
  */
	public static synchronized ChargeLog getChargeLog() {
	    if (chargeLog == null) {
	      chargeLog = new ChargeLog();
          chargeLog.initialize();
	    }
		return chargeLog;
	}
	

/**
The call to setup the singleton for the charge log.
@param cl The charge log singleton
*/
	public static synchronized void setChargeLog(ChargeLog cl) {
		chargeLog = cl;
	}
	

/**
 * Builds a charge record message and sends it to the configured charge log queue.
 */
  public void logCharge(MqWriteSession session, Date timestamp, String account, int serviceId, String serviceName, int category, int units, PropertySet user, String info, PropertySet extendedInfo) throws AuthenticationException, QueueNotFoundException, TransactionAbortedException {
    // account must not be null, because equals is called on it.
    if (account.equals(accountName) || (!getActive()))
	  {
		  // If the account being charged is the same as the account receiving the charge message 
		  // then return immediately (to prevent processing loops), 
		  // or if the active flag is not set then return.
	
	  }
	  else
	  {
		RoutingRegistry rr = RoutingRegistry.getRegistry();
		if (rr == null) {
			throw new TransactionAbortedException("No routing registry");
		}
	    String an,qn;
	    // Both names are read together under the lock the setters use, and the send then runs
	    // without holding it.
	    synchronized(this) {
		  an = accountName;
		  qn = queueName;
	    }

		// An unknown target account aborts with AuthenticationException instead of dropping the
		// record.
		AccountInfo toAccountInfo = rr.findAccountByName(an);
		  if (toAccountInfo != null) {
		    
		    MqQueueInfo mqQueueInfo = toAccountInfo.findQueueByName(qn);

    	    Message logMsg = MessageFactory.createMessage();
		
		    logMsg.setString(ChargeLogProp.CHARGE_LOG_ACCOUNT, account);
		    logMsg.setDate(ChargeLogProp.CHARGE_LOG_TIMESTAMP, timestamp);
		    logMsg.setInt(ChargeLogProp.CHARGE_LOG_SERVICEID, serviceId);
		    logMsg.setString(ChargeLogProp.CHARGE_LOG_SERVICENAME, serviceName);
		    logMsg.setInt(ChargeLogProp.CHARGE_LOG_CATEGORY, category);
		    logMsg.setInt(ChargeLogProp.CHARGE_LOG_UNITS, units);
			logMsg.setPropertySet(ChargeLogProp.CHARGE_LOG_USER, user);
			logMsg.setString(ChargeLogProp.CHARGE_LOG_INFO, info);
			
			// extendedInfo is optional, and its properties are copied after the standard charge
			// fields.
			if(extendedInfo != null) {
		      extendedInfo.copyTo(logMsg);
		    }
		  
		    // Send the message to the log queue
		    session.sendMessage(logMsg, mqQueueInfo);
	      }	  
		  else {
			throw new AuthenticationException(); // Account doesn't exist
		  }
	  }
   }


public synchronized void setAccountName(String name) {
  // null is stored as an empty string. save() writes it, but load() skips empty values, so such a
  // name reloads as whatever name is current, such as the default after construction.
  accountName = name != null ? name : "";	
}

public synchronized String getAccountName() {
  return accountName;	
}


public synchronized void setQueueName(String name) {
  queueName = name != null ? name : "";	
}

public synchronized String getQueueName() {
  return queueName;	
}

// Overriden methods

    synchronized Element save() {
        Element objectElement = saveConfig();
        objectElement.setName(OBJECT_ELEMENT_NAME);
        objectElement.setAttribute(LOG_ACCOUNT_ATTR,accountName);
        objectElement.setAttribute(LOG_QUEUE_ATTR,queueName);
		return objectElement;
    }

    synchronized void load(Element objectElement) throws ConfigFormatException {
        String name = objectElement.getName();
        if (OBJECT_ELEMENT_NAME.equals(name)) {
            loadConfig(objectElement);
            String value = objectElement.getAttributeValue(LOG_ACCOUNT_ATTR);
            // A missing or empty attribute keeps the current name.
            if ((value != null) && (!value.equals("")))
                accountName = value;
            value = objectElement.getAttributeValue(LOG_QUEUE_ATTR);
            if ((value != null) && (!value.equals("")))
                queueName = value;
        }
    }
	

}
