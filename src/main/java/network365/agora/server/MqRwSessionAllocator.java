package network365.agora.server;

import java.util.LinkedList;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;

import network365.agora.api.TransactionAbortedException;
import network365.agora.utils.ParameterCheck;

//**************************************************
final class MqRwSessionAllocator
   implements Runnable
{

   /**
    * One allocator and one background thread per queue. The thread creates or reuses a session,
    * waits for a message on it, then hands it to the oldest waiting context. A session is in
    * exactly one place: currentSession, completedSessions, freeSessions, or with a caller.
    */
   private static final String THREAD_NAME = "R/W Session Allocator";

   private MqServer parent;
   private QualityOfServiceInfo qosInfo;
   private MqQueueInfo queueInfo;
   private QueueConnection jmsConnection;
   private String contextName;
   private EventLogContext eventLog;
   private Object lock;
   private boolean running;
   private MqReadWriteSession currentSession;
   private LinkedList pendingOps;
   private boolean sessionCacheEnabled;
   private LinkedList completedSessions;
   private LinkedList freeSessions;
   private Thread thread;

   //--------------------------------------------------
   MqRwSessionAllocator(MqServer parent, MqQueueInfo queueInfo,
      QueueConnection conn)
   {
      // The parameter is reported as "qc".
      ParameterCheck.isNotNull(conn, "qc");

      this.parent = parent;
      this.queueInfo = queueInfo;
      this.jmsConnection = conn;

      contextName = queueInfo.getLogicalName();
      eventLog = new EventLogContext(contextName);
      lock = new Object();
      pendingOps = new LinkedList();
      sessionCacheEnabled = parent.isSessionCacheEnabled();
      completedSessions = new LinkedList();
      freeSessions = new LinkedList();
      // A Thread can be started only once, so a stopped allocator cannot be started again.
      thread = new Thread(this, THREAD_NAME);
   } // Constructor

   //--------------------------------------------------
   void setQosInfo(QualityOfServiceInfo qosInfo)
   {
      this.qosInfo = qosInfo;
   } // setQosInfo

   //--------------------------------------------------
   void start()
   {
      if (!running)
         {
         eventLog.info("Starting allocator...");
         running = true;
         thread.start();
         eventLog.info("Allocator started.");
         } // if
   } // start

   //--------------------------------------------------
   void stop()
   {
      if (running)
         {
         eventLog.info("Stopping allocator...");
         synchronized(lock)
            {
            // Cleared under the lock so the background thread, woken by the notify below, sees it
            // and exits.
            running = false;

            // Wake up the allocation thread
            lock.notify();

            // Close the existing shared read/write session
            if (currentSession != null)
               {
               eventLog.trace("Closing current session...");
               currentSession.close();
               currentSession = null;
               } // if
            } // lock

         // Wait for the allocation thread to exit
         while (true)
            {
            try
               {
               eventLog.trace("Waiting for background thread...");
               // Retries until the thread really ends. Interrupts while joining are discarded.
               thread.join();
               break;
               } // try
            catch (InterruptedException ex)
               {
               // Retry
               } // catch
            } // while

         // Free any pending allocation requests
         eventLog.trace("Clearing pending operations...");
         // The background thread has exited, so these lists are no longer touched by it and need
         // no lock. Releasing the last reference to a waiting context cancels it.
         while (pendingOps.size() > 0)
            {
            MqRwSessionWaitContext ctx =
               (MqRwSessionWaitContext)pendingOps.removeFirst();
            synchronized(ctx)
               {
               ctx.release();
               } // sync
            } // while

         // Close all outstanding sessions
         eventLog.trace("Closing completed sessions...");
         while (completedSessions.size() > 0)
            {
            MqReadWriteSession s =
               (MqReadWriteSession)completedSessions.removeFirst();
            s.close();
            } // while
         eventLog.trace("Closing free sessions...");
         while (freeSessions.size() > 0)
            {
            MqReadWriteSession s =
               (MqReadWriteSession)freeSessions.removeFirst();
            s.close();
            } // while

         eventLog.info("Allocator stopped.");
         } // if
   } // stop

   //--------------------------------------------------
   MqReadWriteSession allocSession()
   {
      MqReadWriteSession session = null;

      if (running)
         {
         synchronized(lock)
            {
            // Returns only a session that has already received a message. It never creates a
            // session, and returns null when none is cached or the allocator is stopped.
            if (completedSessions.size() > 0)
               {
               // Reuse the session we just finished working on
               eventLog.trace("Returning completed session.");
               session = (MqReadWriteSession)completedSessions.removeFirst();
               session.setQosInfo(qosInfo);
               } // if
            } // lock
         } // if

      return session;
   } // allocSession

   //--------------------------------------------------
   void asyncAllocSession(MqRwSessionWaitContext waitCtx)
      throws TransactionAbortedException
   {
      if (running)
         {
         synchronized(lock)
            {
            if (!running)
               {
               // stop() has begun; the context is not queued, so the caller must not wait on it.
               throw new TransactionAbortedException();
               } // if

            // A context already queued is not added twice, so each queued entry matches one
            // addRef.
            if (!pendingOps.contains(waitCtx))
               {
               // Add this context to the pending op list
               eventLog.trace("Queueing async alloc operation.");
               waitCtx.addRef();
               pendingOps.addLast(waitCtx);
               } // if

            // Wake up the allocation thread
            lock.notify();
            } // lock
         } // if
      else
         {
         // The context is not queued, so the caller must not wait on it.
         throw new TransactionAbortedException();
         } // else
   } // asyncAllocSession

   //--------------------------------------------------
   void freeSession(MqReadWriteSession s)
   {
      if (running)
         {
         synchronized(lock)
            {
            // Return this session to the free list.
            // Do not release it to the server; it is still in use
            // (did not experience rollback failure)
            eventLog.trace("Returning session to allocator.");
            // stop() may have drained the lists since the check above.
            if (running)
               {
               freeSessions.addLast(s);
               } // if
            } // lock
         } // if
   } // freeSession

   //--------------------------------------------------
   public void run()
   {
      boolean releasePendingOps;
      int cQueuedOps;
      MqRwSessionWaitContext ctx;
      QueueSession qs;

      eventLog.info("Background allocator thread started.");

      while (running)
         {
         releasePendingOps = false;
         try
            {
            cQueuedOps = 0;
            synchronized(lock)
               {
               cQueuedOps = pendingOps.size();
               if (running && (cQueuedOps == 0))
                  {
                  // Nothing to do, so wait
                  eventLog.trace("Waiting for async alloc operation...");
                  // Woken by asyncAllocSession or stop(). The count and running are re-read, so a
                  // wakeup with nothing queued just loops.
                  lock.wait();

                  // Pick up the latest count
                  cQueuedOps = pendingOps.size();
                  } // if

               // Did we get woken up by stop() ?
               if (!running)
                  {
                  break;
                  } // if

               // Reuse a freed session if one is available
               if ((currentSession == null) && (freeSessions.size() > 0))
                  {
                  eventLog.trace("Reusing existing session.");
                  currentSession =
                     (MqReadWriteSession)freeSessions.removeFirst();
                  } // if
               } // lock

            // Receiving happens outside the lock, so stop() and new requests are not blocked while
            // waiting for a message.
            while (running && (cQueuedOps > 0))
               {
               // Do we have a shared read/write session available?
               if (currentSession == null)
                  {
                  // Create session on demand
                  eventLog.trace("Creating new session.");
                  try
                     {
                     // Transacted session. The acknowledge mode is ignored when a session is
                     // transacted.
                     qs = jmsConnection.createQueueSession(true, 0);
                     } // try
                  catch (Throwable t)
                     {
                     // Turned into a JMSException so the handler below releases every waiter.
                     throw new JMSException(t.toString());
                     } // catch
                  currentSession =
                     new MqReadWriteSession(parent, qs, queueInfo, this);
                  } // if

               // Wait for a message from the queue
               eventLog.trace("Waiting for message...");
               currentSession.setQosInfo(qosInfo);
               // Blocks until a message arrives. The message stays cached in the session and
               // reaches the requester through receiveMessage.
               currentSession.receiveAndCacheMessage();

               // Pick a pending request. There may be multiple requests for
               // the same session. That is all right - the requesting
               // contexts have to pick up messages from the session or
               // else the session will be rolled back.
               synchronized(lock)
                  {
                  // Only this thread removes entries while running, so the list still holds at
                  // least cQueuedOps entries.
                  ctx = (MqRwSessionWaitContext)pendingOps.removeFirst();
                  }

               synchronized(ctx)
                  {
                  // Has this ctx been cancelled?
                  if (ctx.getState() == MqRwSessionWaitContext.State.WAITING)
                     {
                     // Try to hand the session and wake up the thread
                     eventLog.trace("Returning async session.");
                     // Ownership of the session passes to the context. This thread must not use it
                     // again.
                     ctx.setAndNotify(currentSession);

                     // Create a new session on next iteration of loop
                     currentSession = null;
                     } // if
                  else
                     {
                     // Request was cancelled. Maybe someone picked up
                     // an existing message from an existing session. Don't
                     // try to re-use. Just release it.
                     eventLog.trace("Releasing async request.");
                     // The session and its cached message stay as currentSession for the next
                     // request.
                     ctx.release();
                     } // else
                  } // sync

               // Get latest count of ops
               synchronized(lock)
                  {
                  // No requests left: a leftover session is cached for allocSession or closed.
                  // Requests left after a handoff: a freed session is reused first.
                  cQueuedOps = pendingOps.size();
                  if ((currentSession == null) && (cQueuedOps > 0))
                     {
                     if (freeSessions.size() > 0)
                        {
                        eventLog.trace("Reusing existing session.");
                        currentSession =
                           (MqReadWriteSession)freeSessions.removeFirst();
                        } // if
                     } // if
                  else if ((currentSession != null) && (cQueuedOps == 0))
                     {
                     if (sessionCacheEnabled)
                        {
                        // Save the current session for another request
                        eventLog.trace("Caching completed session.");
                        completedSessions.addLast(currentSession);

                        // Getting next session is on demand
                        currentSession = null;
                        } // if
                     else
                        {
                        // Session caching is disabled, close the session
                        currentSession.close();
                        currentSession = null;
                        } // else
                     } // else
                  } // sync
               } // while
            } // try
         catch (InterruptedException ex)
            {
            // Restart loop
            } // catch
         catch (JMSException ex)
            {
            eventLog.warn("JMS failure: " + ex.toString());

            // No more sessions - release all waiters.
            // This method does not throw an exception. It should attempt to
            // keep the background thread running. The allocation failure looks
            // like a session timeout to callers.
            releasePendingOps = true;
            } // catch
         catch (TransactionAbortedException ex)
            {
            eventLog.warn("Transaction Exception: " + ex.getMessage());

            // There's probably no pending ops in this case
            synchronized(lock)
               {
               if (currentSession != null)
                  {
                  // The session whose receive failed is closed, and the next request gets a new
                  // one.
                  currentSession.close();
                  currentSession = null;
                  } // if

               releasePendingOps = true;
               } // sync
            } // catch

         // Clear the pending operation list to abort all waiting threads
         if (releasePendingOps)
            {
            LinkedList pendingOps;
            synchronized(lock)
               {
               pendingOps = this.pendingOps;
               // The list is swapped under the lock and released outside it, so the lock is not
               // held while taking each context's monitor.
               this.pendingOps = new LinkedList();
               } // sync

            while (pendingOps.size() > 0)
               {
               ctx = (MqRwSessionWaitContext)pendingOps.removeFirst();
               ctx.release();
               } // while
            } // if
         } // while

      eventLog.info("Background allocator thread exiting.");
   } // run

} // MqRwSessionAllocator
//**************************************************
