package network365.agora.server;

import java.util.Date;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.TransactionAbortedException;
import network365.agora.props.PropertySetEncDec;
import network365.agora.utils.ParameterCheck;

/**
 * Write-only session.
 */
class MqWriteSession extends MqSession
{
  /**
   * Enumerated type that controls how messages are sent at the JMS level.
   */
  private static interface PersistMode
  {
    /**
     * Use quality-of-service info when setting the persist flag.
     */
    static final int PERMESSAGE = 0; //Default
    /**
     * Always persist, regardless of quality-of-service info.
     */
    static final int ALWAYS = 1;
    /**
     * Never persist, regardless of quality-of-service info.
     */
    static final int NEVER = 2;
    /**
     * Default PersistMode
     */
    static final int DEFAULT = PERMESSAGE;
  }

  /**
   * Read once at class load. Matching is exact and case-sensitive, so "ALWAYS" or any unknown
   * value falls back to per-message.
   */
  private static final String SYSPROP_PERSISTMODE = "valista.mdp.server.queueing.persistmode";
  private static final String PERSISTMODE_PERMESSAGE = "permessage";
  private static final String PERSISTMODE_ALWAYS = "always";
  private static final String PERSISTMODE_NEVER = "never";
  private static final String PERSISTMODE_DEFAULT = PERSISTMODE_PERMESSAGE;

  /**
   * Shared by every write session and fixed for the life of the class.
   */
  private static int persistMode;
  /**
   * Senders are cached by logical queue name and reused for the whole session.
   */
  private HashMap queueSenderMap = new HashMap();
  private PropertySetEncDec encoder = new PropertySetEncDec();


  //Static initialize the persistence mode
  static {
    String s = System.getProperty(SYSPROP_PERSISTMODE, PERSISTMODE_DEFAULT);
    if (s.equals(PERSISTMODE_ALWAYS)) {
      persistMode = PersistMode.ALWAYS;
    }
    else if (s.equals(PERSISTMODE_NEVER)) {
      persistMode = PersistMode.NEVER;
    }
    else if (s.equals(PERSISTMODE_PERMESSAGE)) {
      persistMode = PersistMode.PERMESSAGE;
    }
    else {
      persistMode = PersistMode.DEFAULT;
    }
  }


  //-----------------------------------------------------------------------------

  /**
   * Constructor to allow sub-classes to write to the event-log with a derived context.
   */
  protected MqWriteSession(MqServer parent, QueueSession jmsSession, String contextName)
  {
    super(parent, jmsSession, contextName);
  }

  /**
   * Constructs a new write session.
   * @param jmsSession - the underlying JMS session object for communications
   */
  MqWriteSession(MqServer parent, QueueSession jmsSession)
  {
    super(parent, jmsSession, "Write Session");
  }


  synchronized void release()
  {
    if (sessionIsValid()) {
      // Only a still-valid session is handed back to the parent server.
      parentServer.releaseSession(this);
    }
  }


