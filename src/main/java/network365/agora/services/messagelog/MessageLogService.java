package network365.agora.services.messagelog;

import network365.agora.api.AgoraException;
import network365.agora.api.AuthenticationException;
import network365.agora.api.Message;
import network365.agora.api.PropertySet;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;
import network365.agora.server.EventLogContext;
import network365.agora.server.MessageLog;

/**
 * This is an abstract base class for services that log message traffic
 * in the server.
 * A background thread receives every message on the log queue and passes it
 * to the concrete implementation, which turns it into a string.
 * That string is then written to the <code>MessageLog</code>, where the rest
 * of the server logging messages go.
 * <p>Users can inherit from this abstract class, to log received message traffic
 * in a format of their choice (XML etc).</p>
 */
public abstract class MessageLogService implements Service
{
    /**
     * The current service state
     * (0 stopped, 1 starting, 2 started, 3 stopping).
     */
    private int serviceState;

    /**
     * The start mode of the service.
     */
    private int startupMode;

    /**
     * The service context for this service instance.
     */
    private ServiceContext serviceContext;

    /**
     * This is the connection username to connect to the AGORA system
     * running the <code>Subsystem</code> responsible for the messages
     * being logged.
     * The default is "messagelogger".
     */
    private String username;

    /**
     * This is the connection password to connect to the AGORA system
     * running the <code>Subsystem</code> responsible for the messages
     * being logged.
     * The default is "password".
     */
    private String password;

    /**
     * This is the name of the queue on the AGORA system
     * running the <code>Subsystem</code> responsible for the messages
     * being logged.
     * The default is "" meaning the default system queue.
     */
    private String queueName;

    /**
     * This is the description field for the service for usability on
     * the control panel.
     */
    private String description;

    /**
     * The connection factory instance used to
     * set up a connection with the AGORA system
     * running the Subsystem responsible for the messages being logged.
     * It is shut down when the service stops.
     */
    private ConnectionFactory connectionFactory;

    /**
     * The connection instance used to
     * set up a session with the AGORA system
     * running the <code>Subsystem</code> responsible for the messages being logged.
     * It is closed when the service stops.
     */
    private Connection connection;

    /**
     * The session opened on the AGORA system
     * running the Subsystem responsible for the messages being logged.
     * The session is used to extract the messages to log from the log queue.
     */
    private Session session;

    /**
     * The message log instance used to
     * output messages to the log.
     */
    private MessageLog messageLog;

    /**
     * The queue listener runs in a background thread
     * to listen for traffic on the log queue
     * and outputs every message that appears to the Agora log files.
     */
    private MessageLogQListener messageLogQListener;

    /**
     * The <code>EventLogContext</code> instance used to store all the log output
     * related to the configuration, status etc. of this service.
     * This is separate to the <code>MessageLog</code> that stores the actual
     * AGORA system messages passing through.
     */
    private EventLogContext eventLog;

    /**
     * The length of time in milliseconds to backoff and wait for the connection
     * to recover, if the connection to AGORA is broken.
     */
    private final static long BACKOFF_TIMEOUT_MILLIS = 60000; //1 min

    /**
     * The initial default username for the AGORA connection.
     */
    private final static String DEFAULT_USERNAME = "messagelogger";

    /**
     * The initial default password for the AGORA connection.
     */
    private final static String DEFAULT_PASSWORD = "password";

    /**
     * The initial default queue name for the AGORA connection.
     */
    private final static String DEFAULT_QUEUENAME = "";

    /**
     * The initial default description of the service.
     */
    private final static String DEFAULT_DESCRIPTION = "MessageLogService";

    /**
     * The thread name used for the background queue listener that reads messages
     * from the log queue and writes them to the output log files.
     */
    private final static String QUEUE_LISTENER_THREAD_NAME = "MessageLog Queue Listener";

    /**
     * The beginning base string to be used in the <code>EventLogContext</code>
     * instance stored in {@link #eventLog}.
     * This is added to the connection details (username, queuename) to make the event
     * log context unique per <code>MessageLogService</code>.
     */
    private final static String EVENT_LOG_CONTEXT_BASE_STRING = "MessageLogService";

    /**
     * This is the inner class queue listener that runs on a separate thread
     * to read messages from the queue and output them to
     * the log files.
     */
    private static class MessageLogQListener extends Thread
    {
        /**
         * Cleared only by shutdown(). The loop checks it once per received message, and again
         * after a failed receive.
         */
        private volatile boolean keepRunning;
        private final MessageLogService service;

