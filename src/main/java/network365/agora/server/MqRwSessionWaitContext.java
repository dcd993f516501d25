/*
 * Hands one read/write session from the allocator's background thread to a thread that asked for
 * it, using this object's monitor for both the wait and the wake-up. A caller marks it WAITING
 * through setState, then waits on it. It ends either NOTIFIED, holding a session set by
 * setAndNotify, or CANCELLED by cancel, and both calls wake the waiter. refCount counts the
 * references held by allocator queues (addRef on queueing). When release drops the last one while
 * the context is still WAITING, the context is cancelled.
 */
package network365.agora.server;

//**************************************************
final class MqRwSessionWaitContext
{
   interface State
   {

      static final int RESET = 0;
      static final int WAITING = 1;
      static final int NOTIFIED = 2;
      static final int CANCELLED = 3;

   } // State

   /**
    * Holds one of the State constants; read by the allocator under this object's monitor to tell
    * live requests from cancelled ones.
    */
   private int state;
   private MqReadWriteSession session;
   private int refCount;

   //--------------------------------------------------
   MqRwSessionWaitContext()
   {
      state = MqRwSessionWaitContext.State.RESET;
      session = null;
      refCount = 0;
   } // Constructor

   //--------------------------------------------------
   void addRef()
   {
      refCount++;
   } // addRef

   //--------------------------------------------------
   void release()
   {
      // The guard keeps an extra release from driving the count below zero; only a WAITING context
      // is cancelled, so a NOTIFIED one keeps its session.
      if (refCount > 0)
         {
         refCount--;

         if (refCount <= 0)
            {
            if (state == State.WAITING)
               {
               cancel();
               } // if
            } // if
         } // if
   } // release

   //--------------------------------------------------
   void setAndNotify(MqReadWriteSession s)
   {
      synchronized(this)
         {
         // Consumes the queue reference taken by addRef, since handing over the session finishes
         // that queued request.
         refCount--;
         session = s;
         state = State.NOTIFIED;
         notify();
         } // sync
   } // setAndNotify

   //--------------------------------------------------
   void clearSession()
   {
      session = null;
   } // clearSession

   //--------------------------------------------------
   void cancel()
   {
      synchronized(this)
         {
         state = State.CANCELLED;
         notify();
         } // sync
   } // cancel

   //--------------------------------------------------
   void setState(int s)
   {
      state = s;
   } // setState

   //--------------------------------------------------
   int getState()
   {
      return state;
   } // getState

   //--------------------------------------------------
   int getRefCount()
   {
      return refCount;
   } // getRefCount

   //--------------------------------------------------
   MqReadWriteSession getSession()
   {
      return session;
   } // getSession

} // MqRwSessionWaitContext
//**************************************************