  final synchronized void sendMessage(Message msg, MqQueueInfo writeQueueInfo)
      throws TransactionAbortedException
  {
    ParameterCheck.isNotNull(msg, "msg");
    ParameterCheck.isNotNull(writeQueueInfo, "writeQueueInfo");

    if (!sessionIsValid()) {
      throw new TransactionAbortedException();
    }

    //Get or create the queue sender
    String queueName = writeQueueInfo.getLogicalName();
    QueueSender queueSender = (QueueSender)queueSenderMap.get(queueName);
    if (queueSender == null) {
      Queue queue = parentServer.openJmsQueue(writeQueueInfo);
      try {
        queueSender = jmsSession.createSender(queue);
      } catch (Throwable t) {
        //An authentication error is handled by adding the queue and retrying;
        //any other error fails the session.
        String s = t.getMessage();
        // Only an error whose message contains "AuthenticationException" gets the
        // add-queue-and-retry path. Any other error, or a null message, fails the session.
        if ((s == null) || (s.indexOf("AuthenticationException") < 0)) {
          onSessionFailure("JMS failure:" + t.toString());
          throw new TransactionAbortedException();
        }
        //The queue may not exist. Try to add the queue to MQ Server Provider and then retry sender creation.
        eventLog.warn("Authentication error: " + s);
        parentServer.addOrUpdateQueue(writeQueueInfo);
      }
      // Still null only on the authentication path. The retry happens once, and a second failure
      // fails the session.
      if (queueSender == null) {
        //retry sender creation
        try {
          queueSender = jmsSession.createSender(queue);
        } catch (Throwable t) {
          onSessionFailure("JMS failure: " + t.toString());
          throw new TransactionAbortedException();
        }
      }
      // Cached only after a sender was created.
      queueSenderMap.put(queueName, queueSender);
    }

    //Determine persistence mode and related params
    int deliveryMode = DeliveryMode.NON_PERSISTENT;
    // JMS defaults: priority 4, and a time-to-live of 0 means the message never expires.
    int priority = 4;
    long timeToLive = 0;

    switch (persistMode) {
    case PersistMode.PERMESSAGE:
      if ((qosInfo != null) && qosInfo.getPersistenceEnabled()) {
        // A message without QOS_LEVEL counts as level 1. With a base persist level of 2 it is
        // therefore sent non-persistent.
        int qos = 1;
        try {
          qos = msg.getInt(Prop.QOS_LEVEL);
        } catch (PropertyNotFoundException e) {
          //ignore
        }
        if (qos >= qosInfo.getBasePersistLevel()) {
          deliveryMode = DeliveryMode.PERSISTENT;
        }
        else {
          deliveryMode = DeliveryMode.NON_PERSISTENT;
        }
      }
      else if (qosInfo == null) {
        // A missing qosInfo aborts only in per-message mode. ALWAYS and NEVER never read it.
        throw new TransactionAbortedException("Could not determine quality-of-service parameters");
      }
      else {
        deliveryMode = DeliveryMode.NON_PERSISTENT;
      }

      break;
    case PersistMode.ALWAYS:
      deliveryMode = DeliveryMode.PERSISTENT;
      break;
    case PersistMode.NEVER:
      deliveryMode = DeliveryMode.NON_PERSISTENT;
      break;
    }

    try {
      // Only 0, 5 and 9 are mapped, to JMS 0, 4 and 7. Any other value keeps priority 4.
      int pri = msg.getInt(Prop.PRIORITY);
      //Default is JMS priority 4
      switch (pri) {
      case 0:
        priority = 0;
        break;
      case 5:
        priority = 4;
        break;
      case 9:
        priority = 7;
        break;
      }
    } catch (PropertyNotFoundException e) {
      //ignore
    }

    try {
      Date expiryDate = msg.getDate(Prop.EXPIRY_DATE);
      long expiryTime = expiryDate.getTime();
      long now = System.currentTimeMillis();
      // An expiry at or before now gives the smallest time-to-live, 1 ms, so it expires at once. An expiry
      // 30000 ms ahead gives a time-to-live of 30000.
      if (expiryTime > now) {
        timeToLive = expiryTime - now;
      }
      else {
        timeToLive = 1;
      }
    } catch (PropertyNotFoundException e) {
      //ignore
    }

    //Encode and send the message
    try {
      byte[] encBuf = encoder.encode(msg);

      BytesMessage jmsMsg = jmsSession.createBytesMessage();
      // The payload is the encoded length as an int, followed by the encoded bytes.
      jmsMsg.writeInt(encBuf.length);
      jmsMsg.writeBytes(encBuf);
      queueSender.send(jmsMsg, deliveryMode, priority, timeToLive);

      String msgId = "";
      try {
        msgId = msg.getString(Prop.MESSAGE_ID);
      } catch (PropertyNotFoundException e) {
      }
      eventLog.trace("Message written to queue '" + queueName + "'. ID: " + msgId);

      // Counted here, but reported to the server only when the session commits.
      countOfMessagesQueued++;
    } catch (IllegalArgumentException e) {
      //This means that the message could not be serialized properly. Log and abort
      eventLog.warn("Failed to serialize message to JMS. Error: " + e.getMessage());
      //Don't close this queue-sender, just close the transaction
      throw new TransactionAbortedException();
    } catch (JMSException e) {
      // JMS and other failures close the session, so every later send on it aborts.
      onSessionFailure("JMS failure: " + e.toString());
      throw new TransactionAbortedException();
    } catch (Throwable t) {
      onSessionFailure("Runtime exception: " + t.toString());
      throw new TransactionAbortedException();
    }
  }
}
