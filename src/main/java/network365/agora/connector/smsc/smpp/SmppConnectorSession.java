package network365.agora.connector.smsc.smpp;

import java.io.IOException;
import java.net.Socket;

import network365.agora.api.Address;
import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.QueueNotFoundException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppConfig;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduUnbind;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppProtocolException;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSession;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSessionException;

/**
 * This abstract connector manages a connection to an agora directly using an
 * agora "Connection" object.
 */
abstract class SmppConnectorSession extends SmppSession {
    /**
     * The name of the message listener thread.
     */
    private static final String MESSAGE_LISTENER_THREAD_NAME =
        "SMPP Queue Listener";
    /**
     * Flag to tell the SMPP <-> agora splice to stop moving messages.
     *
     * The Message Listener thread should only be allowed to exit when this
     * flag is FALSE, otherwise it is crashing unexpectedly.
     */
    protected volatile boolean messageListenerShouldRun;
    /**
     * The actual message listener thread.
     */
    private Thread messageListenerThread;
    /**
     * The connection factory used to get session connections.
     */
    private final ConnectionFactory connectionFactory;
    /**
     * The agora connection.
     */
    private Connection connection;
    /**
     * The agora session used to manage incoming (input, inbound) messages.
     */
    private Session inboundSession;
    /**
     * The agora session used to manage outgoing (output, outbound) messages.
     */
    private Session outboundSession;

    /**
     * Connection Listener Constructor.
     *
     * @param ctx         context to be used with the session object
     * @param smppCfg     reference to session configuration instance
     * @param role        session role as defined in SessionRole
     * @param connFactory connection factory to establish agora sessions on
     */
    protected SmppConnectorSession(
            ConnectionContext ctx,
            SmppConfig smppCfg,
            int role,
            ConnectionFactory connFactory) {
        super(ctx, smppCfg, role);
        this.connectionFactory = connFactory;
    }

    // =========================================================================
    // Public Methods
    // =========================================================================

    /**
     * Starts the SMPP physical channel listener, and performs the
     * SMPP-specific part of connection processing.  It creates the SMPP
     * session, but does not do any post-bind delegation.
     *
     * @param socket a fully-constructed socket (i.e. already open) to use as
     *               the physical underlying connection to an SMPP ESME.
     * @throws SmppSessionException if session processing fails
     * @throws IOException          if a socket failure occurs during processing
     */
    abstract void start(Socket socket) throws SmppSessionException, IOException;

    /**
     * Stops the SMPP link and closes the agora link.
     * <p/>
     * Shutdown procedure:
     * - minimize the inactivity timeout
     * - stop the outbound message listener
     * - unbind from remote (if bound)
     * - stop the SMPP session
     * - close the agora link.
     */
    void stop() {
        // Shutdown order matters. The listener is stopped and joined before any unbind, so no
        // outbound submit can overlap the unbind. The SMPP session is stopped before the agora
        // side is closed.
        log.trace(new StringBuffer(128).
                append("Stopping ").
                append(getRoleName(getRole())).
                append(" session in state ").
                append(getStateName(getState())).
                toString());

        // minimize wait time for reads and writes when stopping physical
        // connection
        smppCfg.setInactivityTimeout(5);

        // inbound processing (initiate unbinding from SMSC)
        // Stop outbound message listener, but retain remote bind
        stopMessageListener();
        // State is read only after the listener thread has fully exited, including its own stop
        // hook, so this reflects whatever that hook already did.
        switch (getState()) {
            // bound states
            case 1:
            case 2:
            case 3:
                log.trace("Session is bound; sending unbind.");
                try {
                    // Unbind failures are only logged, never rethrown, so shutdown always goes on
                    // to stopSession and closeAgora.
                    unbind(new SmppPduUnbind(ctx));
                } catch (SmppSessionException se) {
                    log.trace(
                            new StringBuffer(128).
                                    append("Unexpected session error during shutdown unbind.").
                                    append(" Exception: ").
                                    append(se).
                                    toString());
                } catch (SmppProtocolException pe) {
                    log.warn(new StringBuffer(128).
                            append("Unexpected protocol error during shutdown unbind.").
                            append(" Exception: ").
                            append(pe).
                            toString());
                }
        }

        // stop the connection between SMPP and TCP
        stopSession();

        // close agora link and session
        closeAgora();
    }

    // -------------------------------------------------------------------------
    // Abstract internal connection implementation
    // -------------------------------------------------------------------------

