package network365.agora.connector;

import network365.agora.api.ConnectionException;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;
import network365.agora.utils.ContextLogger;

/**
 * Base implementation for a Connector that provides a service.
 * <p>
 * The service runs in its own thread, which is started by {@link #start()} and stopped by {@link #stop()}.
 * <p>
 * By default a {@link ConnectionFactory} is opened when the service thread starts and closed when it ends.
 * <p>
 * The life-cycle of the service thread is as follows:
 * 1. {@link #onStart()}. <br />2. {@link #runService()} if start-up succeeded. <br />3. {@link #onStop()}.
 */

public abstract class ServiceImpl implements Service {
	/** Name of this service. */ 
	protected final String serviceName;
	/** Contextual logger. */
	protected final ContextLogger log;
	/** Service state: 0 stopped, 1 starting, 2 started, 3 stopping. */
	private volatile int serviceState;
	/** Customizable startup mode. */
	public int startupMode;
	/** Service context for this connector. */
	private ServiceContext serviceContext;
	/** ConnectionFactory for connectors providing a service. */
	protected ConnectionFactory connectionFactory;
	/** This object's service thread reference. */
	private Thread serviceThread;
	/** When true, the service should run; when false it should terminate. */
	protected volatile boolean serviceShouldRun;
	/** Service status summary. */
	private String statusSummary;

	/**
	 * Construct a new service with the given name.
	 *
	 * @param serviceClassName Name of the service object being constructed.
	 */
	protected ServiceImpl(String serviceClassName) {
		this.serviceName = serviceClassName;
		// The logger has no context until setServiceContext is called.
		this.log = new ContextLogger(null);
		this.serviceState = 0;
	}

	/**
	 * Get service context for this connector. 
	 *
	 * @return Service context. 
	 */
	protected final ServiceContext getServiceContext() {
		return this.serviceContext;
	}

	/**
	 * Perform call-back on connector start-up. Derived classes may override this to load configuration.
	 * <p>
	 * Default is to open the connection factory. 
	 * This event handler is called in the service thread.
	 * @exception Exception Generic exception wrapping any exception locally within.	
	 */
	protected void onStart() throws Exception {
		// ConnectionFactory for connector
		openConnectionFactory();
	}

	/**
	 * Perform call-back on connector shutdown. Derived classes should override this to tidy up after themselves.
	 * <p>
	 * Default is to close the connection factory, if open.
	 */
	protected void onStop() {
		closeConnectionFactory();
	}

	/**
	 * Check if this object is the owner of a running service thread.
	 *
	 * @return True if service thread exists and is running,  false otherwise.
	 */
	protected final boolean isServiceRunning() {
		Thread t = serviceThread;
		return (t != null) && t.isAlive();
	}
	
	/**
	 * Start a service thread. The service thread is normally started/stopped on receipt 
	 * of Service start()/stop() request.
	 *
	 * @exception Exception If the service is already running or the thread could not be started.
	 */
	protected final void startServiceThread() throws Exception {
		log.info(new StringBuffer(128).append("Starting ").append(serviceName).append("...").toString());
		// Only one live service thread is allowed per object.
		if (isServiceRunning()) {
			// Service already running
			String strInfo = new StringBuffer(128).append(serviceName).append(" is already started; cannot start again.").toString();
			log.error(strInfo);
			// Refuse to start a second thread
			throw new Exception(strInfo);
		}
		// Create service thread instance
		serviceThread = new ServiceThread(serviceName, this);
		// The flag is set before the thread starts so that runService sees true on its first
		// check, even after an earlier stop cleared it.
		serviceShouldRun = true;						
		try {
			// Start service thread instance
			serviceThread.start();
		} catch (IllegalThreadStateException itse) {
			// Could not start service thread for some reason
			String strInfo = new StringBuffer(128).append("Failed to start [").append(serviceName)
					.append("] thread - Exception: ").append(itse).toString();
			log.error(strInfo);
			// The thread never ran, so this only clears the flag and the reference without
			// waiting.
			stopServiceThread();
			throw new Exception(strInfo);
		}
	}

