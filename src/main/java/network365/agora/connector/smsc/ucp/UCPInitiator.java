/*
 * Bridges a local message broker and an SMSC spoken to over UCP, in both directions. start runs
 * onStart, which opens a broker connection with a receive session on the configured queue and a
 * send session, then configures and starts a UcpSession and the background QueueListenerThread.
 * That thread repeatedly receives an outbound message, transcodes it into a submit request, sends
 * it to each recipient with throttling and retries, builds a non-delivery report (NDR) for refused
 * recipients, and then commits or rolls back the receive session. Inbound deliveries and delivery
 * notifications from the SMSC arrive through the listener callbacks, are decoded, put on the send
 * session and answered with a success or error object. The configurable properties sit behind
 * synchronized accessors; several of them are also pushed into the live UcpSession when one
 * exists.
 */
package network365.agora.connector.smsc.ucp;

import java.io.IOException;
import java.util.LinkedList;

import network365.agora.api.Address;
import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;
import network365.agora.utils.ContextLogger;

/**
 * UCP inititating peer.
 */

public final class UCPInitiator implements Service, UcpSmscMessageListener
{
    /***********************************************************************
     *                         ATTRIBUTES
     ***********************************************************************/

    /** Default interval between each connection attempt to the SMSC (in milliseconds). */
    private static final int DEFAULT_RETRY_INTERVAL_MS           = 1000 * 60;
    /**
     * Passed to the Thread constructor, so the background listener can be picked out by this name
     * in thread dumps.
     */
    private static final String QUEUE_LISTENER_THREAD_NAME       = "UCP Queue Listener";
    /**
     * Only reported through getSupportedUcpVersion; nothing in this class checks the SMSC against
     * it.
     */
    private static final String SUPPORTED_UCP_VERSION            = "EMI UCP 3.12 (Comverse)";
    /**
     * Used both as the initial queue name and as the replacement whenever setQueueName receives
     * null or an empty string.
     */
    private static final String DEFAULT_QUEUE_NAME               = "inbox";

    /***********************************************************************
     * Fields.
     ***********************************************************************/
    
    /** The start up mode. */
    private int startupMode;

    /** 0 = stopped, 1 = starting, 2 = started, 3 = stopping. */
    private int serviceState = 0;

    /**
     * Service context; this is supplied to us by the runtime supervisor when
     * we are created.
     */
    private ServiceContext serviceContext;

    /** Used to report messages to the Application Server. */
    private ContextLogger log =  null;

    /**
     * Factory used to establish connectivity with the 'local' broker in the App Exec
     */
    private ConnectionFactory connectionFactory;

    /** The 'local' broker in the App Exec */
    private Connection connection;
     
    /** The session used to retrieve outgoing messages from the queue. */
    private Session receiveSession;
     
    /** The session used to send incoming messages to the Bucket. */
    private Session sendSession;

    /** Internal object to handle UCP session. */
    private UcpSession ucpSession;

    /** Background thread used to retrieve messages from the queue. */
    private QueueListenerThread queueListenerThread;

    /***********************************************************************
     *
     * Configurable properties
     * 
     ***********************************************************************/

    private String description  = "";

    /** Account name used to authenticate with the local broker. */
    private String accountName = "";
    
    /** Account password used to authenticate with the local broker. */
    private String accountPassword = "";
        
    /** Name of the message queue. */
    private String queueName = DEFAULT_QUEUE_NAME;
    
    /** Host name or address of the SMSC. */
    private String hostName = "";

    /** Port number of SMSC. */
    private int port             = 0;
    
    /** Should we attempt to use tcp keep alives? */
    private boolean useTcpKeepAlive = false;
        
    /** 
     * How long to wait before trying to reconnect after a failure.
     * <p>
     * This property is stored in milliseconds and is converted from seconds
     * (its value to the user) on the fly.
     */
    private int retryIntervalMs = DEFAULT_RETRY_INTERVAL_MS;
    
    /** Protocol information. */
    private ProtocolInformation protocolInfo = new ProtocolInformation();
    
    /** How many messages per second will the SMSC accept at any one time? */ 
    private int msgsPerSecond;
    
    /** How long (in milliseconds) to wait between submitting messages.  
     * <p>*NOTE:* This is merely the reciprocal of {@link #msgsPerSecond}.
     */  
    private int throttleInterval;
    
    /** How many times should we retry a message if an SMSC specific error is 
     * returned?
     */
    private int recipientRetryCount;
    
    /** How long (in milliseconds) to wait between submitting messages to an 
     * SMSC if the {@link #recipientRetryCount} is set non-zero.
     */
    private int recipientRetryInterval;