        /**
         * The listener reads the service's session, messageLog and eventLog directly, so all three
         * must be set before the thread is started.
         */
        public MessageLogQListener(MessageLogService service)
        {
            this.service = service;
            this.keepRunning = true;

            this.setName(QUEUE_LISTENER_THREAD_NAME);
        }

        public void run()
        {
            while (keepRunning)
            {
                try
                {
                    //BLOCKS
                    Message msg = service.session.receive();
                    // Formatting and writing errors are caught here and recorded in the event log.
                    // The commit below still runs, so a message that cannot be formatted leaves
                    // the queue after one error entry instead of stopping the loop.
                    try
                    {
                        //translate the message
                        String logLine = service.getLogString(msg);
                        service.messageLog.debug(logLine);
                    }
                    catch (Throwable th)
                    {
                        //log the error somewhere
                        service.eventLog.trans("Error processing the log message: " + th.getMessage());
                    }

                    //commit the retrieval of the message from the queue
                    service.session.commit();
                }
                catch (AgoraException ae)
                {
                    // Once shutdown() has been called, a failed receive (for example on the closed
                    // session) ends the loop. It skips the rollback and the backoff sleep, which
                    // lets the join in onStop return promptly.
                    if (keepRunning)
                    {
                        //roll back the session
                        try
                        {
                            // Undoes the uncommitted receive. A failure here is ignored, since the
                            // session may already be broken.
                            service.session.rollback();
                        }
                        catch (AgoraException aeRollback)
                        {
                        }

                        // Waits BACKOFF_TIMEOUT_MILLIS (60 000 ms, one minute) before the next
                        // receive. An interrupt only ends the wait early.
                        try
                        {
                            //this sleep backs off the connection until it returns
                            sleep(BACKOFF_TIMEOUT_MILLIS);
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }
                }
            }
        }

        /**
         * Only sets the flag. A thread blocked in receive() stays there until the receive returns
         * or fails, which is why onStop closes the session straight after this.
         */
        public void shutdown()
        {
            keepRunning = false;
        }
    }

    public MessageLogService()
    {
        super();
        serviceState = 0;
        messageLog = MessageLog.getMessageLog();

        //intitialise defaults
        this.username = DEFAULT_USERNAME;
        this.password = DEFAULT_PASSWORD;
        this.queueName = DEFAULT_QUEUENAME;
        this.description = DEFAULT_DESCRIPTION;

        // Built from the default username and queue here, then rebuilt in onStart so it matches
        // the configuration in force at start time.
        this.eventLog = new EventLogContext(this.getEventLogContextString());
    }

    //service contract methods
    public synchronized Integer getStartupMode()
    {
        return new Integer(startupMode);
    }

    public synchronized void setStartMode(Integer startupMode)
    {
        this.startupMode = startupMode.intValue();
    }

	public synchronized void setServiceContext(ServiceContext serviceContext)
	{
		this.serviceContext = serviceContext;
	}

    public synchronized int getServiceState()
    {
        return serviceState;
    }

    public String getServiceStateString()
    {
        int s = this.getServiceState();
        switch (s)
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
                return new String("Unknown state " + s);
        }
    }

    /**
     * Starts the service.
     * This method calls <code>onStart()</code> once if the service
     * is stopped.
     * @throws Exception If the startup fails.
     */
    public synchronized void start() throws Exception
    {
        // A start in any state other than stopped does nothing. State 1 is visible while onStart
        // runs, and it falls back to 0 on failure so start can be tried again.
        if (serviceState == 0)
        {
            try
            {
                serviceState = 1;
                onStart();
                serviceState = 2;
            }
            catch (Exception e)
            {
                serviceState = 0;
                throw e;
            }
        }
    }

    public synchronized void stop()
    {
        // Only a started service is stopped. The state returns to 0 even when onStop throws, and
        // that exception is discarded.
        if (serviceState == 2)
        {
            try
            {
                serviceState = 3;
                onStop();
            }
            catch (Exception e)
            {
            }
            serviceState = 0;
        }
    }

