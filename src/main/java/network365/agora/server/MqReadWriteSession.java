package network365.agora.server;

import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;

import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.TransactionAbortedException;
import network365.agora.props.PropertySetEncDec;

//**************************************************
final class MqReadWriteSession extends MqWriteSession
{

   /**
    * Read/write session bound to one queue. It can hold at most one message received ahead of
    * time, which the next receiveMessage call returns. release() hands it back to the allocator
    * that created it.
    */
   private MqRwSessionAllocator parentAlloc;
   private MqQueueInfo queueInfo;
   private QueueReceiver queueReceiver;
   private Message cachedMessage;
   private PropertySetEncDec decoder;

   //--------------------------------------------------
   private void logBadBytesMessage(byte pbMsg[])
   {
      // A null or empty buffer is not logged, since there is nothing to keep.
      if (pbMsg != null && pbMsg.length != 0)
         {
         // Move bad message to message log
         MessageLog msgLog = MessageLog.getMessageLog();
         try
            {
            Message msg = MessageFactory.createMessage();
            msg.setString(Prop.CONTENT_TYPE,
               "application/x-network365-agora-serialized-message");
            msg.setBytes(Prop.SERIALIZED_MESSAGE, pbMsg);
            msgLog.logMessage(this, msg, new Date(), null,
               4, queueInfo.getLogicalName(),
               null);
            } // try
         catch (Throwable t)
            {
            // Any failure while logging is only reported, so the receive loop carries on with the
            // next message.
            eventLog.error("Failed to move an unrecognized message to " +
               "the message log. Error: " + t.toString());
            } // catch
         } // if
   } // logBadBytesMessage

   //--------------------------------------------------
   MqReadWriteSession(MqServer parent, QueueSession jmsSession,
      MqQueueInfo info, MqRwSessionAllocator alloc)
   {
      super(parent, jmsSession, "Read Write Session");
      this.queueInfo = info;
      this.parentAlloc = alloc;
      this.decoder = new PropertySetEncDec();
   } // Constructor

   //--------------------------------------------------
   synchronized void release()
   {
      // The allocator pools this only while it is running. Otherwise the session is neither pooled
      // nor closed here.
      parentAlloc.freeSession(this);
   } // release

   //--------------------------------------------------
   final MqQueueInfo getQueueInfo()
   {
      return queueInfo;
   } // getQueueInfo