    /**
     * Pulls outbound messages from the initiator's receiveSession and submits them through its
     * ucpSession, gathering failed recipients into NDRs. It reads the initiator's fields directly
     * without taking the initiator's lock, so it depends on onStart having assigned the sessions
     * before the thread is started.
     */
    private static final class QueueListenerThread extends Thread
    {
        /**
         * Volatile so that a requestStop issued from the stopping thread is seen by the checks in
         * run and in the per-recipient loop of sendUcpMessages.
         */
        private volatile boolean shouldRun;
        private final UCPInitiator initiator;
        
        public QueueListenerThread(UCPInitiator initiator)
        {
            super(QUEUE_LISTENER_THREAD_NAME);
            this.initiator = initiator;
        }
        
        /**
         * The flag is raised before the thread begins, so the first check of the loop in run
         * already sees true.
         */
        public void start()
        {
            shouldRun = true;
            super.start();
        }
        
        /**
         * The interrupt cuts short any sleep for throttling, recipient retries or backoff. Each of
         * those sleeps swallows InterruptedException, and the loops then reach their shouldRun
         * checks and stop.
         */
        public void requestStop()
        {
            shouldRun = false;
            interrupt();
        }
        
        /**
         * Builds a failure entry for one recipient string, with delivery status 2, the same status
         * value every NDR entry in this class carries.
         */
        private Address prepareNdrRecipient(String recip)
        {
            SMSAddress smsAddress = new SMSAddress(recip);
            Address ndrRecip = smsAddress.toAddress();
            ndrRecip.setInt(Prop.DELIVERY_STATUS, 2);
            
            // The reason code is copied only when the UCP session holds a last send error. Encode
            // failures build their NDR recipient without calling this.
            Ucp50SeriesError sendError = initiator.ucpSession.getLastSendError();
            if (sendError != null)
            {
                ndrRecip.setInt(Prop.DELIVERY_STATUS_REASON_CODE,
                            sendError.getErrorCode());
            }
            
            return ndrRecip;
        }
        
        /**
         * Builds an NDR for the recipients collected by sendUcpMessages. It is addressed to the
         * original FROM, and its correlation chain is the original message ID followed by the
         * original correlation IDs; for example MESSAGE_ID "m1" with CORRELATION_ID ["a","b"]
         * gives ["m1","a","b"]. Returns null, so that no NDR is sent, when the original has no
         * FROM.
         */
        private Message prepareNdr(Message msg, LinkedList recipList)
        {
            Message                ndr = MessageFactory.createMessage();
            
            try
            {
                ndr.setPropertySetArray(Prop.TO,
                            msg.getPropertySetArrayReadOnly(Prop.FROM));
            }
            catch (PropertyNotFoundException ex)
            {
                initiator.log.error("Failed to prepare NDR. " +
                            "No originator address in original message.");
                return null;
            }
            
            String[] correlationIDs;
            try
            {
                // The old chain is copied starting at index 1, which leaves slot 0 free for this
                // message's own ID.
                String[] tmp = msg.getStringArray(Prop.CORRELATION_ID);
                correlationIDs = new String[tmp.length + 1];
                System.arraycopy(tmp, 0, correlationIDs, 1, tmp.length);
            }
            catch (PropertyNotFoundException ex)
            {
                // Without an existing chain the array holds only the slot for the message ID.
                correlationIDs = new String[1];
            }
            try
            {
                correlationIDs[0] = msg.getString(Prop.MESSAGE_ID);
            }
            catch (PropertyNotFoundException ex)
            {
                // A missing message ID leaves an empty string in slot 0 rather than a null entry.
                correlationIDs[0] = "";
            }
            ndr.setStringArray(Prop.CORRELATION_ID, correlationIDs);
            
            ndr.setString(Prop.CONTENT_TYPE, "message/delivery-status");
            
            // The raw list holds only Address objects, which sendUcpMessages adds, so each cast
            // succeeds.
            Address recips[] = new Address[recipList.size()];
            for (int i=0; i<recips.length; i++)
            {
                recips[i] = (Address)recipList.get(i);
            }
            ndr.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, recips);
            
            return ndr;
        }
        
