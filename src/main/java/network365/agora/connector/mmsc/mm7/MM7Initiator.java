package network365.agora.connector.mmsc.mm7;

import network365.agora.api.AuthenticationException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;

/**
 * Service wrapper that owns the Agora connection and session plus one MM7InitiatorSession thread.
 * The state moves 0→1→2 on start and 2→3→0 on stop.
 */
public final class MM7Initiator implements Service{
	private static final String DEFAULT_ACCOUNT_QUEUE = "inbox";
	private static final long DEFAULT_RETRY_INTERVAL_MILLIS = 60000;
  
    // 0 = stopped, 1 = starting, 2 = started, 3 = stopping
    private int serviceState;

    // These fields are the configurable parameters
    //
    private String description = "";
    private int startupMode;

    private String accountName = "mm7con";
    private String accountPassword = "";
    private String accountQueue = DEFAULT_ACCOUNT_QUEUE;

    private String mmscHostURL = "";
    private int mmscPort = 4096;
    private String mmscUsername = "";
    private String mmscPassword = "";
    private String recipient;
    private String mmsversion ="";
    
    private boolean mmscTcpKeepAlive = false;
    private long retryIntervalMillis = 1;

    private ServiceContext serviceContext;

    // These fields are the internal session resources
    ///
    private ConnectionFactory agoraFactory;
    private Connection agoraConnection;
    private Session agoraSession;
    private MM7InitiatorSession initiatorSession;
    
    
    public MM7Initiator() {
    	serviceState = 0;
    	setAccountQueue(DEFAULT_ACCOUNT_QUEUE);
    	// The interval is stored in milliseconds but set in whole seconds, so the 60000 ms default
    	// goes in as 60 and is stored as 60000 again.
    	setRetryInterval(new Integer((int) (DEFAULT_RETRY_INTERVAL_MILLIS/1000)));
    }

	public final synchronized Integer getStartupMode() {
        return new Integer(startupMode);
    }

    public synchronized void setStartupMode(Integer startupMode) {
        this.startupMode = startupMode.intValue();
    }

    public synchronized void setServiceContext(ServiceContext serviceContext) {
	    this.serviceContext = serviceContext;
	    return;
    }
	
    public synchronized int getServiceState() {
		return serviceState;
	}


	public String getServiceStateString() {
		String result;
		int state = getServiceState();

		switch (state) {
		case 0:
			result = "Stopped";
			break;
		case 1:
			result = "Starting";
			break;
		case 2:
			result = "Started";
			break;
		case 3:
			result = "Stopping";
			break;
		default:
			result = new String("Unknown state " + state);
		}

		return result;
	}

	/*
	 * Initiator service state change methods.
	 */
	public synchronized void start() throws Exception{
		// Start only acts from Stopped. A call in any other state returns without effect.
		if (getServiceState() != 0)
			return;

		try {
			// If onStart throws, the state goes back to 0 and the exception is rethrown, so
			// start() can be called again.
			serviceState = 1;
			onStart();
			serviceState = 2;
		} catch (Exception e) {
			serviceState = 0;
			throw e;
		}
	}

    public synchronized void stop() {
		// Stop only acts from Started (2). A call while Starting or Stopping returns at once.
		if (getServiceState() != 2)
			return;

		try {
			serviceState = 3;
			onStop();
		} catch (Exception e) {
		}
		// Errors from onStop are swallowed, so the state always ends at 0.
		serviceState = 0;
    }

	/*
	 * Configuration properties.
	 */

	/*
	 * The service description.
	 */
	public final synchronized String getDescription() {
		return description;
	}

	public final synchronized void setDescription(String value) {
		// to receive value may be null;
		if(value == null)
			value = "";

		description = value;
	}

	/*
	 * The Agora account name/username.
	 */
	public final synchronized String getAccountName() {
		return accountName;
	}

	public final synchronized void setAccountName(String value) {
		// to receive value may be null;
		if(value == null)
			value = "";

		accountName = value;
	}

	/*
	 * The Agora account password.
	 */
	public final synchronized String getAccountPassword() {
		return accountPassword;
	}

	public final synchronized void setAccountPassword(String value) {
		// to receive value may be null;
		if(value == null)
			value = "";

		accountPassword = value;
	}

	/*
	 * The Agora account queue/recipient. Falls back to the default queue when
	 * empty.
	 */
	public final synchronized String getAccountQueue() {
		return accountQueue;
	}

	public final synchronized void setAccountQueue(String value) {
		// Null and empty both fall back to "inbox", so the queue name is never empty.
		if (value == null || value.equals(""))
			value = DEFAULT_ACCOUNT_QUEUE;

		accountQueue = value;
	}

	/*
	 * The URL of the MMSC to which this service attempts to connect.
	 */
	public final synchronized String getMmscHostURL() {
		return mmscHostURL;
	}

