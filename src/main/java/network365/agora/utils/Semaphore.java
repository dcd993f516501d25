package network365.agora.utils;

/**
 * A counting semaphore. A semaphore holds a non-negative value, which is
 * modified by use of <code>semSignal()</code> or <code>semWait()</code>.
 * Whenever a thread calls <code>semWait()</code> the value is checked.
 * If the value is 0, the thread blocks until the semaphore value becomes
 * non-zero, when it restarts, decrements the value and continues. The
 * other operation, <code>semSignal()</code> increments the value and wakes
 * up any blocked threads the next one of which will the decrement the value.
 * Provided that the initial semaphore value is non-zero, at least that many
 * threads can enter a section protected by a single semaphore.
 *
 */
public class Semaphore {
    /**
     * This is the integer value of the semaphore.
     */
    private int value;

    /**
     * The number of blocked threads that have been granted a signal but
     * have not yet returned from <code>semWait()</code>.
     */
    private int wakeups;

    /**
     * Initialise the Semaphore to the value <code>initialValue</code>.
     * @param initialValue The initial value of the semaphore which must
     * be a non-negative integer.
     * @exception IllegalArgumentException if <code>initialValue</code> is
     * negative.
     */
    public Semaphore(int initialValue) {
        // Zero is allowed; the first semWait then blocks until some thread calls semSignal.
        if (initialValue >= 0)
            value = initialValue;
        else
            throw new IllegalArgumentException("Negative value not permitted.");
    }

    /**
     * Increment semaphore and awake waiting thread (if any).
     */
    public synchronized void semSignal() {
        // A value still at or below zero after the increment means at least one thread is blocked,
        // so one is woken. The woken thread does not decrement again, because semWait already did.
        if (++value <= 0) {
            wakeups++;
            notify();
        }
    }

    /**
     * Wait for a signal.
     * @exception InterruptedException If the thread which waits for a signal
     * is interrupted while waiting, an InterruptedException will be thrown.
     */
    public synchronized void semWait() throws InterruptedException {
        // The decrement happens before waiting, so a negative value is minus the number of blocked
        // threads; e.g. -2 means two waiters.
        if (--value < 0) {
            try {
                while (wakeups == 0)
                    wait();
                wakeups--;
            } catch (InterruptedException e) {
                // With no ungranted waiter left, this thread holds a granted signal and returns it.
                if (value >= 0)
                    wakeups--;
                value++;
                throw e;
            }
        }
    }

    /**
     * Take a signal if one is immediately available, without blocking.
     * @return <code>true</code> if the semaphore had a positive value
     * (which is then decremented), or <code>false</code> if the current
     * value is zero or negative.
     */
    public synchronized boolean semPoll() {
        // Only a positive value is taken, so a poll never blocks and never adds to the count of
        // waiters.
        if (value > 0) {
            --value;
            return true;
        }
        return false;
    }
}