   //--------------------------------------------------
   final synchronized Message receiveMessage()
      throws TransactionAbortedException
   {
      javax.jms.Message jmsMsg;
      BytesMessage bytesMsg;
      Message msg;
      byte[] pbMsg = null;
      int cbMsg;
      byte[] pbHeader;
      String exmsg;
      boolean authErrorEncountered = false;

      // A message fetched earlier by receiveAndCacheMessage is returned first, and only once.
      if (cachedMessage != null)
         {
         msg = cachedMessage;
         cachedMessage = null;
         return msg;
         } // if

      // Try until session failure or we have a valid message
      while (sessionIsValid())
         {
         try
            {
            // Reset on every pass so the catch clauses below see only this attempt's buffer.
            jmsMsg = null;
            cbMsg = 0;
            pbMsg = null;
            msg = null;

            // Not connected to Queue, connect now
            if (queueReceiver == null)
               {
               Queue queue = parentServer.openJmsQueue(queueInfo);
               queueReceiver = jmsSession.createReceiver(queue);
               } // if

            // Blocks with no timeout. A null result means the receiver was closed while waiting.
            jmsMsg = queueReceiver.receive();
            if ((jmsMsg == null) || (!(jmsMsg instanceof BytesMessage)))
               {
               if (jmsMsg != null)
                  {
                  eventLog.warn("Removing invalid message from queue. " +
                     "Classname: " + jmsMsg.getClass().getName());
                  // Non-bytes messages are skipped and the loop waits for the next one.
                  continue;
                  } // if
               else
                  {
                  // Thrown inside the try, so the catch clauses below handle it instead of the
                  // caller.
                  throw new TransactionAbortedException("No message returned");
                  } // else
               } // if

            // Create a message from the bytes message
            bytesMsg = (BytesMessage)jmsMsg;
            // Body layout: a 4-byte length, then cbMsg bytes that start with the fixed-size
            // header. For a 104-byte body, cbMsg may be at most 100.
            cbMsg = bytesMsg.readInt();

            // The first part of the message is the header
            int cbHeader = PropertySetEncDec.getHeaderLength();
            pbHeader = new byte[cbHeader];
            bytesMsg.readBytes(pbHeader);
            // A bad header or a bad length leaves pbMsg null, so the message is discarded rather
            // than moved to the message log.
            decoder.checkHeader(pbHeader);

            // The length must fit within the body that follows it
            if ((cbMsg < 0) ||
                (cbMsg > bytesMsg.getBodyLength() - 4))
               {
               throw new IllegalArgumentException(
                  "Invalid message length: " + cbMsg);
               } // if

            // Put the whole serialized message in a buffer
            pbMsg = new byte[cbMsg];

            // Re-read the whole block including the length
            bytesMsg.reset();

            // Skip past the length
            bytesMsg.readInt();

            // After reset and skipping the length, this reads the header again, so decode receives
            // the header plus the rest.
            bytesMsg.readBytes(pbMsg);

            // Create and deserialize a new message
            msg = MessageFactory.createMessage();
            decoder.decode(pbMsg, msg);

            // Set the Redelivered prop per the JMS message itself
            msg.setBoolean(Prop.REDELIVERED, bytesMsg.getJMSRedelivered());
            // Used only for the trace line when the message carries no ID.
            String msgId = "";
            try
               {
               msgId = msg.getString(Prop.MESSAGE_ID);
               } // try
            catch (PropertyNotFoundException ex)
               {
               // Keep empty string
               } // catch

            eventLog.trace("Message read from queue '" +
               queueInfo.getLogicalName() + "'. ID: " + msgId );
            countOfMessagesDeQueued++;
            return msg;
            } // try
         catch (IllegalArgumentException ex)
            {
            // pbMsg is non-null only once the length has passed its check, so only messages that
            // fail decoding are kept in the message log.
            if (pbMsg != null)
               {
               eventLog.warn("Could not deserialise message. Moved to " +
                  "message log. Error: " + ex.getMessage());
               logBadBytesMessage(pbMsg);
               } // if
            else
               {
               eventLog.warn("Invalid header in message. Discarding.");
               } // else
            } // catch
         catch (MessageEOFException ex)
            {
            // Message truncated, report and trash
            eventLog.warn("Unexpected EOF deserializing message. Error: " +
               ex.getMessage());
            } // catch
         catch (JMSException ex)
            {
            // MessageEOFException is a JMSException, so it has to be caught before this handler.
            exmsg = ex.getMessage();

            // Check for authentication exception. If this is the first time we
            // encounter this error, the user id/password might have changed
            // on the queue. Force the queue configuration to be refreshed.
            if ((exmsg != null) &&
                (exmsg.indexOf("AuthenticationException") >= 0))
               {
               // authErrorEncountered is local to this call. The first authentication error
               // refreshes the queue settings and retries once. A second one fails the session.
               if (!authErrorEncountered)
                  {
                  // Mark error and try again
                  authErrorEncountered = true;
                  eventLog.warn("Authentication error: " + exmsg);
                  parentServer.addOrUpdateQueue(queueInfo);
                  continue;
                  } // if
               else
                  {
                  authErrorEncountered = false;
                  } // else
               } // if

            onSessionFailure("JMS failure: " + ex.toString());
            // Leaving the loop ends in the TransactionAbortedException below.
            break;
            } // catch
         catch (Throwable t)
            {
            // No break here. The loop goes on only while sessionIsValid() still holds.
            onSessionFailure("Runtime exception: " + t.toString());
            } // catch
         } // while

      throw new TransactionAbortedException("Session no longer valid");
   } // receiveMessage

   //--------------------------------------------------
   final synchronized void receiveAndCacheMessage()
      throws TransactionAbortedException
   {
      // Fetches ahead only when nothing is held already, so repeated calls keep one message until
      // it is consumed.
      if (cachedMessage == null)
         {
         cachedMessage = receiveMessage();
         } // if
   } // receiveAndCacheMessage

} // MqReadWriteSession
//**************************************************
