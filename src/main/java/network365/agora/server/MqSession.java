package network365.agora.server;

import javax.jms.QueueSession;

import network365.agora.api.TransactionAbortedException;
import network365.agora.utils.ParameterCheck;

/**
 * Base-class for classes that expose a simplified external interface to the JMS read/write/transact 
 * session interfaces.
 */
abstract class MqSession
{
  protected MqServer parentServer;
  protected EventLogContext eventLog;
  protected QualityOfServiceInfo qosInfo;
  /**
   * These count messages sent and received in the current transaction. They are reported to the
   * parent only on commit, and reset on commit, rollback and close.
   */
  protected int countOfMessagesQueued;
  protected int countOfMessagesDeQueued;

  /**
   * Null marks the session as closed or failed, and sessionIsValid tests only this.
   */
  protected QueueSession jmsSession;


  /**
   * Constructor to allow sub-classes to write to the event-log with a derived context.
   */
  protected MqSession(MqServer parent, QueueSession jmsSession, String contextName)
  {
    ParameterCheck.isNotNull(parent, "parent");
    ParameterCheck.isNotNull(jmsSession, "jmsSession");
    this.parentServer = parent;
    eventLog = new EventLogContext(contextName);
    this.jmsSession = jmsSession;
    this.countOfMessagesQueued = 0;
    this.countOfMessagesDeQueued = 0;
  }


  /**
   * Marks the underlying JMS session as invalid (internal error).
   * Does this by calling JMS close on the session and setting its internal handle to null.
   */
  protected final synchronized void onSessionFailure(String msg)
  {
    eventLog.warn("Closing session following unexpected failure. " + msg);
    // Close errors are ignored. The handle is cleared anyway, so every later operation sees an
    // invalid session.
    if (jmsSession != null) {
      try {
        jmsSession.close();
      } catch (Throwable t) {
        //ignore
      }
      jmsSession = null;
    }
  }


  /**
   * Checks if the session is valid. Session is treated as invalid if it was closed
   * or onSessionFailure() has been called.
   */
  protected final boolean sessionIsValid()
  {
    return (jmsSession != null);
  }


  final synchronized void setQosInfo(QualityOfServiceInfo qosInfo)
  {
    ParameterCheck.isNotNull(qosInfo, "qosInfo");
    this.qosInfo = qosInfo;
  }


  final synchronized void commit() throws TransactionAbortedException
  {
    if (sessionIsValid()) {
      try {
        jmsSession.commit();
        eventLog.trace("Session committed");
        // Counts are reported only after the JMS commit succeeds. They are then reset, so the next
        // transaction starts from zero.
        parentServer.updateQueuedCount(countOfMessagesQueued);
        parentServer.updateDeQueuedCount(countOfMessagesDeQueued);
        countOfMessagesQueued = 0;
        countOfMessagesDeQueued = 0;
        return;
      } catch (Throwable t) {
        onSessionFailure("Commit error: " + t.toString());
      }
    }
    // Reached when the session was already invalid or the commit failed. A failed commit also
    // closes the session, so later calls abort too.
    eventLog.warn("Failed to commit session");
    throw new TransactionAbortedException();
  }


  final synchronized void rollback() throws TransactionAbortedException
  {
    if (sessionIsValid()) {
      try {
        jmsSession.rollback();
        eventLog.trace("Session rolled back");
        // A rollback discards the counts without reporting them.
        countOfMessagesQueued = 0;
        countOfMessagesDeQueued = 0;
        return;
      } catch (Throwable t) {
        onSessionFailure("Rollback error: " + t.toString());
      }
    }
    eventLog.warn("Failed to rollback session");
    throw new TransactionAbortedException();
  }


  final void close()
  {
    // A second call does nothing once jmsSession is null. Close errors are only logged, and the
    // session is still marked closed.
    if (sessionIsValid()) {
      try {
        eventLog.trace("Closing session...");
        jmsSession.close();
        eventLog.trace("Session closed");
      } catch (Throwable t) {
        eventLog.warn("Exception closing session: " + t.toString());
      }
      countOfMessagesQueued = 0;
      countOfMessagesDeQueued = 0;
      jmsSession = null;
    }
  }


  abstract void release();
}
