package network365.agora.services.chargelog;

import network365.agora.api.AgoraException;
import network365.agora.api.AuthenticationException;
import network365.agora.api.Message;
import network365.agora.api.PropertySet;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;
import network365.agora.server.ChargeLog;
import network365.agora.server.EventLogContext;

/**
 * An abstract implementation of the ChargeLogService. See the documentation of
 * <b>network365.agora.services.chargelog</b> for details.
 */
public abstract class ChargeLogService implements Service {
    /** The state of the service */
    private int serviceState;
    /** The startup mode. */
    private int startupMode;
    /** The service context of the service */
    private ServiceContext serviceContext;
    /** The account used for logging into the Agora Message Service */
    private String username;
    /** The password used for logging into the Agora Message Service */
    private String password;
    /**
     * The name of the queue that the charging messages will be taken off.
     * This is a logical queue, ie referenced by a queue-string.
     */
    private String queueName;
    /** The description of the service */
    private String description;
    /** ConnectionFactory used for the connection to the Agora Server. */
    private ConnectionFactory connectionFactory;
    /** The connection to the Agora server. */
    private Connection connection;
    /** The session with the Agora server */
    private Session session;

    /** The actual logger into which charge log strings will be written. */
    private ChargeLog chargeLog = ChargeLog.getChargeLog();
    /**
     * The listener thread that is started onStart, and shutdown onStop. It takes
     * a message off of the charge log queue, and logs the message to the 
     * charge logger.
     */
    private ChargeLogQListener chargeLogQListener;
    
    /** An event log context for issueing log messages */
    private EventLogContext eventLog;
    
    /**
     * The amount of time to sleep in MS, if we cannot get a message due to a
     * connection problem. This may occur because the Agora server is down, or 
     * because the connection with the Agora server has been lost.
     */
    private static final long BACKOFF_TIMEOUT_MILLIS = 60000;
    /** Default account name */
    private static final String DEFAULT_USERNAME = "chargelogger";
    /** Default password */
    private static final String DEFAULT_PASSWORD = "password";
    /** Default queue name */
    private static final String DEFAULT_QUEUENAME = "";
    /** Default description */
    private static final String DEFAULT_DESCRIPTION = "ChargeLogService";
    /** The name for the queue listener thread */
    private static final String QUEUE_LISTENER_THREAD_NAME =
        "ChargeLog Queue Listener";
    /** Base of the event log context string */
    private static final String EVENT_LOG_CONTEXT_BASE_STRING =
        "ChargeLogService";
        


    /**
     * Worker thread that receives one message at a time, writes its log line and commits. After an
     * AgoraException it rolls back and sleeps BACKOFF_TIMEOUT_MILLIS (one minute) before receiving
     * again.
     */
    private static class ChargeLogQListener extends Thread {
        /** Whether we should keep on listening for new messages */
        private volatile boolean keepRunning;
        /** The ChargeLogService of which this thread is a member */
        private final ChargeLogService owner;

        public ChargeLogQListener(ChargeLogService owner) {
            this.owner = owner;
            keepRunning = true;
            setName(QUEUE_LISTENER_THREAD_NAME);
        }

        public void run() {
            while (keepRunning) {
                try {
                    Message msg = owner.session.receive();
                    // logMessages
                    try {
                        String logLine = owner.getLogString(msg);
                        owner.chargeLog.debug(logLine);
                    }
                    catch (Throwable th) {
                        owner.eventLog.trans("Error processing the charge " +
                            "message: " + th.getMessage());
                    }
                    // Commit also runs after a formatting error, so a message that cannot be
                    // formatted is consumed rather than received again.
                    owner.session.commit();
                }
                // If we have a connection exception, back off for a while
                catch (AgoraException ae) {
                    // After shutdown, an exception (for example from the session closed by onStop)
                    // ends the loop at once, without rollback or sleep.
                    if (keepRunning) {
                        try {
                            owner.session.rollback();
                        } catch (AgoraException ae2) { }
                        try {
                            sleep(BACKOFF_TIMEOUT_MILLIS);
                        } catch (InterruptedException ie2) { }
                    }
                }
            }
        }

        /**
         * Only sets a flag. The loop checks it after the current receive returns or throws, so
         * onStop closes the session before it joins.
         */
        public void shutdown() {
            keepRunning = false;
        }
    }




    public ChargeLogService() {
        serviceState = 0;
        username = DEFAULT_USERNAME;
        password = DEFAULT_PASSWORD;
        queueName = DEFAULT_QUEUENAME;
        description = DEFAULT_DESCRIPTION;
        // Built from the default user and queue. onStart rebuilds it from the values current at
        // that time.
        eventLog = new EventLogContext(getEventLogContextString());
    }
    
    public synchronized Integer getStartupMode() {
        return new Integer(startupMode);
    }
        
    public synchronized void setStartupMode(Integer startupMode) {
        this.startupMode = startupMode.intValue();
    }

