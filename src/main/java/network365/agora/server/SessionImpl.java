package network365.agora.server;

import java.util.Date;

import network365.agora.api.Address;
import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.QueueNotFoundException;
import network365.agora.api.TransactionAbortedException;
import network365.agora.api.connector.Session;
import network365.agora.api.server.AddressAcceptor;
import network365.agora.api.server.AddressAcceptorContext;
import network365.agora.api.server.MessageFilter;
import network365.agora.api.server.MessageFilterContext;
import network365.agora.api.server.MessageLogProp;
import network365.agora.message.AddressImpl;
import network365.agora.utils.ParameterCheck;

/**
 * Implementation of the Session interface used by QueueConnector.
 * <p/>
 * A session either only sends messages (write session) or also receives
 * messages from a queue of the account (read/write session).
 * <p/>
 * A write session uses an MqWriteSession opened through MqServerPool; a
 * read/write session uses an MqReadWriteSession. The queue server session is
 * released when commit() or rollback() is invoked.
 * <p/>
 * The session also serves as context for message filters and address
 * acceptors, which may log events, charges and messages and send messages
 * back through it.
 */

public final class SessionImpl implements Session, MessageFilterContext, AddressAcceptorContext
//-----------------------------------------------------------------------------
{
    private static final String DEFAULT_RECEIVE_QUEUE_NAME = "inbox";

    //----------------------------------------------------------------//

    /**
     * The mode is set in the constructor. If the session does not receive
     * messages then the queueName is null, otherwise it defaults to 'inbox'.
     */
    private int mode;

    private String queueName;
    private String authToken;

    private MqServerPool serverPool;
    private EventLogContext eventLog;

    // A cached reference to the registry so that we can detect changes in the registry

    private RoutingRegistry cachedRegistry;

    /**
     * A cached reference to the account information associated with the credentials
     * token passed to the constructor. It is re-fetched whenever the registry changes.
     */
    private AccountInfo cachedAccountInfo;

    /**
     * A cached reference to the information about MQ queue, to which a session is
     * attached. This is an object from the detailed routing registry.
     */
    private MqQueueInfo cachedReadQueueInfo;

    // The current queue manager session, if any
    private MqWriteSession mqSession;
    private boolean mqSessionIsRW; // indicates whether mqSession is a read/write session or just write (publish) session.

    // The persistent session wait context, only present for receiving sessions
    private MqRwSessionWaitContext rwSessionWaitCtx;

    // Needed to provide a context for logEvent() callbacks from the
    // app's Message Filters and Address Acceptors. SessionImpl will update this
    // member to reflect the proper Filter or Acceptor instance, and
    // logEvent() will simply call this one's logEvent() method if it is set.
    private EventLogContext callbackEventLog;


    //----------------------------------------------------------------//

    /**
     * Constructs a session object.
     * <p/>
     * This constructor handles parameter checking and loads the cached
     * registry object and derived objects (account and receive queue).
     *
     * @param sessionModeFlags A combination of flag constants specifying the access mode
     * @param queueName     The name of the queue to receive from. Ignored and set to
     *                      null if the session does not receive messages.
     * @param authToken     Credentials for the account that owns this queue.
     * @param serverPool    The MqServerPool which this object
     *                      is to use to open sessions with the Queueing Server.
     */

    SessionImpl(int sessionModeFlags, String queueName, String authToken, MqServerPool serverPool)
    throws ConnectionException
    {
        // Validate function parameters.
        ParameterCheck.mayBeNull (queueName, "queueName");
        ParameterCheck.isNotNull(authToken, "authToken");
        ParameterCheck.isNotNull(serverPool, "serverPool");

        // Mode flag 2 marks a session that receives messages from a queue.
        if((sessionModeFlags & 2)==2)
        {
            // An empty name is treated like null and replaced by the default queue name.
            if(queueName==null || queueName.equals(""))
            {
                   queueName = DEFAULT_RECEIVE_QUEUE_NAME;
            }
        }
        else
        {
            // From here on a null queueName marks a write-only session. It decides whether queue
            // info is fetched, how the log context is named and whether a wait context exists.
            queueName = null;
        }

        this.mode = sessionModeFlags;
        this.queueName = queueName;
        this.authToken = authToken;
        this.serverPool = serverPool;

        // Get registry from registry singleton.

        cachedRegistry = RoutingRegistry.getRegistry();
        // Unlike revalidateCachedRegistry(), a missing registry here raises
        // TransactionAbortedException rather than ConnectionException.
        if (cachedRegistry == null) throw new TransactionAbortedException("Routing registry invalid");

        // Use the registry to retrieve account information.

        cachedAccountInfo = cachedRegistry.getAccountByCredentialsToken(authToken);

        // Retrieve the info for our receive queue.

        if(queueName!=null)
        {
            cachedReadQueueInfo = cachedAccountInfo.getQueueByName(queueName);
        }

        // Create an event log for this object.

        // since the queue name may be null we should create different string according to the queue type
        String contextName;
        if(queueName!=null)
        {
            // The context name uses the name from the queue info, not the name passed in.
            contextName = new StringBuffer()
                      .append("ConnectorSession for ")
                      .append(cachedAccountInfo.getName())
                      .append("/")
                      .append(cachedReadQueueInfo.getName())
                      .toString();
        }
        else
        {
            contextName = new StringBuffer()
                      .append("ConnectorSession for ")
                      .append(cachedAccountInfo.getName())
                      .toString();
        }
        eventLog = new EventLogContext(contextName);

        // queueName is non-null exactly when mode flag 2 is set, so close() can rely on this
        // context whenever it checks that flag.
        if(queueName!=null)
        {
            // Only a receiving session needs a rw-session-wait context
            rwSessionWaitCtx = new MqRwSessionWaitContext();
        }

    } // End of constructor
    //-----------------------------------------------------------------------------

    /**
     * Sends a message in this queuing session.
     * <pre>
     * Check that the registry is still valid.
     * Open a write session with the queue server if none is open.
     * Invoke the pre-routing filters.
     * If the filters approve the message, route it to the destinations
     * whose acceptors accept its recipients.
     * </pre>
     *
     * @param message The Message to be sent
     * @return Array of recipient Address objects that could not be routed to
     *         any destination; empty if all were routed or a filter rejected the message.
     */
    public synchronized Address[] send(Message message)
    //-----------------------------------------------------------------------------
    throws ConnectionException
    {
        try
        {
            // Check that the connection to the registry is still valid.

            revalidateCachedRegistry();

            // If Queue Server session hasn't been started then start it now.

            if (mqSession == null)
            {
                // The write session opens on the first send() and stays open until commit(),
                // rollback() or close(), so consecutive sends share one queue server session. It
                // uses the account's quality-of-service settings at the time it is opened.
                mqSession = serverPool.openWriteSession(cachedAccountInfo.getQualityOfServiceInfo());
                this.mqSessionIsRW = false;
            }
            if (mqSession == null)
            {
                throw new TransactionAbortedException("Failed to open write session");
            }

            // Load and invoke Filters.
            FilterInfo[] filterList = cachedAccountInfo.getPreRoutingFilters();
            // A rejected message also yields an empty array, so callers cannot tell rejection from
            // full delivery by the result alone.
            if (!applyMessageFilters(message, filterList)) return new Address[0]; // not delivered

            Address[] undeliveredRecipients = routeMessage(message);

            // Log any message with undelivered recipients
            if (undeliveredRecipients.length > 0)
            {
                // The undelivered recipients are attached to the message before it is logged with
                // reason code 2.
                message.setPropertySetArray(
                        MessageLogProp.MESSAGE_LOG_RELATED_RECIPIENTS, undeliveredRecipients);
                logMessage(message, 2, null, null);
            }

            // Return the undelivered recipient list.

            return undeliveredRecipients;
        }
        // Rollback if the connection has been disturbed.
        catch (ConnectionException ex)
        {
            // If rollback() itself throws, that exception propagates instead of ex.
            rollback();
            throw ex;
        }
    } // End of send()
    //-----------------------------------------------------------------------------

    /**
     * Receives the next message from the session's queue that passes the
     * post-routing filters.
     *
     * @return A Message that was read.
     */
    public synchronized Message receive()
    throws ConnectionException
    {
        try
        {
            FilterInfo[] filters;
            Message msg;

            // A message rejected by a filter is not returned; the loop reads the next one from the
            // same queue server session.
            do
            {
                // Check that registry etc are all still valid
                revalidateCachedRegistry();

                // The configuration may change while the session runs, so the
                // filters are fetched again for each message.

                filters = cachedAccountInfo.getPostRoutingFilters();

                eventLog.debug("Refreshing Queue Server session");

                // If a write session is still open from an earlier send() that was not committed
                // or rolled back, no new session is opened and receive() fails below with "Session
                // in invalid state".
                if (mqSession == null)
                {
                    mqSession = serverPool.openReadWriteSession(
                            cachedAccountInfo.getQualityOfServiceInfo(), cachedReadQueueInfo, rwSessionWaitCtx);
                    this.mqSessionIsRW = true;
                }
                if (mqSession == null)
                {
                    throw new TransactionAbortedException("Failed to open read/write session");
                }
                if (! mqSessionIsRW)
                {
                    throw new TransactionAbortedException("Session in invalid state");
                }
                // mqSessionIsRW is set to true only for a session obtained from
                // openReadWriteSession, and this cast relies on that.
                MqReadWriteSession rw_session = (MqReadWriteSession) mqSession;

                eventLog.debug("Retrieving message from Queue Server");
                // close() does not take the session lock, so it can cancel this wait through
                // rwSessionWaitCtx while receive() is running.
                msg = rw_session.receiveMessage();

                // Messages rejected by a filter are skipped.

            }
            while (!applyMessageFilters(msg, filters));

            // Message retrieved

            this.logMessage(
                    msg,
                    1,
                    "Queue: " + cachedReadQueueInfo.getLogicalName(),
                    null);

            return msg;
        }
        // Rollback if the connection has been disturbed.
        catch (ConnectionException ex)
        {
            rollback();
            throw ex;
        }
    } // End of receive()
//-----------------------------------------------------------------------------


    /**
     * Commits the work of the queue server session. If the session
     * cannot be committed for any reason, it is rolled back and a
     * ConnectionException is thrown.
     */
    public synchronized void commit()
    //-----------------------------------------------------------------------------
    throws ConnectionException
    {
        // Revalidation runs even when no session is open, so a changed registry can make commit()
        // fail when there is nothing to commit.
        try
        {
            // Check that connection still in valid state.
            revalidateCachedRegistry();

            // If there is no session with the queue server then there is
            // nothing to do, otherwise commit its work.

            if (mqSession == null)
            {
                return;
            }

            mqSession.commit();

            // Release session now that we have finished with it.

            mqSession.release();
            // Clearing the field makes the next send() or receive() open a fresh session.
            mqSession = null;
        }
        catch (ConnectionException ex)
        {
            // Rollback may also throw; its exception is swallowed so that
            // the original exception is propagated.

            try
            {
                // A failed rollback is ignored here so that the caller sees the commit failure.
                rollback();
            } catch (ConnectionException rollbackEx) {}

            throw ex;
        }

    } // End of commit()
//-----------------------------------------------------------------------------

    /**
     * Rolls back the work of the queue server session, if any. The session is
     * released on success and closed on failure.
     *
     * @throws ConnectionException thrown if session cannot be rolled back
     */
    public synchronized void rollback()
    //-----------------------------------------------------------------------------
    throws ConnectionException
    {

        // If there is no session with the queue server then there is nothing to do.

        if (mqSession == null)
        {
            return;
        }

        // Rollback session on Queueing Server and release connection
        // if successful or close if not.

        try
        {
            mqSession.rollback();
            mqSession.release();
            mqSession = null;
        }
        catch (ConnectionException ex)
        {
            // A session whose rollback failed is closed rather than released. The field is cleared
            // on both paths.
            mqSession.close();
            mqSession = null;
            throw ex;
        }

    } // End of rollback()
//-----------------------------------------------------------------------------

    /**
     * Closes all session resources.  This is a non-blocking method.
     */
    public void close()
    //-----------------------------------------------------------------------------
    {

        // Cancel the receive() if we have one waiting.
        if ((this.mode & 2) == 2)
        {
            // close() is not synchronized, so it can run while receive() holds the session lock.
            // It locks only the wait context, which notify() requires.
            synchronized (rwSessionWaitCtx)
            {
                // Only a context in state 1 is cancelled and woken. In any other state nothing is
                // signalled.
                if (rwSessionWaitCtx.getState() == 1)
                {
                    rwSessionWaitCtx.cancel();
                    rwSessionWaitCtx.notify();
                }
            }
        }

        // Close down Queueing Server session if it's open.
        if (mqSession != null)
        {
            // The queue server session is closed, not released, and this happens without the
            // session lock.
            mqSession.close();
            mqSession = null;
        }

    } // End of close()
    //-----------------------------------------------------------------------------

    /**
     * Logs the specified event to the event log of the filter or acceptor
     * currently being called, or to the session's own event log otherwise.
     *
     * @param severity     The severity of the event.
     * @param eventType    The category of the event (not used).
     * @param eventMessage The message detailing the logged event.
     */
    public synchronized void logEvent(int severity, int eventType, Object eventMessage)
    //-----------------------------------------------------------------------------
    {
        // eventType is discarded.
        logEvent(severity, eventMessage);
    }

    public synchronized void logEvent(int severity, Object eventMessage)
    //-----------------------------------------------------------------------------
    {
        // callbackEventLog is non-null only while a filter or acceptor is being called. A call at
        // any other time goes to the session log, preceded by a warning.
        if (callbackEventLog != null)
        {
            callbackEventLog.logEvent(severity, eventMessage);
        }
        else
        {
            eventLog.warn("Inappropriate call to logEvent()");
            eventLog.logEvent(severity, eventMessage);
        }
    } // End of logEvent()
//-----------------------------------------------------------------------------

    /**
     * Logs a charge against a user.
     *
     * @param serviceIdentifier  The identifier of the service offered.
     * @param serviceName        The name of the service.
     * @param appLayerProtocol   The charge category.
     * @param frameCount         The number of units charged.
     * @param user               The user charged.
     * @param description        Additional information.
     * @param otherProperties    Extended information.
     */
    public synchronized void logCharge(
            int serviceIdentifier,
            String serviceName,
            int appLayerProtocol,
            int frameCount,
            PropertySet user,
            String description,
            PropertySet otherProperties)
    //-----------------------------------------------------------------------------
    {
        // Without an open queue server session no charge is logged.
        try
        {
            // A ConnectionException from the charge log is swallowed as well, so charging never
            // fails the caller.
            if (mqSession != null)
            {
                ChargeLog chargeLog = ChargeLog.getChargeLog();
                // The charge is written through the current queue server session and stamped with
                // the account name cached at that moment.
                chargeLog.logCharge(
                        mqSession,
                        new Date(), // current time
                        this.cachedAccountInfo.getName(),
                        serviceIdentifier, serviceName, appLayerProtocol, frameCount,
                        user, description, otherProperties);
            }
        }
        catch (ConnectionException ex)
        {}
    } // End of logCharge()
    //-----------------------------------------------------------------------------

    /**
     * Logs message into message log.
     */
    public synchronized void logMessage(
            Message msg, int reasonCode, String optionalText, PropertySet extendedInfo)
    //-----------------------------------------------------------------------------
    {
        // Without an open queue server session no message is logged.
        try
        {
            // A ConnectionException from the message log is swallowed too, so logging never fails
            // the caller's send or receive.
            if (mqSession != null)
            {
                MessageLog messageLog = MessageLog.getMessageLog();
                messageLog.logMessage(
                        mqSession, msg, new Date(),
                        this.cachedAccountInfo.getName(),
                        reasonCode, optionalText, extendedInfo);
            }
        }
        catch (ConnectionException ex)
        {}
    } // End of logMessage()
    //-----------------------------------------------------------------------------

    /**
     * Routes the supplied message to its recipients without invoking filters.
     * Failures are logged and not propagated.
     */
    public synchronized void sendMessage(Message message, int code)
    //-----------------------------------------------------------------------------
    {
        // This is called from inside a filter while callbackEventLog points at that filter's log.
        // routeMessage() sets it to null after each acceptor call, so it is saved here and
        // restored below.
        EventLogContext prevEventLog = callbackEventLog;
        try
        {
            // The code argument and the returned undelivered recipients are not used.
            routeMessage(message);
        }
        catch (Throwable t)
        {
            logEvent(5, "Exception sending message within filter. " + t.toString());
        }
        this.callbackEventLog = prevEventLog; // routing resets the callback context
    }
    //-----------------------------------------------------------------------------

    /**
     * If the routing registry has changed, reloads the account and receive queue
     * information from the new registry.
     *
     * @throws ConnectionException     if the registry no longer exists
     * @throws AuthenticationException if authentication credentials are not valid any more
     * @throws TransactionAbortedException if the account is disabled
     * @throws QueueNotFoundException  thrown if credentials are ok but the associated
     *                                 queue has been removed in the meantime
     */
    private void revalidateCachedRegistry()
    //-----------------------------------------------------------------------------
    throws ConnectionException
    {
        // Nothing to do if the registry has not changed.

        RoutingRegistry currentRegistry = RoutingRegistry.getRegistry();

        // The registry is compared by identity, so any new registry object triggers a reload, even
        // one with equal content.
        if (currentRegistry == cachedRegistry)
        {
            return;
        }
        if(currentRegistry == null  )
        {
            eventLog.error("Routing registry no longer exists");
            throw new ConnectionException("Routing registry invalid");
        }

        AccountInfo newAccount;
        try
        {
            // The account is looked up by credentials token again whenever the registry changes,
            // so a revoked token is detected on the next operation.
            newAccount = currentRegistry.getAccountByCredentialsToken(authToken);
        }
        catch (AuthenticationException ex)
        {
            eventLog.error("Account credentials are no longer valid");
            throw ex;
        }

        // Check the account is not disabled.

        if (!newAccount.isAccountEnabled())
        {
            // The enabled flag is checked only when a new registry is picked up.
            throw new TransactionAbortedException("Account disabled");
        }

        // Stays null for a write-only session.
        MqQueueInfo newQueue = null;

        if(queueName!=null)
        {
            try
            {
                newQueue = newAccount.getQueueByName(queueName);
            }
            catch (QueueNotFoundException ex)
            {
                eventLog.error("Receive queue no longer exists");
                throw ex;
            }
        }

        // Replace the cached objects.

        cachedRegistry = currentRegistry;
        // The cached fields change only after every lookup has succeeded. After a failure the old
        // registry stays cached, and the next call repeats the check.
        cachedAccountInfo = newAccount;
        cachedReadQueueInfo = newQueue;

    } // End of revalidateCachedRegistry()

    //-----------------------------------------------------------------------------
    // loop on each filter and apply it if no previous filter has asked to skip
    // the remaining filters.
    // Return true if the message passes through all filters, false if the
    // message has been rejected by a filter.
    private boolean applyMessageFilters(Message message, FilterInfo[] filters)
    //-----------------------------------------------------------------------------
    {
        boolean bSkip = false;

        String messageId;
        try
        {
            // The message ID only labels error messages. A message without one uses an empty
            // string.
            messageId = message.getString(Prop.MESSAGE_ID);
        }
        catch (PropertyNotFoundException ex)
        {
            messageId = "";
        }

        // An empty filter list lets every message pass.
        for (int i = 0; i < filters.length && !bSkip; i++)
        {

            FilterInfo mfi = filters[i];
            MessageFilter filter = mfi.getFilter();

            // Ask filter to process message.

            int result;
            try
            {
                // This will allow the filter to log into its own event log.
                this.callbackEventLog = mfi.getEventLogContext();

                result = filter.onMessage(message, this);
                this.callbackEventLog = null;
            }
            // Catch any exception in Filter, log it and continue
            // with the remaining filters.
            catch (Throwable t)
            {
                // A filter that throws is treated as if it returned 1, and the next filter still
                // runs.
                this.eventLog.error(
                        "Filter "
                        + mfi.getName()
                        + " threw an exception. ID: "
                        + messageId
                        + " Error: "
                        + t.getMessage());
                this.callbackEventLog = null;
                continue;
            }

            // Apply action appropriate to value returned by filter.

            switch (result)
            {
                case 1: // process
                    break;

                case 2: // skip remaining filters
                    // Skipping ends the loop with the message accepted.
                    bSkip = true;
                    break;

                // A rejection is logged with reason code 5 and the filter's name as text. No later
                // filter runs.
                case 3: // reject
                    // Log it and return.
                    logMessage(message, 5, mfi.getName(), null);
                    return false;

                // An unknown code is logged and then handled like 1.
                default:
                    // Invalid return code from implementation.

                    eventLog.error(
                            "Filter " + mfi.getName()
                            + " returned an unknown action code " + Integer.toString(result));
            }
        }
        return true;
    } // applyMessageFilters

    //-----------------------------------------------------------------------------
    private Address[] routeMessage(Message msg) throws ConnectionException
    //-----------------------------------------------------------------------------
    {
        // Retrieve the recipients from the TO property; nothing to do
        // if the message has none.

        PropertySet[] intendedRecipients;
        Address[] senderRecipients;

        try
        {
            // Both arrays come from Prop.TO, so index j names the same recipient in each. Slots of
            // senderRecipients are set to null as recipients are excluded or accepted, while
            // intendedRecipients receives the routing identifier.
            intendedRecipients = msg.getPropertySetArrayReadOnly(Prop.TO);
            senderRecipients = (AddressImpl[]) msg.getPropertySetArray(Prop.TO, AddressImpl.class);
        }
        catch (PropertyNotFoundException ex)
        {
            // Without a TO property nothing is sent or logged.
            return new Address[0]; // nothing to do if message has no recipients.
        }

        // Recipients with property Prop.ROUTABLE_RECIPIENT = false are not routed.

        int undeliveredCount = senderRecipients.length;
        // A recipient whose ROUTABLE_RECIPIENT is false is removed here and dropped from
        // undeliveredCount, so it is neither routed nor returned as undelivered. A recipient
        // without that property counts as routable.
        for (int i = 0, iMax = senderRecipients.length; i < iMax; i++)
        {
            Address recipient = (Address) senderRecipients[i];
            if (recipient.containsProperty(Prop.ROUTABLE_RECIPIENT))
            {
                try
                {
                    if (!recipient.getBoolean(Prop.ROUTABLE_RECIPIENT))
                    {
                        senderRecipients[i] = null;
                        undeliveredCount -= 1;
                    }
                }
                catch (PropertyNotFoundException ex) {}
            }
        }

        // Offer the recipients to the acceptors of each routing destination and
        // send the message to every destination that accepted at least one of them.
        // Each destination gets its own routing identifier, numbered from 1.

        int routingId = 0;


        // Destinations are tried in registry order, and a recipient leaves the pool at its first
        // acceptance, so it is sent to at most one destination.
        MqQueueInfo[] routingDestinations = this.cachedRegistry.getRoutingDestinations();
        // The loop ends early once every recipient is accounted for, and later destinations are
        // not consulted.
        for (int i = 0; i < routingDestinations.length && undeliveredCount > 0; i++)
        {
            MqQueueInfo routableDestination = routingDestinations[i];
            AcceptorInfo[] acceptors = routableDestination.getAcceptors();
            // The identifier counts every destination offered recipients, not only those that
            // accepted, so it reflects list position. If the second destination accepts nothing
            // and the third accepts one recipient, that copy carries 3.
            routingId++;
            boolean delivered = false;

            // For each recipient, check if it can be delivered to the destination.

            for (int j = 0; j < senderRecipients.length && undeliveredCount > 0; j++)
            {
                Address recipient = senderRecipients[j];
                if (recipient == null)
                {
                    continue; // this recipient has already been routed or excluded
                }
                try
                {
                    // A recipient without an address type fails here at every destination and ends
                    // up in the returned list.
                    String addressType = recipient.getString(Prop.ADDRESS_TYPE); // PropertyNotFoundException

                    acceptorLoop:
                    for (int ai = 0; ai < acceptors.length; ai++)
                    {
                        AcceptorInfo acceptor = acceptors[ai];

                        // Ask acceptor whether it accepts the recipient.

                        AddressAcceptor addrAcceptor = acceptor.getAcceptor();
                        int result;
                        try
                        {
                            this.callbackEventLog = acceptor.getEventLogContext();
                            result = addrAcceptor.onRecipient(addressType, recipient, msg, this);
                            this.callbackEventLog = null;
                        }
                        catch (Throwable t)
                        {
                            this.eventLog.error("Acceptor " + acceptor.getName()
                                                + " threw an exception - " + t.toString());
                            this.callbackEventLog = null;
                            continue; // try the next Acceptor.
                        }
                        switch (result)
                        {
                            case 1: // accepted
                                // Clearing the slot removes the recipient from every later
                                // destination and from the returned list.
                                senderRecipients[j] = null;
                                PropertySet recipientProps = intendedRecipients[j];
                                recipientProps.setInt(Prop.ROUTING_IDENTIFIER, routingId);
                                delivered = true;
                                undeliveredCount -= 1;
                                break acceptorLoop;

                            // A rejection, a thrown exception and an unknown code all move on to
                            // the next acceptor of the same destination.
                            case 0: // rejected
                                break;

                            default: // Unknown outcome
                                eventLog.error("Acceptor " + acceptor.getName()
                                               + " returned an unknown action code " + Integer.toString(result));
                        }

                    }
                }
                catch (PropertyNotFoundException ex)
                {
                    // recipients without an address type are not routed
                }
            }
            // Send the message to the queue if it is routable to it.
            if (delivered)
            {
                // The message-level identifier is overwritten before each send, so each
                // destination receives its own number, and afterwards the message holds the last
                // one used. With recipient A accepted by destination 1 and B by destination 3, the
                // message is sent with 1 and then with 3. A's entry keeps 1 and B's keeps 3.
                msg.setInt(Prop.ROUTING_IDENTIFIER, routingId);
                this.mqSession.sendMessage(msg, routableDestination);
            }
        }


        // Log message if it was delivered to at least one recipient.
        if (undeliveredCount < intendedRecipients.length)
        {
            // The count drops for both accepted and excluded recipients, so either kind of drop
            // leads to a log entry with reason code 0.
            this.logMessage(msg, 0, null, null);
        }

        // Collect the recipients that could not be routed.

        Address[] undeliveredRecipients = new Address[undeliveredCount];
        // Remaining slots are copied in their original order. With four recipients where the
        // second and fourth were routed, the result is the first and third.
        if (undeliveredCount > 0)
        {
            int n = 0;

            for (int x = 0; x < senderRecipients.length && n < undeliveredCount; x++)
            {
                if (senderRecipients[x] != null)
                {
                    undeliveredRecipients[n++] = senderRecipients[x];
                }
            }
        }
        return undeliveredRecipients;

    } // End of routeMessage()
    //----------------------------------------------------------------//
} // End of SessionImpl class
//-----------------------------------------------------------------------------