    /**
     * Opens the agora end of the connector.
     *
     * @param account         the agora account credentials for authentication
     * @param password        the agora account password for authentication
     * @param queueName       the name of the outbound agora queue
     * @param enableOutbound  whether to open the outbound queue
     * @throws AuthenticationException Authentication with the account crendentials failed.
     * @throws ConnectionException Failed to create bus messaging connection with account.
     * @throws QueueNotFoundException The outbound queue was not found.
     */
    protected void openAgora(
            String account,
            String password,
            String queueName,
            boolean enableOutbound)
            throws
            AuthenticationException,
            ConnectionException,
            QueueNotFoundException {
        // If this throws, nothing has been opened yet, so the exception propagates with no
        // cleanup.
        this.connection = this.connectionFactory.openConnection(account, password);
        try {
            // inbound
            this.inboundSession = this.connection.openSession(1, null);
            // outbound
            if (enableOutbound) {
                // When enableOutbound is false, outboundSession is left untouched, and
                // startMessageListener refuses to run while it is null.
                this.outboundSession = this.connection.openSession(
                        3,
                        queueName);
            }
        } catch (QueueNotFoundException qnfe) {
            // Release the connection and any inbound session already opened before rethrowing the
            // original exception unchanged.
            closeAgora();
            throw qnfe;
        } catch (AuthenticationException ae) {
            closeAgora();
            throw ae;
        } catch (ConnectionException ce) {
            closeAgora();
            throw ce;
        }
    }