	/**
	 * Stops a service thread. The service flags its {@link ServiceThread} to 
	 * terminate, waits for it to terminate, then drops its reference.
	 * <p>
	 * <code>ServiceThread</code> is normally stopped/started on receipt of {@link #start() Service start/stop} 
	 * requests.
	 */
	protected final void stopServiceThread() {
		log.info(new StringBuffer(128).append("Stopping ").append(serviceName).append("...").toString());
		// The flag is volatile so the service thread sees the change. runService must poll it, or
		// the join below waits forever.
		serviceShouldRun = false; // Thread should terminate itself
		// Keep waiting if interrupted
		while (isServiceRunning()) {
			// Interrupts are swallowed and the wait starts again, so stopping cannot be cut short
			// by interrupting the caller.
			try {
				serviceThread.join();
			} catch (InterruptedException ie) {
			}
		}
		// Abandon thread that has terminated by letting go of its reference in service
		serviceThread = null;
	}

	/**
	 * <code>ServiceThread</code> internal wrapper around {@link #runService()}.
	 * <p>
	 * The specific function of this wrapper is to perform connector startup/shutdown handling within the context of a thread.
	 */
	final void runServiceWrapper() {
		log.info("Thread starting.");
		try {
			// Starting; by default opens the connection factory
			serviceState = 1;
			onStart();
			serviceState = 2;
		} catch (Throwable t) {
			log.error(new StringBuffer(128).append("Unexpected error starting connector. ").append(t.toString()).toString());
		}
		if (serviceState == 2) {
			try {
				// Runs until the service is asked to stop
				runService();
			} catch (Throwable t) {
				log.error(new StringBuffer(128).append("Unexpected error running connector. ").append(t.toString()).toString());
			}
		}
		// onStop runs even when onStart failed, so it must cope with a partial start; for example,
		// closeConnectionFactory tolerates a null factory.
		try {
			// Stopping; by default closes the connection factory
			serviceState = 3;
			onStop();
		} catch (Throwable t) {
			log.error(new StringBuffer(128).append("Unexpected error stopping connector. ").append(t.toString()).toString());
		} finally {
			log.info("Thread exiting.");
			// This runs in finally, so the state returns to 0 even if onStop throws.
			serviceState = 0;
		}
	}

	/**
	 * <code>ServiceThread</code> service body: Customize in derived classes but keep as life-long (service provider)
	 * or batch-processing internal thread call.
	 */
	protected abstract void runService(); 

	/**
	 * Set status information about the service.  This routine can be overriden
	 * by derived connectors.
	 *
	 * @param summary status summary
	 */
	protected void setStatusSummary(String summary) {
		statusSummary = summary;
	}

	/**
	 * Get status information about the service.  This routine can be overridden
	 * by derived connectors.
	 *
	 * @return status summary
	 */
	protected String getStatusSummary() {
		String summary = statusSummary;
		// Returns "Unknown" until a summary has been set.
		return ((summary != null) ? summary : "Unknown");
	}

	/**
	 * Open the connection factory for the connector.
	 *
	 * @exception ConnectionException Propagated from the ConnectionFactory call.
	 */
	protected final void openConnectionFactory() throws ConnectionException {
		// Called from onStart on the service thread. If this throws, start-up fails and runService
		// is skipped.
		connectionFactory = ConnectionFactory.getConnectionFactory(null, null);
	}

	/**
	 * Close the connection factory during connector termination.
	 */
	protected final void closeConnectionFactory() {
		if (connectionFactory != null) {
			connectionFactory.shutdown();
			// Clearing the reference makes a second close a no-op.
			connectionFactory = null;
		}
	}