	public final synchronized void setMmscHostURL(String emsHostname) {
		// to receive value may be null;
		if(emsHostname == null)
			emsHostname = "";

		mmscHostURL = emsHostname;
	}

	/*
	 * The TCP port on which the remote MMSC listens.
	 * Legal values are in the range 1-65535.
	 */
	
	public final synchronized Integer getMmscPort() {
		return new Integer(mmscPort);
	}

	public final synchronized void setMmscPort(Integer port) {
		// Only 1-65535 is accepted. Out-of-range values throw and keep the previous port. A null
		// argument throws NullPointerException when unboxed.
		if (port > 0 && port <= 65535)
			this.mmscPort = port;
		else{
			IllegalArgumentException exception = new IllegalArgumentException("Invalid port number: " + port);
			throw exception;
		}
	}

	/*
	 * Whether to enable the TCP keep-alive option. Legal values are true and
	 * false. If omitted, the default value is false.
	 */
	public synchronized Boolean getKeepAlive() {
		return new Boolean(mmscTcpKeepAlive);
	}

	public synchronized void setKeepAlive(Boolean keepalive) {
		this.mmscTcpKeepAlive = (keepalive == null)? false : keepalive.booleanValue();
	}

    public synchronized void setRetryInterval(Integer value){
        // Seconds are converted to milliseconds, so 30 is stored as 30000. Null restores the 60000
        // ms default.
        this.retryIntervalMillis = (value != null)? (value.intValue() * 1000) : DEFAULT_RETRY_INTERVAL_MILLIS;
	}

	public synchronized Integer getRetryInterval() {
		// Truncates to whole seconds, so 1500 ms reads back as 1.
		return new Integer((int) (retryIntervalMillis / 1000));
	}

	/*
	 * Actual start-up actions.
	 */
    private void onStart() throws Exception {
    	try{
            // Resources are opened factory, then connection, then session. The worker thread is
            // configured and started last, so it only runs against an open session.
            agoraFactory = ConnectionFactory.getConnectionFactory(null, null);
            agoraConnection = agoraFactory.openConnection(accountName, accountPassword);
            agoraSession = agoraConnection.openSession(3, accountQueue );

            initiatorSession = new MM7InitiatorSession();
            initiatorSession.setServiceContext(serviceContext);
            initiatorSession.setSession(agoraSession);
            initiatorSession.setMmscAddress(mmscHostURL, mmscPort);
            initiatorSession.setMmscUsername(mmscUsername);
            initiatorSession.setMmscPassword(mmscPassword);
            initiatorSession.setMmscTcpKeepAlive(mmscTcpKeepAlive);
            initiatorSession.setRetryIntervalMillis(retryIntervalMillis);
            
            initiatorSession.startSession();
    	} catch (AuthenticationException ex) {
    	    // Failures are logged at level 80 and rethrown, so start() can reset the state to 0.
    	    serviceContext.logEvent(80, "Authentication failure. "+ex.toString());
    	    try { onStop(); } catch (Exception ignored) { }
    	    throw ex;
    	} catch (Exception ex) {
    	    serviceContext.logEvent(80, "Unexpected failure. "+ex.toString());
    	    try { onStop(); } catch (Exception ignored) { }
    	    throw ex;
       	}  
    }

	/*
	 * Actual shut-down actions.
	 */
    private void onStop() throws Exception{
    	
      // Cleanup in the reverse order of creation.
        if(initiatorSession != null) {
            // The worker thread is stopped before the session and connection it reads from are
            // closed.
            initiatorSession.stopSessionAndWait();
            initiatorSession = null;
        }
        if(agoraSession != null) {
        	agoraSession.close();
            agoraSession = null;
        }
        if(agoraConnection != null) {
        	agoraConnection.close();
            agoraConnection = null;
        }

        agoraFactory = null;
    }

    /**
	 * @return the MMSC username
	 */
	public synchronized String getMmscUsername() {
		return mmscUsername;
	}

	/**
	 * @param value the MMSC username to set
	 */
	public synchronized void setMmscUsername(String value) {
		// Unlike the account setters, null is stored here as given.
		this.mmscUsername = value;
	}

	/**
	 * @return the MMSC password
	 */
	public synchronized String getMmscPassword() {
		return mmscPassword;
	}

	/**
	 * @param value the MMSC password to set
	 */
	public synchronized void setMmscPassword(String value) {
		this.mmscPassword = value;
	}
	
	public final synchronized String getMMSCConnectionStatus() {
		// Reports Disconnected whenever no worker thread exists, for example before start or after
		// stop.
		if (initiatorSession != null)  {
			if (initiatorSession.isConnected()) {
				return "Connected";
			} 
		}
		return "Disconnected";
	}

	/**
	 * @return the MMS version
	 */
	public synchronized String getMmsversion() {
		return mmsversion;
	}

	/**
	 * @param mmsversion the MMS version to set
	 */
	public synchronized void setMmsversion(String mmsversion) {
		this.mmsversion = mmsversion;
	}
}
