package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.SMPPException;

/**
 * Class for handling asynchronous requests.
 */
public class SmppAsyncResponse
{
    protected SmppPdu response;
    protected SMPPException exception;
    private volatile boolean signalled;

    /**
     * Set the response and signal the waiter.
     * @param resp the PDU response.
     */
    public void onCompletion(SmppPdu resp)
    {
        // The response is stored before signalCompletion, so releasing the lock there publishes it
        // to the waiting thread.
        this.response = resp;
        signalCompletion();
    }

    /**
     * Set the response and signal the waiter.
     * @param e the exception encountered during the processing of the request.
     */
    public void onCompletion(SMPPException e)
    {
        // Same ordering for the exception; a null argument leaves exception null, so
        // collectResponse returns the response.
        this.exception = e;
        signalCompletion();
    }

    /**
     * Collect the PDU response for a request.
     * @return the response PDU.
     * @throws SmppProtocolException thrown if an exception occurred while processing the request
     * or response.
     * @throws SmppSessionException another type of exception    occurred.
     */
    public final SmppPdu collectResponse() throws SmppProtocolException, SmppSessionException
    {
        // An exception takes priority over any response. With neither set, this returns null,
        // which also happens when it is called before completion.
        if (this.exception == null) return this.response;

        if (exception instanceof SmppProtocolException) throw (SmppProtocolException)this.exception;
        if (exception instanceof SmppSessionException ) throw (SmppSessionException) this.exception;

        // Any other SMPPException subtype is wrapped, keeping only its toString in the message.
        throw new SmppSessionException(
                new StringBuffer(128).append("Unexpected result exception: ").append(this.exception).toString());
    }

    /**
     * Wait for a signal of completion an collect the PDU response for a request.
     * @return the response PDU.
     * @throws SmppProtocolException thrown if an exception occurred while processing the request
     * or response.
     * @throws SmppSessionException another type of exception    occurred.
     */
    public final SmppPdu waitAndCollectResponse() throws SmppProtocolException, SmppSessionException
    {
        waitForCompletion();
        if (!signalled)
            throw new SmppSessionException("Interrupted while waiting for the response");
        return collectResponse();
    }

    /**
     * Wait until the request has been signalled complete.
     */
    public final synchronized void waitForCompletion()
    {
        // The flag is checked under the same lock signalCompletion holds, so a signal between the
        // check and the wait cannot be lost. An interrupt restores the interrupt flag and returns
        // before completion.
        while (!signalled)
        {
            try
            {
                // The one-second timeout makes every waiter recheck the flag, so waiters not
                // picked by notify still leave within about a second.
                wait(1000L);
            }
            catch (InterruptedException ignored)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Signal that the request has completed.
     */
    protected final synchronized void signalCompletion()
    {
        // Only the first call sets the flag and notifies; later calls return at once.
        if (signalled) return;

        this.signalled = true;
        // notify wakes a single waiter; any others see the flag on their next timed wakeup.
        notify();
    }
}
