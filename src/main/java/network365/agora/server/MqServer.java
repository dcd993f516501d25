/*
 * Abstract base for a server holding one JMS queue connection; subclasses supply connect,
 * disconnect, the validity test and queue lookup. It pools transacted write sessions in a list and
 * keeps one read/write session allocator per logical queue name. start() connects and launches a
 * monitor thread that blocks on monitorLock while the connection is valid. When JMS reports a
 * failure, onException invalidates the connection, stops all pooled sessions and allocators, and
 * signals the monitor, which disconnects and calls connect() every retryIntervalMs until the
 * connection is valid again. start() logs through log, so a subclass must set it before start() is
 * called.
 */
package network365.agora.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;

import network365.agora.api.TransactionAbortedException;
import network365.agora.api.server.ServiceContext;
import network365.agora.snmp.TrapOids;
import network365.agora.utils.ContextLogger;
import network365.agora.utils.ParameterCheck;
import network365.management.sdk.statistics.Counter;

/**
 * Base class for Message Queue servers
 */
public abstract class MqServer
   implements ExceptionListener, Runnable
{

   /**
    * 60 000 ms, so by default a failed reconnect is retried once a minute.
    */
   private static final int DEFAULT_RETRY_INTERVAL_MS = 1000 * 60;
   private static final String CONNECTION_MONITOR_THREAD_NAME =
      "Queue Server Connection Monitor";

   /**
    * Idle write sessions, taken from the front by openWriteSession and added at the back by
    * releaseSession.
    */
   private LinkedList writeSessionPool;
   /**
    * Maps a queue's logical name to its allocator; entries are created lazily by
    * asyncOpenReadWriteSession and removed only by resetCache.
    */
   private HashMap rwAllocPool;

   private Object monitorLock;
   private Thread connectionMonitor;
   /**
    * Volatile so the monitor thread sees stop() clearing it even in loop tests made outside
    * monitorLock.
    */
   private volatile boolean shouldRun;
   /**
    * Set by onException under monitorLock so the monitor thread sees a signal sent before it waits.
    */
   private boolean monitorSignalled;
   private Counter countOfMessagesQueued = new Counter();
   private Counter countOfMessagesDeQueued = new Counter();
   private boolean decommissioningMode;

   protected String description = "";
   protected MqServerPool parent;
   protected boolean started = false;
   protected ServiceContext serviceContext;
   protected ContextLogger log;
   protected QueueConnectionFactory jmsConnectionFactory;
   protected QueueConnection jmsConnection;

   protected String jmsServerHostName = "";
   protected int jmsServerPortNumber;
   protected String jmsAuthId = "";
   protected String jmsAuthPassword = "";
   /**
    * Stored in milliseconds although the public accessors work in whole seconds.
    */
   protected int retryIntervalMs = DEFAULT_RETRY_INTERVAL_MS;
   /**
    * Each allocator copies this value when it is constructed, so a later change affects only
    * allocators created afterwards.
    */
   protected boolean sessionCacheEnabled = true;


   /**
    * Callers ignore the boolean results of connect() and test connectionValid() afterwards
    * instead.
    */
   protected abstract boolean connect();
   protected abstract void disconnect();
   protected abstract boolean connectionValid();
   protected abstract void invalidateConnection();
   public abstract boolean addOrUpdateQueue(MqQueueInfo queueInfo);
   public abstract Queue openJmsQueue(MqQueueInfo queueInfo)
      throws TransactionAbortedException;

	/**
	 * Runs under the server lock. Each allocator's stop() joins that allocator's background
	 * thread, so this call can block until every allocator thread has exited.
	 */
	private synchronized void resetCache()
	{
		int i;
		// Close all MqWriteSession objects
		for (i = 0; i < writeSessionPool.size(); i++)
			{
			MqWriteSession s = (MqWriteSession)writeSessionPool.get(i);
			s.close();
			} // for
		writeSessionPool.clear();

		// Stop and release all MqRwSessionAllocator objects
		Iterator it = rwAllocPool.values().iterator();
		while (it.hasNext())
			{
			MqRwSessionAllocator a = (MqRwSessionAllocator)it.next();
			a.stop();
			} // while
		rwAllocPool.clear();
	}

   //--------------------------------------------------
   public MqServer()
   {
		this.decommissioningMode = false;	
      writeSessionPool = new LinkedList();
      rwAllocPool = new HashMap();
      monitorLock = new Object();
   } // Constructor

   //--------------------------------------------------
   public synchronized MqServerPool getParent()
   {
      return parent;
   } // getParent

   //--------------------------------------------------
   public synchronized void setParent(MqServerPool parent)
   {
      // A null parent is rejected before the field changes.
      ParameterCheck.isNotNull(parent, "parent");
      this.parent = parent;
   } // setParent

   //--------------------------------------------------
   public synchronized String getDescription()
   {
      return description;
   } // getDescription

   //--------------------------------------------------
   public synchronized void setDescription(String s)
   {
      // Null is stored as an empty string, so getDescription never returns null.
      if (s == null)
         {
         s = "";
         } // if
      description = s;
   } // setDescription

   //--------------------------------------------------
   public synchronized String getJmsServerHostName()
   {
      return jmsServerHostName;
   } // getJmsServerHostName

   //--------------------------------------------------
   public synchronized void setJmsServerHostName(String s)
   {
      if (s == null)
         {
         s = "";
         } // if
      jmsServerHostName = s;
   } // setJmsServerHostName

   //--------------------------------------------------
   public synchronized int getJmsServerPort()
   {
      return jmsServerPortNumber;
   } // getJmsServerPort

   //--------------------------------------------------
   public synchronized void setJmsServerPort(int i)
   {
      // Accepts 0 to 65535 inclusive; for example 70000 throws and leaves the old port in place.
      if ((i < 0) || (i > 65535))
         {
         throw new IllegalArgumentException(
            "Port must be between 0 and 65535");
         } // if

      jmsServerPortNumber = i;
   } // setJmsServerPort
   
   //--------------------------------------------------
   public synchronized void setDecommissioningMode(boolean mode)
   {
     decommissioningMode = mode;
   } // setDecommissioningMode
   
   //--------------------------------------------------
   public synchronized boolean getDecommissioningMode()
   {
     return decommissioningMode;
   } // getDecommissioningMode

   //--------------------------------------------------
   public synchronized String getJmsServerAuthId()
   {
      return jmsAuthId;
   } // getJmsServerAuthId

   //--------------------------------------------------
   public synchronized void setJmsServerAuthId(String s)
   {
      if (s == null)
         {
         s = "";
         } // if
      jmsAuthId = s;
   } // setJmsServerAuthId

   //--------------------------------------------------
   public synchronized String getJmsServerAuthPassword()
   {
      return jmsAuthPassword;
   } // getJmsServerAuthPassword

   //--------------------------------------------------
   public synchronized void setJmsServerAuthPassword(String s)
   {
      if (s == null)
         {
         s = "";
         } // if
      jmsAuthPassword = s;
   } // setJmsServerAuthPassword

   //--------------------------------------------------
   public synchronized int getRetryIntervalSec()
   {
      // Integer division, so the default 60000 ms reads back as 60.
      return retryIntervalMs / 1000;
   } // getRetryIntervalSec

   //--------------------------------------------------
   public synchronized void setRetryIntervalSec(int i)
   {
      // At least one second is required; for example 5 stores 5000 ms, while 0 or a negative value
      // throws.
      if (i > 0)
         {
         retryIntervalMs = i * 1000;
         } // if
      else
         {
         throw new IllegalArgumentException(
            "Minimum retry interval is 1 second.");
         } // else
   } // setRetryIntervalSec

   //--------------------------------------------------
   public boolean isSessionCacheEnabled()
   {
      return sessionCacheEnabled;
   } // isSessionCacheEnabled

   //--------------------------------------------------
   public void setSessionCacheEnabled(boolean sessionCacheEnabled)
   {
      this.sessionCacheEnabled = sessionCacheEnabled;
   } // setSessionCacheEnabled

   //--------------------------------------------------
   public synchronized long getCountOfMessagesQueued()
   {
      return countOfMessagesQueued.getCount();
   } // getCountOfMessagesQueued

   //--------------------------------------------------
   public synchronized long getCountOfMessagesDeQueued()
   {
      return countOfMessagesDeQueued.getCount();
   } // getCountOfMessagesDeQueued

   //--------------------------------------------------
   public synchronized void start()
      throws Exception
   {
      // The started flag makes a repeated start() a no-op. A failed connect() is not fatal,
      // because the monitor's retry loop keeps calling connect() until the connection is valid.
      if (!started)
         {
         log.info("Queue server starting...");
         connect();

         // Launch the connection retry thread
         connectionMonitor = new Thread(this, CONNECTION_MONITOR_THREAD_NAME);
         // Set before the thread starts so that run() enters its loop rather than exiting at once.
         shouldRun = true;
         connectionMonitor.start();

         started = true;
         log.info("Queue server started.");
         } // if
   } // start

   //--------------------------------------------------
   public synchronized boolean isConnected()
   {
      return connectionValid();
   } // isConnected

   //--------------------------------------------------
   public synchronized void stop()
   {
      if (started)
         {
         log.info("Queue server stopping...");

         // Signal the connection retry thread to stop
         synchronized(monitorLock)
            {
            // Done under monitorLock so the notify cannot fall between the monitor's shouldRun
            // check and its wait().
            shouldRun = false;
            monitorLock.notify();
            } // sync

         // Interrupting also ends a Thread.sleep in the reconnect loop early, so stop() does not
         // wait out a full retry interval.
         connectionMonitor.interrupt();

         // join() is retried after an interrupt, so stop() returns only after the monitor thread
         // has ended.
         while (true)
            {
            try
               {
               connectionMonitor.join();
               break;
               } // try
            catch (InterruptedException ex)
               {
               continue;
               } // catch
            } // while

         connectionMonitor = null;
         // Disconnecting only after the monitor has exited keeps it from reconnecting behind this
         // call; resetCache then closes the pooled sessions and stops the allocators.
         disconnect();
         resetCache();
         started = false;
         log.info("Queue server stopped.");
         } // if
   } // stop

   //--------------------------------------------------
   synchronized MqWriteSession openWriteSession(
      QualityOfServiceInfo qosInfo)
   {
      // Returns a pooled session when one exists, otherwise a new transacted session, and null
      // when the connection is invalid or session creation fails.
      if (connectionValid())
         {
         MqWriteSession session = null;

         if (!writeSessionPool.isEmpty())
            {
            session = (MqWriteSession)writeSessionPool.removeFirst();
            session.setQosInfo(qosInfo);
            return session;
            } // if

         QueueSession qs;
         try
            {
            // Transacted session; JMS ignores the acknowledge mode for transacted sessions, so the
            // 0 has no effect.
            qs = jmsConnection.createQueueSession(true, 0);
            } // try
         catch (Throwable t)
            {
            log.warn("JMS error creating queue session: " + t.toString());
            return null;
            } // catch

         session = new MqWriteSession(this, qs);
         session.setQosInfo(qosInfo);
         return session;
         } // if

      return null;
   } // openWriteSession

   //--------------------------------------------------
   synchronized void releaseSession(MqWriteSession session)
   {
      ParameterCheck.isNotNull(session, "session");

      // When the connection is no longer valid, the session is neither pooled nor closed here.
      if (connectionValid())
         {
         // Release the MQ Series session back to the pool
         writeSessionPool.addLast(session);
         } // if
      else
         {
         // Ignore, someone else closed the connection
         } // else
   } // releaseSession

   //--------------------------------------------------
   public synchronized MqReadWriteSession openReadWriteSession(
      QualityOfServiceInfo qosInfo, MqQueueInfo readQueueInfo)
   {
      ParameterCheck.isNotNull(qosInfo, "qosInfo");
      ParameterCheck.isNotNull(readQueueInfo, "readQueueInfo");

      // Only hands out a completed session that the allocator has cached. It returns null if no
      // async request has yet created an allocator for this queue or none is cached.
      if (connectionValid())
         {
         String queueName = readQueueInfo.getLogicalName();
         MqRwSessionAllocator rwAlloc =
            (MqRwSessionAllocator)rwAllocPool.get(queueName);
         if (rwAlloc != null)
            {
            rwAlloc.setQosInfo(qosInfo);
            return rwAlloc.allocSession();
            } // if
         } // if

      // Connection is not valid or there is no allocator for this queue
      return null;
   } // openReadWriteSession

   //--------------------------------------------------
   public synchronized void asyncOpenReadWriteSession(
      QualityOfServiceInfo qosInfo, MqQueueInfo readQueueInfo,
      MqRwSessionWaitContext waitCtx)
      throws TransactionAbortedException
   {
      ParameterCheck.isNotNull(qosInfo, "qosInfo");
      ParameterCheck.isNotNull(readQueueInfo, "readQueueInfo");
      ParameterCheck.isNotNull(waitCtx, "waitCtx");

      // With an invalid connection this returns without queuing waitCtx, so nothing will notify
      // that context.
      if (connectionValid())
         {
         String queueName = readQueueInfo.getLogicalName();
         MqRwSessionAllocator rwAlloc =
            (MqRwSessionAllocator)rwAllocPool.get(queueName);
         // The first async request for a queue name creates the allocator and starts its
         // background thread.
         if (rwAlloc == null)
            {
            rwAlloc = new MqRwSessionAllocator(this, readQueueInfo,
               jmsConnection);
            rwAlloc.start();
            rwAllocPool.put(queueName, rwAlloc);
            } // if

         rwAlloc.setQosInfo(qosInfo);
         // Throws TransactionAbortedException if the allocator is not running, so the caller
         // should not wait on the context then.
         rwAlloc.asyncAllocSession(waitCtx);
         } // if
   } // asyncOpenReadWriteSession

   //--------------------------------------------------
   synchronized void updateQueuedCount(int i)
   {
      // One increment per unit; for example i = 3 adds 3, and zero or a negative i adds nothing.
      while (i-- > 0)
         {
         countOfMessagesQueued.increment();
         } // while
   } // updateQueuedCount

   //--------------------------------------------------
   synchronized void updateDeQueuedCount(int i)
   {
      while (i-- > 0)
         {
         countOfMessagesDeQueued.increment();
         } // while
   } // updateDeQueuedCount
   
     //--------------------------------------------------
     protected void sendJmsConnectFailedAlert()
     {
       // Reports the configured host and port in the form host:port.
       log.alert(
          TrapOids.JMS_CONNECT_FAILED,
          new StringBuffer(128)
             .append("Message Gateway Server failed to connect to JMS server at ")
             .append("address [")
             .append(jmsServerHostName)
             .append(":")
             .append(jmsServerPortNumber)
             .append("].")
             .toString());
     } // sendJmsConnectFailedAlert

     //--------------------------------------------------
     public void onException(JMSException ex)
     {
       // Fired by JMS when it detects that the connection has terminated.
       // The queue connection is no longer valid, so invalidate it, close
       // all cached sessions and allocators, and wake the monitor thread
       // so that it reconnects.

       if (connectionValid())
          {
          // The outer test avoids locking in the common case. The second test under the server
          // lock lets only one caller invalidate and reset per failure. The monitor is signalled
          // after leaving the server lock.
          boolean wakeMonitor = false;
          synchronized(this)
             {
             if (connectionValid())
                {
                invalidateConnection();

                // This should 'timeout' all waiters
                resetCache();

                wakeMonitor = true;

                // Report the failure! This might be an event that
                // we want the customer to be aware of.
                log.error(new StringBuffer(128)
                                   .append("MQ Server : error ")
                                   .append("on connection to JMS server at '")
                                   .append(jmsServerHostName)
                                   .append(":")
                                   .append(jmsServerPortNumber)
                                   .append("' - closing clonnection. ")
                                   .append(ex.getMessage())
                                   .toString());
                }
             } // sync

          if (wakeMonitor)
             {
             synchronized(monitorLock)
                {
                // Recorded as well as notified, so a signal sent before the monitor reaches wait()
                // is not lost.
                monitorSignalled = true;
                monitorLock.notify();
                } // sync
             } // if
          } // if
     } // onException

     //--------------------------------------------------
     public void run()
     {
       log.info(
          "Queue monitor thread starting");

       // Wait while the connection is valid; once it is invalidated,
       // try to reconnect every retryIntervalMs until it succeeds.
       while (shouldRun)
          {
          // Wait for the listener to set invalid
          if (shouldRun && connectionValid())
             {
             // The monitor wakes from a notify by onException or stop(), or from stop()'s
             // interrupt; either way it goes on to re-test the connection.
             synchronized(monitorLock)
                {
                try
                   {
                   // No timeout. Returns on a notify from onException or stop(), or on stop()'s
                   // interrupt. Skipped if onException or stop() already signalled.
                   if (shouldRun && !monitorSignalled)
                      {
                      monitorLock.wait();
                      } // if
                   } // try
                catch (InterruptedException ex)
                   {
                   } // catch
                // Cleared after each wake so that the next wait blocks until a new signal arrives.
                monitorSignalled = false;
                } // sync

             // Need to re-connect to MQ now?
             if (shouldRun && !connectionValid())
                {
                // Clean up after the invalid connection
                disconnect();
                } // if
             } // if

          // Connect if required and if the server is still running
          while (shouldRun && (!connectionValid()))
             {
             // Each failed attempt is followed by a retryIntervalMs sleep. After stop(), shouldRun
             // is false, so both loops end once the interrupted sleep returns.
             connect();

             // Assume that this might have failed and wait
             if (shouldRun && (!connectionValid()))
                {
                try
                   {
                   Thread.sleep(retryIntervalMs);
                   } // try
                catch (InterruptedException ex)
                   {
                   } // catch
                } // if
             } // while
          } // while

       log.info("Queue monitor thread exiting");
     } // run

} // MqServer
//**************************************************