	/**
	 * 
	 * Delay method used to implement service delays.
	 * <p>
	 * Use this instead of Thread.sleep() inside services so that the delay ends early when the service
	 * is asked to stop.
	 * @param delaySeconds 0 to N seconds to delay the service.
	 */
	public final void delaySeconds(int delaySeconds) {
		// Check the service flag every 1000ms so a stop request ends the delay
		for (int i = delaySeconds; i > 0; i--) {
			// The flag is checked before each one-second sleep. Zero or negative values return at
			// once; for example, delaySeconds(5) with a stop 2.5 seconds in returns after about 3
			// seconds.
			if (!serviceShouldRun) {
				log.trace(new StringBuffer(128).append("Delay for [").append(delaySeconds).append("] seconds terminated early due to shutdown request.").toString());
				break;
			}
			try {
				// An interrupt is ignored and does not shorten the delay; counting simply
				// continues.
				Thread.sleep(1000L); // Be able to respond within 1000ms to a stop request
			} catch (InterruptedException ie) {
				// Ignore interruption
			}
		}
	}

	/**
	 * 
	 * Convenience method for checking if mapped configuration set-entry is missing.
	 * 
	 * @param value Set entry value
	 * @param name Set entry name
	 * @exception IllegalArgumentException if attribute value is null
	 */
	protected final static void checkNullAttribute(Object value, String name) {
		if (value != null) {
			return;
		}
		throw new IllegalArgumentException(new StringBuffer(128).append("Configuration attribute [").append(name).append("] cannot be null.").toString());
	}

	/**
	 * Get user customizable startup mode.
	 * 
	 * @return Start up mode
	 */
	public synchronized Integer getStartupMode() {
		return new Integer(startupMode);
	}

	/**
	 * Set user customizable startup mode.
	 * 
	 * @param mode Start up mode to set
	 */
	public synchronized void setStartupMode(Integer mode) {
		// A null mode throws NullPointerException.
		startupMode = mode.intValue();
	}

	/**
	 * Sets the serviceContext for this service and passes it on to the logger.
	 *
	 * @param serviceContext Service context information of the service.
	 */
	public final synchronized void setServiceContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
		// Log messages written after this call carry the new context.
		this.log.setContext(serviceContext);
	}

	/**
	 * Get the service state on lifetime basis: Start, run and stop of service-delegated 
	 * thread. The service state is independent of the service status.
	 * 
	 * @return Service state: 0 stopped, 1 starting, 2 started, 3 stopping.
	 */
	public final synchronized int getServiceState() {
		return serviceState;
	}

	/**
	 * Get the service lifetime state as a human readable string.
	 * 
	 * @return Service lifetime as a human readable string.
	 */
	public final String getServiceStateString() {
		int s = getServiceState();
		switch (s) {
			case 0: {
				return "Stopped";
			}
			case 1: {
				return "Starting";
			}
			case 2: {
				return "Started";
			}
			case 3: {
				return "Stopping";
			}
			default: {
				return new StringBuffer(32).append("Unknown state [").append(s).append("]").toString();
			}
		}
	}

	/**
	 * Start this Service for a connector-based server.
	 *
	 * @exception Exception Thread start-up exception
	 */
	public final synchronized void start() throws Exception {
		// Must thread-safely sync service state here
		if (serviceState == 0) {
			// Kick-off a new service
			try {
				// The state stays 0 until the thread sets it to 1, so a quick second start reaches
				// startServiceThread and is refused by its running check.
				startServiceThread();
			} catch (Exception e) {
				// Reset state on failure
				serviceState = 0;
				throw e;
			}
		}
	}

	/**
	 * Stop this Service.
	 * <p>Only a started service is stopped; the call waits for the service thread to end.</p>
	 */
	public final synchronized void stop() {
		// Calls in state 1 or 3 do nothing, so a service still inside onStart is not stopped by
		// this call.
		if (serviceState == 2) {
			// Issue service thread stop - wait and set to stopped when done
			try {
				stopServiceThread();
			} catch (Throwable t) {
				// Absorb errors to terminate service thread
			}
			// The join has returned by now, and the thread's own finally has already set 0, so
			// this only confirms it.
			serviceState = 0;
		}
	}
}