    /**
     * Stops the queue listener and releases the session, connection
     * and connection factory.
     */
    private void onStop()
    {
        // The flag is set before the session is closed. When the blocked receive then fails, the
        // listener sees keepRunning false and exits.
        if (messageLogQListener != null)
        {
            eventLog.info("Stopping...");
            messageLogQListener.shutdown();
            eventLog.info("Stopped successfully.");
        }

        if (session != null)
        {
            eventLog.info("Closing session...");
            session.close();
            eventLog.info("Closed.");
        }

        if (messageLogQListener != null)
        {
            eventLog.info("Waiting for background thread to exit...");
            // Each join waits at most 10 seconds, and an interrupt repeats the wait. A thread still
            // alive after the first join is interrupted once (this ends its backoff sleep) and
            // joined again; a receive swallows interrupts, so there is no third wait.
            boolean interrupted = false;
            while (true)
            {
                try
                {
                    messageLogQListener.join(10000);
                    if (messageLogQListener.isAlive() && !interrupted)
                    {
                        messageLogQListener.interrupt();
                        interrupted = true;
                        continue;
                    }
                    if (messageLogQListener.isAlive())
                        eventLog.warn("Background thread did not exit.");
                    else
                        eventLog.info("Background thread exited.");
                    messageLogQListener = null;
                    break;
                }
                catch (InterruptedException ie)
                {
                }
            }
        }

        // The connection is closed only after the listener has been joined, and the factory is
        // shut down last, the reverse of the order used in onStart.
        if (connection != null)
        {
            eventLog.info("Closing connection...");
            connection.close();
            eventLog.info("Closed.");
        }

        if (connectionFactory != null)
        {
            eventLog.info("Shutting down connection factory...");
            connectionFactory.shutdown();
            eventLog.info("Connection factory shut down.");
        }
    }

    /**
     * Opens the connection and session to the log queue and starts
     * the background queue listener.
     * @throws Exception If the startup fails during this process,
     * or the service is already running.
     */
    private void onStart() throws Exception
    {
        // A non-null listener means an earlier start was not undone by onStop.
        if (messageLogQListener == null)
        {
            // Rebuilt so the context name uses the current username and queue name.
            this.eventLog = new EventLogContext(this.getEventLogContextString());

            eventLog.info("Starting...");

            //start the background queue listener that reads messages output from the
            //Subsystem and outputs them to the log
            try
            {
                // Factory, connection and session are assigned in that order. On failure,
                // whichever were already opened remain set.
                connectionFactory = ConnectionFactory.getConnectionFactory(null, null);
                connection = connectionFactory.openConnection(username, password);
                session = connection.openSession(2, queueName);

                // The thread is started only after the session exists, because run() calls
                // receive() on it at once.
                messageLogQListener = new MessageLogQListener(this);
                messageLogQListener.start();
            }
            catch (AuthenticationException ae)
            {
                // Authentication failures are logged apart from other startup errors. Both are
                // rethrown to start(), which resets the state to stopped.
                eventLog.error("Authentication failure on startup. Error: " + ae.getMessage());
                onStop();
                throw ae;
            }
            catch (Exception ex)
            {
                eventLog.error("Unexpected failure on startup. Error: " + ex.getMessage());
                onStop();
                throw ex;
            }
            eventLog.info("Started successfully.");
        }
        else
        {
            throw new Exception("Service is already running");
        }
    }

    public synchronized String getDescription()
    {
        return description;
    }

    public synchronized void setDescription(String s)
    {
        // Setters store "" in place of null, so getEventLogContextString can call length() on the
        // queue name without a null check.
        this.description = (s == null ? "" : s);
    }

    public synchronized void setAccountName(String s)
    {
        this.username = s == null ? "" : s;
    }

    public synchronized String getAccountName()
    {
        return username;
    }

    public synchronized void setPassword(String s)
    {
        this.password = s == null ? "" : s;
    }

    public synchronized String getPassword()
    {
        return password;
    }

    public synchronized void setQueueName(String s)
    {
        this.queueName = s == null ? "" : s;
    }

    public synchronized String getQueueName()
    {
        return queueName;
    }

    private String getEventLogContextString()
    {
        // e.g. username "messagelogger" with queue "" gives "MessageLogService
        // messagelogger:<default queue>"; with queue "audit" it gives "MessageLogService
        // messagelogger:audit".
        return EVENT_LOG_CONTEXT_BASE_STRING
            + " " + this.username
            + (this.queueName.length() > 0 ? ":" + this.queueName : ":<default queue>");
    }

    /**
     * This should return the translated equivalent
     * of the message fields in XML or whatever custom format
     * the user chooses.
     * @param msg the message received from the log queue
     * @return A String that is then passed to
     * {@link MessageLog} for output.
     */
    protected abstract String getLogString(PropertySet msg);
}