        /**
         * Builds an NDR for a message that could not be transcoded at all. It uses the same FROM
         * and correlation handling as the overload above, but marks every TO recipient of the
         * original as failed with the given reason text. Returns null if FROM or TO is missing or
         * the address class cannot be loaded.
         */
        private Message prepareNdr(Message msg, String ndrReason)
        {
            Message                ndr = MessageFactory.createMessage();
            
            try
            {
                ndr.setPropertySetArray(Prop.TO,
                            msg.getPropertySetArrayReadOnly(Prop.FROM));
            }
            catch (PropertyNotFoundException ex)
            {
                initiator.log.error("Failed to prepare NDR. " +
                            "No originator address in original message.");
                return null;
            }
            
            String[] correlationIDs;
            
            try
            {
                String[] tmp = msg.getStringArray(Prop.CORRELATION_ID);
                correlationIDs = new String[tmp.length + 1];
                System.arraycopy(tmp, 0, correlationIDs, 1, tmp.length);
            }
            catch (PropertyNotFoundException ex)
            {
                correlationIDs = new String[1];
            }
            try
            {
                correlationIDs[0] = msg.getString(Prop.MESSAGE_ID);
            }
            catch (PropertyNotFoundException ex)
            {
                correlationIDs[0] = "";
            }
            ndr.setStringArray(Prop.CORRELATION_ID, correlationIDs);
            
            ndr.setString(Prop.CONTENT_TYPE, "message/delivery-status");
            
            try
            {
                // The class is loaded by name to obtain a typed Address array from the property
                // set. Status and reason are then written onto the returned elements before they
                // become the NDR's recipient list.
                Address[] recips = (Address[])msg.getPropertySetArray(Prop.TO,
                    Class.forName("network365.agora.message.AddressImpl"));
                for (int i=0; i<recips.length; i++)
                {
                    recips[i].setInt(Prop.DELIVERY_STATUS, 2);
                    recips[i].setString(Prop.DELIVERY_STATUS_MESSAGE,
                                ndrReason);
                }
                
                ndr.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, recips);
            }
            catch (ClassNotFoundException ex)
            {
                initiator.log.error("Failed to prepare NDR." +
                            "AddressImpl class not found!");
                return null;
            }
            catch (PropertyNotFoundException ex)
            {
                initiator.log.error("Failed to prepare NDR. " +
                            "No recipients in original message.");
                return null;
            }
            