    /**
     * Closes the agora end of the connector.
     */
    protected void closeAgora() {
        // Sessions are closed before the connection that owns them. Each field is nulled, so
        // repeated calls, or a call after stopMessageListener, do not close anything twice.
        if (this.outboundSession != null) {
            this.outboundSession.close();
            this.outboundSession = null;
        }
        if (this.inboundSession != null) {
            this.inboundSession.close();
            this.inboundSession = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    // -------------------------------------------------------------------------
    // Message Listener - running in a separate thread, this listens for
    // messages in the agora queue and sends them to the SMSC using the SMPP
    // stack, for as long as this session's "messageListenerShouldRun" flag is
    // true.
    // -------------------------------------------------------------------------

    /**
     * Checks to see if the message listener thread is running.
     *
     * @return true if the thread is running (started and alive), false
     *         otherwise.
     */
    public final boolean isMessageListenerRunning() {
        // A local copy is used so a concurrent reset of the field between the null check and
        // isAlive cannot cause a NullPointerException.
        Thread thread = messageListenerThread;
        if (thread != null && thread.isAlive()) {
            return true;
        }
        return false;
    }

    /**
     * Instantiates and starts the message listener thread, and sets the state
     * flag to reflect the running nature of this thread.
     *
     * @throws SmppSessionException If the thread is already running, or it
     *                              fails to start.
     */
    protected final void startMessageListener()
            throws SmppSessionException {
        String errmsg;
        // Precondition: openAgora must have run with outbound enabled, because the listener reads
        // only from this session.
        if (outboundSession == null) {
            errmsg = new StringBuffer(128).
                    append("Outbound agora session not opened! Session is in ").
                    append("state ").
                    append(getStateName(getState())).
                    toString();
            log.error(errmsg);
            throw new SmppSessionException(errmsg);
        }
        // At most one listener thread may exist, since two would compete for the same outbound
        // session.
        if (isMessageListenerRunning()) {
            errmsg = new StringBuffer(128).
                    append(MESSAGE_LISTENER_THREAD_NAME).
                    append(" is already started; cannot start again.").
                    toString();
            log.error(errmsg);
            throw new SmppSessionException(errmsg);
        }
        messageListenerThread = new Thread(MESSAGE_LISTENER_THREAD_NAME) {
            public void run() {
                runMessageListenerWrapper();
            }

        };
        // The flag is set before start; otherwise the new thread could see false and leave its
        // loop at once.
        messageListenerShouldRun = true;
        try {
            messageListenerThread.start();
        } catch (IllegalThreadStateException itse) {
            errmsg = new StringBuffer(128).
                    append("Failed to start [").
                    append(MESSAGE_LISTENER_THREAD_NAME).
                    append("] thread - Exception: ").
                    append(itse).
                    toString();
            log.error(errmsg);
            // This resets the flag, and also closes and drops the outbound session, so openAgora
            // must run again before another start.
            stopMessageListener();
            throw new SmppSessionException(errmsg);
        }
    }

    /**
     * Signals, waits for shutdown, then cleans up the message splice thread.
     */
    protected final void stopMessageListener() {
        // The flag is cleared before the session is closed. The listener then sees false when its
        // blocked receive fails and treats the ConnectionException as a normal exit.
        messageListenerShouldRun = false;
        // kill outbound listener to interrupt thread while waiting on
        // queue/dequeue
        if (outboundSession != null) {
            log.debug("Closing outbound session.");
            outboundSession.close();
        }
        // Interrupts are swallowed, so join is retried until the thread is really dead.
        while (isMessageListenerRunning()) {
            log.debug("Waiting for message listener thread to exit.");
            try {
                messageListenerThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        // Cleared only after the join, so the listener never finds outboundSession null mid-loop.
        messageListenerThread = null;
        log.debug("Message listener thread exited.");
        outboundSession = null;
    }

    protected void onMessageListenerStart() {
        // callback for subclasses
    }

    /**
     * Runs on the listener thread from the wrapper's finally block, so a bound session is unbound
     * whenever the listener ends, whether normally, on error, or on stop. An override that skips
     * super loses this unbind.
     */
    protected void onMessageListenerStop() {
        // callback for subclasses
        // minimize wait time for reads and writes when stopping physical
        // connection
        smppCfg.setInactivityTimeout(5);
        switch (getState()) {
            // bound states
            case 1:
            case 2:
            case 3:
                log.trace("Session is bound; sending unbind.");
                try {
                    unbind(new SmppPduUnbind(ctx));
                } catch (SmppSessionException se) {
                    log.trace(
                            new StringBuffer(128).
                                    append("Unexpected session error during shutdown unbind.").
                                    append(" Exception: ").
                                    append(se).
                                    toString());
                } catch (SmppProtocolException pe) {
                    log.warn(new StringBuffer(128).
                            append("Unexpected protocol error during shutdown unbind.").
                            append(" Exception: ").
                            append(pe).
                            toString());
                }
        }
    }

    // =========================================================================
    // Protected Methods
    // =========================================================================

    /**
     * Provides the AMS Account a mechanism for sending inbound messages, it
     * is protected to prevent direct access via SmppManager
     * instances.
     *
     * @param msg
     *            the message to be placed over inbound queue
     * @return a string array of message recipient addresses that failed to
     *         send.
     * @throws ConnectionException Failed to create bus messaging connection with account.
     */
    protected final Address[] inboundMessage(Message msg)
            throws ConnectionException {
        // A local copy is used so a concurrent closeAgora cannot null the field between the check
        // and the send.
        Session sess = this.inboundSession;
        Address[] failedRecipients;
        if (sess != null) {
            failedRecipients = sess.send(msg);
            // Each message is committed on its own, right after send. The failed-recipient array
            // from send is returned as is.
            sess.commit();
        } else {
            throw new ConnectionException("Inbound session closed.");
        }
        return failedRecipients;
    }

    // =========================================================================
    // Protected Abstract Methods
    // =========================================================================

    /**
     * Sends an outbound message to an SMSC.
     *
     * @param msg the message to be sent over the network to an SMSC.
     * @return message(s) containing information about any failed recipients
     * @throws SmppSessionException for any errors sending the message
     */
    protected abstract Message[] onOutboundMessage(Message msg)
            throws SmppSessionException;

    /**
     * Delay helper method that supports early termination due to an external
     * shutdown request.
     * <p/>
     * Delays for the given number of seconds, checking every second to see if a
     * shutdown request has been received.
     * <p/>
     * The {@code connectionListenerShouldRun} field should be checked before use
     * to ensure the request is still valid and valuable.
     * <p/>
     * The field should be checked before and after use if the return value is
     * important.
     *
     * @param delaySeconds number of seconds to delay, must be positive
     */
    public final void delay(int delaySeconds) {
        // A zero or negative count returns at once. The flag is checked before every one-second
        // sleep, so a stop request ends the delay within about a second. Interrupts are ignored,
        // so a stop must come through the flag.
        for (int x = delaySeconds; x > 0; x--) {

            if (!connectionListenerShouldRun) {

                log.trace(new StringBuffer(128).
                        append("Delay for [").
                        append(delaySeconds).
                        append("] seconds terminated early due to shutdown request.").
                        toString());

                break;

            }

            try {

                // sleep for a second then check to see if the delay should
                // terminate early
                Thread.sleep(1000);

            } catch (InterruptedException ex) {
                // interruption will lengthen the delay but not invalidate it,
                // so catch and discard the exception
            }

        }
    }

    /**
     * A millisecond-resolution delay helper method that supports early
     * termination due to an external shutdown request.
     * <p/>
     * Delays for the given number of milliseconds, checking every second
     * and before the final remainder to see if a shutdown request has been
     * received.
     * <p/>
     * The {@code connectionListenerShouldRun} field should be checked before use
     * to ensure the request is still valid and valuable.
     * <p/>
     * The field should be checked before and after use if the return value is
     * important.
     *
     * @param delayMillis number of milliseconds to delay, must be positive
     */
    public final void delayMillis(int delayMillis) {
        // Split into whole seconds plus a remainder. For example, 2500 ms gives two one-second
        // sleeps, then 500 ms. Zero or negative input sleeps not at all.
        int delaySeconds = delayMillis / 1000;
        int delayRemain = delayMillis - (delaySeconds * 1000);
        for (int x = delaySeconds; x > 0; x--) {
            if (!connectionListenerShouldRun) {
                log.trace(new StringBuffer(128).
                        append("Delay for [").
                        append(delayMillis).
                        append("] ms terminated early due to shutdown request.").
                        toString());
                return;
            }
            try {
                // sleep for a second then check to see if the delay should
                // terminate early
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // interruption will lengthen the delay but not invalidate it,
                // so catch and discard the exception
            }
        }
        // The flag is checked once more so a stop during the last whole second skips the
        // remainder.
        if (delayRemain > 0) {
            if (!connectionListenerShouldRun) {
                log.trace(new StringBuffer(128).
                        append("Delay for [").
                        append(delayMillis).
                        append("] ms terminated early due to shutdown request.").
                        toString());
                return;
            }
            try {
                // sleep for the remainder
                Thread.sleep(delayRemain);
            } catch (InterruptedException ex) {
                // interruption will lengthen the delay but not invalidate it,
                // so catch and discard the exception
            }
        }
    }

    // =========================================================================
    // Package-Private Methods
    // =========================================================================

    /**
     * Runs the message listener as a wrapper.  This method can handle the
     * following exceptions and act accordingly:
     * - SMPP session errors (logged as warnings)
     * - ConnectionException exception - thrown by agora; expected when the
     * listener is being stopped, otherwise logged as an error.
     * - any other unexpected error (logged as an error).
     */
    final void runMessageListenerWrapper() {
        try {
            log.info("Thread starting.");

            // The start hook is inside the try, so if it throws, the finally still runs the stop
            // hook.
            onMessageListenerStart();

            runMessageListener();
        } catch (SmppSessionException smppe) {
            log.warn(
                    new StringBuffer(128).
                            append("SMPP Session error occurred while sending message. ").
                            append("Exception: ").
                            append(smppe).
                            toString());
        } catch (ConnectionException ce) {

            // A closed session is the expected way out once stopMessageListener has cleared the
            // flag. The return still runs the finally block.
            if (!messageListenerShouldRun) {
                log.trace("Message listener exiting because agora session closed.");
                return;
            }

            log.error(
                    new StringBuffer(128).
                            append("Unexpected connection error retrieving message. ").
                            append("Exception: ").
                            append(ce).
                            toString());
        } catch (Throwable e) {
            // Catching Throwable means every exit, including runtime errors, is logged and passes
            // through onMessageListenerStop.
            log.error(
                    new StringBuffer(128).
                            append("Unexpected internal error processing outbound message. ").
                            append("Exception: ").
                            append(e).
                            toString());
        } finally {
            onMessageListenerStop();
            log.info("Thread exiting.");
        }
    }

    // =========================================================================
    // Private Methods
    // =========================================================================

    /**
     * The actual message listener thread that listens for and processes
     * outbound messages.
     */
    private final void runMessageListener()
            throws ConnectionException, SmppSessionException {
        while (this.messageListenerShouldRun) {

            // Blocks until a message arrives. Closing the outbound session in stopMessageListener
            // is what ends this wait.
            Message msg = outboundSession.receive();

            // Rechecked because receive can block for a long time. Rolling back leaves the
            // received message unconsumed when a stop was requested meanwhile.
            if (!messageListenerShouldRun) {
                // rollback, then exit
                outboundSession.rollback();
                break;
            }

            // If this throws, the loop ends before commit, and the wrapper logs the error.
            Message[] returnMsgs = onOutboundMessage(msg);

            if (returnMsgs != null) {
                // Returned messages are sent on the outbound session before the commit, so they
                // are committed together with the dequeue. Null entries are skipped.
                for (int x = 0, iMax = returnMsgs.length; x < iMax; ++x) {
                    if (returnMsgs[x] != null) {
                        outboundSession.send(returnMsgs[x]);
                    }
                }
            }
            // Commits the receive and any returned messages as one unit per iteration.
            outboundSession.commit();
        }
    }
}