    /**
     * Sets the service context.
     *
     * @param serviceContext The service context.
     */
    public synchronized void setServiceContext(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    /**
     * Returns the state of the service.
     */
    public synchronized int getServiceState() {
        return serviceState;
    }

    /**
     * Codes are 0 stopped, 1 starting, 2 started and 3 stopping, the values that start and stop
     * assign.
     */
    public String getServiceStateString() {
        int s = getServiceState();
        switch (s) {
            case 0:  return "Stopped";
            case 1: return "Starting";
            case 2:  return "Started";
            case 3: return "Stopping";
            default:           return new String("Unknown state "+s);
        }
    }


    /**
     * Start the service.
     */
    public synchronized void start() throws Exception {
        // Only state 0 starts. On failure the state returns to 0 and the exception is passed on.
        if (serviceState == 0) {
            try {
                serviceState = 1;
                onStart();
                serviceState = 2;
            }
            catch (Exception e) {
                serviceState = 0;
                throw e;
            }
        }
    }

    /**
     * Stop the service.
     */
    public synchronized void stop() {
        // Only state 2 stops. Errors from onStop are ignored, and the state always ends at 0.
        if (serviceState == 2) {
            try {
                serviceState = 3;
                onStop();
            } 
            catch (Exception e) { /* ignore exceptions on stop() */ }
            serviceState = 0;
        }
    }
    
    /**
     * Order: flag the listener, close the session, wait for the thread, then close the connection
     * and shut down the factory. Each step runs only if that resource exists.
     */
    private void onStop() {
        if (chargeLogQListener != null) {
            eventLog.info("Stopping...");
            
            chargeLogQListener.shutdown();
            
            eventLog.info("Stopped successfully.");
        }
        eventLog.info("Cleaning up the resources...");
        
        if (session != null) {
            session.close();
        }
        if (chargeLogQListener != null) {
            // join(10000) returns after at most 10 seconds even if the thread is still alive; it is
            // then interrupted once (this ends its backoff sleep) and joined again. An interrupt
            // starts the wait again instead of giving up.
            boolean interrupted = false;
            while (true) {
                try {
                    chargeLogQListener.join(10000);
                    if (chargeLogQListener.isAlive() && !interrupted) {
                        chargeLogQListener.interrupt();
                        interrupted = true;
                        continue;
                    }
                } catch (InterruptedException e) {
                    // try again
                    continue;
                }
                break;
            }
            chargeLogQListener = null;
        }
        if (connection != null) {
            connection.close();
        }
        if (connectionFactory != null) {
            connectionFactory.shutdown();
        }
        
        eventLog.info("Resources cleaned up successfully.");
    }

    private void onStart() throws Exception {
        // A non-null listener means the service is already running, and that case throws.
        if (chargeLogQListener == null) {
            // Create a new event log context, just in case the queue name and
            // user name have changed.
            eventLog = new EventLogContext(getEventLogContextString());
            
            eventLog.info("Starting...");
            
            try {
                connectionFactory = ConnectionFactory.getConnectionFactory(
                    null, null);

                connection = connectionFactory.openConnection(username,
                    password);

                session = connection.openSession(2,
                    queueName);

                chargeLogQListener = new ChargeLogQListener(this);
                chargeLogQListener.start();
            }
            catch (AuthenticationException ae) {
                eventLog.error("Authentication failure on startup. Error: " +
                    ae.getMessage());
                onStop();
                throw ae;
            }
            catch (Exception ex) {
                eventLog.error("Unexpected failure on startup. Error: " +
                    ex.getMessage());
                onStop();
                throw ex;
            }

            eventLog.info("Started successfully.");
        }
        else {
            throw new Exception("Service is already running");
        }
    }

    /**
     * @return A text description of this MBean
     */
    public synchronized String getDescription() {
        return description;
    }

    /**
     * @param s a text description of this mbean to be used for self
     * identification in the MBeanServer
     */
    public synchronized void setDescription(String s) {
        description = ((s != null) ? s : "");
    }

    public synchronized void setAccountName(String s) {
        username = ((s != null) ? s : "");
    }

    public synchronized String getAccountName() {
        return username;
    }
    
    public synchronized void setPassword(String s) {
        password = ((s != null) ? s : "");
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setQueueName(String s) {
        queueName = ((s != null) ? s : "");
    }
    
    public synchronized String getQueueName() {
        return queueName;
    }
        
    /**
     * User "chargelogger" with an empty queue gives "ChargeLogService chargelogger:<default
     * queue>", and queue "q1" gives "ChargeLogService chargelogger:q1".
     */
    private String getEventLogContextString() {
        return EVENT_LOG_CONTEXT_BASE_STRING + " " +
            username + ((queueName.length() > 0) ? (":" + queueName) :
            ":<default queue>");
    }

    /**
     * Called on the listener thread once for each message. A throw is logged by the listener, and
     * the message is still committed.
     */
    protected abstract String getLogString(PropertySet ps);
}