            return ndr;
        }
        
        /**
         * Sends the prepared request to each recipient string in turn. Every recipient either goes
         * out or gets an entry in ndrRecips. Returns 0 when the loop ends and 1 when the session
         * reports status 3, which makes run roll back. An I/O failure from the session is thrown
         * instead. If shouldRun is cleared, the loop ends early and returns 0 with the remaining
         * recipients untried; run then skips the commit because it checks shouldRun again.
         */
        private int sendUcpMessages(SubmitShortMessageRequest msg,
            LinkedList msgRecips, LinkedList ndrRecips) throws IOException
        {
            for (int i=0; shouldRun && (i < msgRecips.size()); i++)
            {
                String recip = (String)msgRecips.get(i);
                Address ndrRecip;
                try
                {
                    msg.setRecipientAddress(recip);
                    
                    // The retry count is reset for each recipient. With recipientRetryCount 2 and
                    // repeated error 4, remaining goes 2→1→0 over the first two failures and the
                    // third failure produces the NDR entry, so there are three attempts in all.
                    int status, err, retriesRemaining =
                        initiator.recipientRetryCount;
                    sendLoop:
                    while (true)
                    {
                        boolean retry = false;
                        
                        status = initiator.ucpSession.send(msg);
                        switch (status)
                        {
                        case 0:
                            //sent; go on with the next recipient
                            break sendLoop;
                            
                        // Status 3 abandons the whole message at once, whatever earlier recipients
                        // were already passed to send, and the caller rolls back the received
                        // message.
                        case 3:
                            return 1; 
                            
                        case 1:
                            //smsc returned U-NACK
                            err = initiator.ucpSession.getLastSendError()
                                .getErrorCode();
                            // Only error code 4 is treated as worth retrying; every other NACK
                            // code goes straight to an NDR entry.
                            if (err == 4)
                            {
                                retry = true;
                            }
                            break;
                            
                        case 2:
                            // The stored exception propagates out of run's try block to the
                            // IOException handler, which rolls back and backs off.
                            throw initiator.ucpSession.getLastSendIOException();
                        }
                        
                        //if we are allowed to retry, do so, otherwise don't
                        //process the recipient any further.
                        if (!retry || (retriesRemaining <= 0))
                        {
                            // Reached when the NACK is not retryable, when no retries remain, or
                            // when send returned a status outside 0–3. This break leaves only the
                            // inner while loop, so the next recipient follows.
                            ndrRecip = prepareNdrRecipient(recip);
                            ndrRecip.setString(Prop.DELIVERY_STATUS_MESSAGE,
                                    "Recipient refused by SMSC");
                            ndrRecips.add(ndrRecip);
                            break;
                        }
                        else
                        {
                            // An interrupted pause still goes on to the retry; shouldRun is only
                            // checked again at the head of the recipient loop.
                            if (initiator.recipientRetryInterval > 0)
                            {
                                try
                                {
                                    sleep(initiator.recipientRetryInterval);
                                }
                                catch (InterruptedException ex)
                                {
                                    //proceed with the retry
                                }
                            }
                            
                            retriesRemaining--;
                        }
                    }
                }
                catch (EncodeException ex)
                {
                    // An encode failure affects only this recipient: it is recorded with the
                    // exception text and the loop moves on to the next one.
                    String exmsg = ex.getMessage();
                    initiator.log.warn("Failed to encode message to UCP. "
                        + exmsg);
                    ndrRecip = new SMSAddress(recip).toAddress();
                    ndrRecip.setInt(Prop.DELIVERY_STATUS, 2);
                    ndrRecip.setString(Prop.DELIVERY_STATUS_MESSAGE,
                        "Failed to encode message to UCP. " + exmsg);
                    ndrRecips.add(ndrRecip);
                }
                catch (IllegalArgumentException ex)
                {
                    // Handled exactly like an encode failure: the recipient gets an NDR entry and
                    // processing continues.
                    String exmsg = ex.getMessage();
                    initiator.log.warn("Failed to encode message to UCP. "
                        + exmsg);
                    ndrRecip = new SMSAddress(recip).toAddress();
                    ndrRecip.setInt(Prop.DELIVERY_STATUS, 2);
                    ndrRecip.setString(Prop.DELIVERY_STATUS_MESSAGE,
                        "Failed to encode message to UCP. " + exmsg);
                    ndrRecips.add(ndrRecip);
                }
                // The pause comes after every recipient, failed ones included. For example, a
                // submit rate of 4 per second gives a 250 ms gap.
                if (initiator.throttleInterval > 0)
                {
                    try
                    {
                        sleep(initiator.throttleInterval);
                    }
                    catch (InterruptedException ex)
                    {
                        //catch silently
                    }
                }
            }
            
            return 0;
        }
        
        /**
         * Each pass handles one broker message and ends by committing (action 0) or rolling back
         * (action 1), and rolling back also leads to a backoff sleep. The values match the
         * QLAction constants tested at the end of the loop.
         */
        public void run()
        {
            int action;                    
            LinkedList ndrRecips = new LinkedList();
            LinkedList msgRecips = new LinkedList();
            Message ndr  = null;
            
            Message msg = null;
            
            initiator.log.info("Background queue listen thread started");
            
            while (shouldRun)
            {
                // The lists and the NDR are reset so nothing from the previous message leaks into
                // this one.
                ndrRecips.clear();
                msgRecips.clear();
                ndr = null;
                
                try
                {
                    msg = initiator.receiveSession.receive();
                    try
                    {
                        String msgId = msg.getString(Prop.MESSAGE_ID);
                        initiator.log.info(
                            "Message retrieved. ID:"+msgId);
                    }
                    catch (PropertyNotFoundException ex)
                    {
                        initiator.log.info(
                            "Message retrieved. No message ID.");
                    }
                    // The transcoder fills msgRecips with the recipient strings that
                    // sendUcpMessages then iterates over.
                    SubmitShortMessageRequest ucpMsg =
                        UcpMessageTranscoder.encodeSubmitSM(msg, msgRecips);
                    
                    switch (sendUcpMessages(ucpMsg, msgRecips, ndrRecips))
                    {
                    case 0:
                        action = 0;
                        // The success line is logged only when at least one recipient was not
                        // refused.
                        if (ndrRecips.size() < msgRecips.size())
                        {
                            initiator.log.info("Message(s) sent to SMSC.");
                        }
                        if (ndrRecips.size() > 0)
                        {
                            // prepareNdr can return null for a message without FROM; the message
                            // is still committed, just without an NDR.
                            ndr = prepareNdr(msg, ndrRecips);
                        }
                        break;
                        
                    case 1:
                        action = 1;
                        break;
                        
                    default:
                        action = 1;
                        break;
                    }
                }
                catch (ConnectionException ex)
                {
                    initiator.log.warn(
                        "Failure retrieving outbound message. Error: "
                        + ex.getMessage());
                    action = 1;
                }
                catch (EncodeException ex)
                {
                    // When the whole message cannot be transcoded, it is committed rather than
                    // rolled back, and its sender gets an NDR naming every TO recipient.
                    String errorMessage = "Failed to transcode message to UCP. "
                        + ex.getMessage();
                    initiator.log.error(errorMessage);
                    ndr = prepareNdr(msg, errorMessage);
                    action = 0;
                }
                catch (IOException ex)
                {
                    initiator.log.warn(
                        "I/O failure sending outbound message. "
                        + ex.getMessage());
                    action = 1;
                }
                
                //dispatch NDR, if there is one to send and we are committing.
                if ((action == 0) && (ndr != null))
                {
                    try
                    {
                        initiator.log.info("Sending NDR for unhandled recipients");
                        // The NDR goes out on the same receiveSession that is committed just
                        // below. If sending it throws, action switches to rollback.
                        Address[] failed = initiator.receiveSession.send(ndr);
                        // Unroutable NDR recipients are only logged, and only the first of them;
                        // the commit still goes ahead.
                        if (failed.length != 0)
                        {
                            String recipientAddress = "unknown";
                            try
                            {
                                recipientAddress =
                                    failed[0].getString(Prop.ADDRESS);
                            }
                            catch (PropertyNotFoundException ex)
                            {
                                //catch silently
                            }
                            initiator.log.error(
                                         "No route to NDR recipient: "
                                         + recipientAddress);
                        }
                    }
                    catch (ConnectionException ex)
                    {
                        initiator.log.warn(
                            "Failed to deliver NDR for outgoing message. "
                            + ex.getMessage());
                        action = 1;
                    }
                }
                
                //volatile - things may have changed...
                if (shouldRun)
                {
                    try
                    {
                        // After a stop request the thread neither commits nor rolls back; it
                        // simply falls out of the loop.
                        if (action == QLAction.COMMIT)
                        {
                            initiator.receiveSession.commit();
                            initiator.log.info("Session committed");
                        }
                        else if (action == QLAction.ROLLBACK)
                        {
                            initiator.receiveSession.rollback();
                            initiator.log.warn("Session rolled back");
                            // A rollback always leads to a pause before the next receive, as does
                            // a failed commit or rollback.
                            action = QLAction.BACKOFF;
                        }
                    }
                    catch (ConnectionException ex)
                    {
                        action = QLAction.BACKOFF;
                    }
                    
                    if (action == QLAction.BACKOFF)
                    {
                        try
                        {
                            // The backoff uses the same interval as the UCP reconnect interval,
                            // 60000 ms by default. requestStop's interrupt ends it early.
                            sleep(initiator.retryIntervalMs);
                        }
                        catch (InterruptedException ex)
                        {
                            // catch silently
                        }
                    }
                }
            }
            
            initiator.log.info("Background queue listen thread exiting");
        }
    }

    /**
     * These values line up with the literals 0 and 1 assigned to action in run, so the two can be
     * compared directly.
     */
    private interface QLAction
    {
        public static final int COMMIT   = 0;
        public static final int ROLLBACK = 1;
        public static final int BACKOFF  = 2;
    }
    
    /***********************************************************************
     *                       CONSTRUCTOR & INTIALIZER
     ***********************************************************************/
    public UCPInitiator()
    {
    }

    /***********************************************************************
     *                         GETTER AND SETTER
     ***********************************************************************/

    public final synchronized Integer getStartupMode( )
    {
        // The stored mode is only kept for these accessors; nothing else in this class reads it.
        return new Integer(this.startupMode);
    }

    public synchronized void setStartupMode(Integer startupMode)
    {
        this.startupMode = startupMode;
    }
          
    /***********************************************************************
     * Public methods
     ***********************************************************************/     
         
     /**
      * Provides the service with a context.
      */
    public synchronized void setServiceContext(ServiceContext serviceContext)
    {
        // The logger is created here, and onStart, onStop and the listener thread all use it, so
        // the context must be set before start.
        this.serviceContext = serviceContext;
        this.log            = new ContextLogger(serviceContext);
    }

    public synchronized int getServiceState()
    {
        return (this.serviceState);
    }
     
    /**
     * Not synchronized itself; it reads the state through the synchronized getter once and maps
     * that single value.
     */
    public String getServiceStateString()
    {
        int state = getServiceState();

        switch (state)
        {
        case 0:
            return "Stopped";
        
        case 1:
            return "Starting";
        
        case 2:
            return "Started";
            
        case 3:
            return "Stopping";
            
        default:
            return new String("Unknown state " + state);
        }
    }
        
    /**
     * Starts the service.
     * <p>
     * Does nothing unless the service is stopped. Sets the state to starting,
     * calls {@link #onStart()} and, if successful, sets the state to started.
     * <p>
     * If starting fails the state is set back to stopped and the exception
     * is rethrown.
     *
     * @throws Exception if the service cannot be started.
     */
    public synchronized void start() throws Exception
    {
        // Calls made in any state other than stopped are silently ignored.
        if (serviceState == 0)
        {
            try
            {
                serviceState = 1;
                // If onStart fails, it has already called stop, which finds state 1, tears down
                // and sets state 0. This catch then sets 0 again and rethrows.
                onStart();
                serviceState = 2;
            }
            catch (Exception ex)
            {
                serviceState = 0;
                throw ex;
            }
        }
    }
    
    /**
     * Stops the service if it is started. 
     * <p>Never throws an exception. The service state is set to stopped at
     * completion.
     */
    public synchronized void stop()
    {
        // Calls are ignored unless the service is started or starting. Exceptions from onStop are
        // swallowed, and the state always ends at stopped.
        if ((serviceState == 2) || (serviceState == 1))
        {
            try
            {
                // Any exception from onStop is swallowed. Because onStop closes resources in
                // sequence, a failure partway through leaves the later steps undone.
                serviceState = 3;
                onStop();
            }
            catch (Exception ex)
            {
            }
            serviceState = 0;
        }
    }
    
    /***********************************************************************
     *                         PRIVATE METHODS
     ***********************************************************************/
    
    private void onStart() throws Exception
    {
        try
        {
    		// Every resource is opened before anything is started. The listener callbacks use
    		// sendSession and the thread uses receiveSession and ucpSession, so both must exist
    		// before UCP traffic or queue polling begins.
    		connectionFactory = ConnectionFactory.getConnectionFactory(null, null);

    		connection    = connectionFactory.openConnection(accountName, accountPassword );
    		
    		//get a receiver for outgoing messages from the queue
    		receiveSession  = connection.openSession( 2, queueName ); 
    		
    		//and a sender to put incoming messages on the bucket
    		sendSession = connection.openSession( 1, null ); 
        
    		// The thread is created here but started last, so by the time it runs, ucpSession is
    		// already assigned.
    		queueListenerThread = new QueueListenerThread(this);
    		
            // The UcpSession starts with the property values in effect now. Later setter calls
            // reach it only while this instance exists.
            ucpSession = new UcpSession(this.log);
            ucpSession.setHostName(hostName);
            ucpSession.setPort(port);
            ucpSession.setProtocolInfo(protocolInfo);
            ucpSession.setRetryInterval(retryIntervalMs);
            ucpSession.setKeepAlive(useTcpKeepAlive);
            
            // The listener is registered before start, so deliveries arriving as soon as the
            // session connects are routed to onDeliverySM and onDeliveryNotification.
            ucpSession.setMessageListener(this);
            ucpSession.start();

            queueListenerThread.start();

        }
    	catch ( AuthenticationException ex )
    	{
            log.error(new StringBuffer(128)
                .append("SMSC").append(" : error: ")
                .append("Authentication failure on startup.")
                .append(ex.getMessage()).toString());    	    
            // This works for a partial start because each teardown step in onStop skips resources
            // that are still null.
            stop();
    	    throw ex;
    	}
        catch (Exception ex)
        {
            log.error(new StringBuffer(128)
                .append("SMSC").append(" : error: ")
                .append("Unexpected failure on startup.")
                .append(ex.getMessage()).toString());    	    
    		// The same teardown as above, for any other failure; the exception is then rethrown to
    		// start.
    		stop();
    		throw ex;
        }

        log.info("Started successfully");
    }

    /**
     * Teardown order: signal the thread, close both broker sessions, stop and shut down UCP, then
     * wait for the thread to finish before clearing the fields it reads. The connection is closed
     * last.
     */
    private void onStop()
    {
        if (queueListenerThread != null)
        {
            queueListenerThread.requestStop();
        }
        
        if (receiveSession != null)
        {
            receiveSession.close();
        }
        
        if (sendSession != null)
        {
            sendSession.close();
        }

        if (ucpSession != null)
        {
            ucpSession.stop();
            ucpSession.shutdown();
        }
        
        if (queueListenerThread != null)
        {
            queueListenerThread.interrupt();
            // Interrupts of the calling thread are ignored and the join is repeated, so onStop
            // returns only after the listener thread has ended.
            for (;;)
            {
                try
                {
                    queueListenerThread.join();
                    break;
                }
                catch (InterruptedException ex)
                {
                    //loop again.
                }
            }
            queueListenerThread = null;
        }
        
        receiveSession = null;
        sendSession = null;
        ucpSession = null;
        
        if (connection != null)
        {
            connection.close();
            connection = null;
        }
        
        connectionFactory = null;
        
        log.info("Stopped successfully");
    }

    /**
     * Only logs. If the address cannot be read as an SMS address, the parse error is logged
     * instead of the recipient.
     */
    private void onFailedRecipient(Address address, Message msg)
    {
        SMSAddress smsAddress;
        try
        {
            smsAddress = SMSAddress.fromAddress(address);
            log.warn("Unable to route incoming message. Recipient: "
                + smsAddress.getAddress());
        }
        catch (InvalidAddressFormatException ex)
        {
            log.error("Failed to parse bad recipient address. Error: "
                + ex.getMessage());
        }
    }
    
    /**
     * Called through the listener registered in onStart. Decodes the delivery, puts it on
     * sendSession, and commits and acknowledges only when every recipient is routed. If any
     * recipient fails, the first one is logged, the session is rolled back and error code 6 is
     * returned. A broker failure gives 4, and a decode failure returns its own error code.
     */
    public UcpObject onDeliverySM(DeliveryShortMessageRequest dsmr)
    {
        int error;
        
        try
        {
            Message msg = UcpMessageTranscoder.decodeDeliverySM(dsmr);
            
            Address[] failedRecips = sendSession.send(msg);
            
            if (failedRecips.length == 0)
            {
                sendSession.commit();
                return new DeliveryShortMessageSuccess();
            }
            
            onFailedRecipient(failedRecips[0], msg);
            sendSession.rollback();
            error = 6;
        }
        catch (ConnectionException ex)
        {
            log.warn("Unable to deliver incoming message. Error: "
                + ex.getMessage());
            error = 4;
        }
        catch (DecodeException ex)
        {
            log.warn("Failed to decode incoming message. Error: "
                + ex.getMessage());
            error = ex.getErrorCode();
        }
        
        DeliveryShortMessageError errorMsg = new DeliveryShortMessageError();
        errorMsg.setErrorCode(error);
        return errorMsg;
    }
    
    /**
     * Mirrors onDeliverySM for delivery notifications: commit and success when fully routed,
     * otherwise rollback with error 6, 4 for broker failures, or the decoder's own code.
     */
    public UcpObject onDeliveryNotification(DeliveryNotificationRequest dnr)
    {
        int error;
        
        try
        {
            Message msg = UcpMessageTranscoder.decodeDeliveryNotification(dnr);
            
            Address[] failedRecips = sendSession.send(msg);
            
            if (failedRecips.length == 0)
            {
                sendSession.commit();
                return new DeliveryNotificationSuccess();
            }

            onFailedRecipient(failedRecips[0], msg);
            sendSession.rollback();
            error = 6;
        }
        catch (ConnectionException ex)
        {
            log.warn(
                "Unable to deliver incoming delivery status. Error: "
                + ex.getMessage());
            error = 4;
        }
        catch (DecodeException ex)
        {
            log.warn(
                "Failed to decode incoming delivery status. Error: "
                + ex.getMessage());
            error = ex.getErrorCode();
        }

        DeliveryNotificationError errorMsg = new DeliveryNotificationError();
        errorMsg.setErrorCode(error);
        return errorMsg;
    }
    
    /**
     * Returns false while stopped, since ucpSession is null then; getUcpConnectionStatus relies on
     * that.
     */
    private boolean isConnectedToSMSC()
    {
        if (ucpSession != null)
        {
            return ucpSession.isConnected();
        }
        
        return false;
    }

    /***********************************************************************
     *                         ACCESSIBLE PROPERTIES
     ***********************************************************************/
    
    public synchronized String getSupportedUcpVersion()
    {
        return SUPPORTED_UCP_VERSION;
    }
    
    public synchronized String getDescription()
    {
        return description;
    }

    public synchronized void setDescription(String description)
    {
        // Null becomes an empty string, so the getter never returns null; the account and host
        // setters follow the same rule.
        this.description = description != null ? description : "";
    }

    public synchronized String getAccountName()
    {
        return accountName;
    }

    public synchronized void setAccountName( String accountName )
    {
        this.accountName = accountName != null ? accountName : "";
    }

    public synchronized String getAccountPassword()
    {
        return accountPassword;
    }

    public synchronized void setAccountPassword( String accountPassword )
    {
        this.accountPassword = accountPassword != null ? accountPassword : "";
    }

    public synchronized String getQueueName()
    {
        return queueName;
    }

    public synchronized void setQueueName(String queueName)
    {
        // Note that we do not allow blank queue names - a 'null' or "" is set
        // to the default queue name instead.
        if ((queueName == null) || (queueName.equals("")))
        {
            // This reassigns the parameter, so the field assignment below stores the default. The
            // new name takes effect only when onStart next opens the receive session.
            queueName = DEFAULT_QUEUE_NAME;
        }
        
        this.queueName = queueName;
    }
    
    public synchronized String getHostName()
    {
        return this.hostName;
    }

    public synchronized void setHostName(String hostName)
    {
        this.hostName = hostName != null ? hostName : "";
        // Pushed into a running UCP session at once; otherwise it is picked up at the next start.
        if (ucpSession != null)
        {
            ucpSession.setHostName(this.hostName);
        }
    }

    public synchronized Integer getPort()
    {
        return new Integer(this.port);
    }

    public synchronized void setPort(Integer portNumber)
    {
        // The range is inclusive at both ends, so 0 is accepted.
        int i = portNumber.intValue();
        if ((i < 0)||(i > 65535))
        {
            throw new IllegalArgumentException("Port must be between 0 and 65535");
        }

        this.port = i;
        if (ucpSession != null)
        {
            ucpSession.setPort(port);
        }
    }
    
    public synchronized Integer getRetryInterval()
    {
        // The value is stored in milliseconds and divided back into seconds here, for example
        // 90000 → 90.
        return new Integer(retryIntervalMs / 1000);
    }
    
    public synchronized void setRetryInterval(Integer interval)
    {
        int i = interval.intValue();
        if (i <= 0)
        {
            //we need a positive value for this property.
            throw new IllegalArgumentException("Minimum retry interval is 1 second.");
        }
        
        // For example, 30 becomes 30000 ms. The value serves both as the UCP reconnect interval
        // and as the listener thread's backoff after a rollback.
        this.retryIntervalMs = (int)(i * 1000);
        if (ucpSession != null)
        {
            ucpSession.setRetryInterval(retryIntervalMs);
        }
    }
    
    public synchronized Boolean getKeepAlive()
    {
        return new Boolean(useTcpKeepAlive);
    }
    
    public synchronized void setKeepAlive(Boolean keepAlive)
    {
        useTcpKeepAlive = keepAlive.booleanValue();
        if (ucpSession != null)
        {
            ucpSession.setKeepAlive(useTcpKeepAlive);
        }
    }
    
    public synchronized String getUcpConnectionStatus()
    {
        // Reports the state of the live UCP session, and "Disconnected" whenever the service is
        // stopped.
        return isConnectedToSMSC() ? "Connected" : "Disconnected";
    }
    
    public synchronized String getSmscCharacterSet()
    {
        return protocolInfo.getCharacterSet();
    }
    
    public synchronized void setSmscCharacterSet(String characterSet)
    {
        //Literally - could be anything; not validated here.
        protocolInfo.setCharacterSet(characterSet);
    }
    
    public synchronized Integer getPerSecondSubmitRate()
    {
        return new Integer(msgsPerSecond);
    }
    
    public synchronized void setPerSecondSubmitRate(Integer rate)
    {
        int i = rate.intValue();
        // Only rates from 1 to 499 set a throttle; 500 and above also throw.
        if ((i > 0) && (i < 500))
        {
            msgsPerSecond = i;
            // Integer division gives the pause between recipients: 3 per second gives 333 ms, and
            // 499 gives 2 ms.
            throttleInterval = 1000 / i;
        } 
        else if (i == 0)
        {
            //no throttle
            msgsPerSecond = 0;
            // A zero interval makes sendUcpMessages skip its pause entirely.
            throttleInterval = 0;
        }
        else
        {
            throw new IllegalArgumentException("Negative value not permitted");
        }
    }
    
    public synchronized Integer getRecipientRetryCount()
    {
        return new Integer(recipientRetryCount);
    }
    
    public synchronized void setRecipientRetryCount(Integer count)
    {
        int i = count.intValue();
        // Zero means a retryable NACK is not retried at all, so the recipient goes straight into
        // the NDR.
        if (i >= 0)
        {
            recipientRetryCount = i;
        } 
        else
        {
            throw new IllegalArgumentException("Negative value not permitted");
        }
    }
    
    public synchronized Integer getRecipientRetryInterval()
    {
        return new Integer(recipientRetryInterval);
    }
    
    public synchronized void setRecipientRetryInterval(Integer interval)
    {
        int i = interval.intValue();
        // Milliseconds to sleep before each retry; zero retries at once without sleeping.
        if (i >= 0)
        {
            recipientRetryInterval = i;
        } 
        else
        {
            throw new IllegalArgumentException("Negative value not permitted");
        }
    }
}
