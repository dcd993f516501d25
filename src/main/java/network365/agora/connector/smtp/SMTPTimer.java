/*
 * Runs a restartable countdown on its own thread and calls the owner's timeout() when a full
 * period passes without startTimer or stopTimer being called. A thread must execute run().
 * startTimer, stopTimer and stop signal that thread through this object's monitor: active arms the
 * countdown, and reset records that a wait was ended by one of these calls rather than by expiry.
 */
package network365.agora.connector.smtp;

import network365.agora.server.EventLogContext;

public class SMTPTimer implements Runnable
{

   // Event Logging
   private static final EventLogContext log = new EventLogContext("SMTP Timer");

   private SMTPTimedObject owner;

   private boolean reset;

   private volatile boolean shouldRun;
   private volatile boolean active;

   private int delay;

   /*===========================================
                     CONSTRUCTOR
     ===========================================*/

   SMTPTimer(SMTPTimedObject owner, int delay)
   {

      this.owner = owner;

      // Delay in milliseconds
      this.delay = delay * 1000;
      shouldRun = true;
      active = false;

   }

   /*===========================================
             STANDARD INTERFACE METHODS
     ===========================================*/

   public void run()
   {

      while (shouldRun)
      {

         try
         {

            synchronized(this)
            {

               while (shouldRun && !active)
               {

                  try { wait(); } catch (InterruptedException ex) { }

               }

               if (shouldRun)
               {

                  reset = false;

                  try
                  {

                     wait(this.delay);

                     // reset is set only by startTimer or stopTimer during the wait, so false
                     // means the whole delay passed. After startTimer, active is still true and
                     // the next pass starts a fresh full delay.
                     if (!reset)
                     {

                        // timeout() runs while this thread holds the timer's lock, and active is
                        // cleared only after it returns, so a startTimer call made inside
                        // timeout() is undone. If timeout() throws, active stays true and the
                        // countdown runs again.
                        owner.timeout();
                        active = false;

                     }

                  }
                  catch (InterruptedException ex) { }
               }

            }

         }
         catch (Exception ex)
         {
            log.warn("Exception caught in run() method: " + ex);
         }

      }

   }

   public synchronized void stop()
   {

      log.debug("Stop main timer thread");

      shouldRun = false;
      stopTimer();
      notify();

   }

   public synchronized void startTimer()
   {

      log.debug("Start timer: " + this.delay);

      active = true;
      reset = true;
      notify();

   }

   public synchronized void stopTimer()
   {

      log.debug("Stop timer: " + this.delay);

      active = false;
      reset = true;
      notify();

   }

   public synchronized void setTimeoutValue(int newValue)
   {

      // The value is in seconds, e.g. 30 becomes 30000 ms, and it applies from the next wait
      // onward.
      this.delay = newValue * 1000;

   }

   public int getDelay()
   {

      return this.delay / 1000;

   }

}
