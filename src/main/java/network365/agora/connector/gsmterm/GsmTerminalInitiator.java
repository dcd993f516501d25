package network365.agora.connector.gsmterm;

import network365.agora.api.Address;
import network365.agora.api.AgoraException;
import network365.agora.api.AuthenticationException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;

/**
 * GSM (Global System for Mobile communications) Terminal initiator.
 * <br>
 * Initiates an outgoing GSM Terminal connection to the SMSC, polls the outgoing
 * MDP message queue for outbound messages and processes incoming GSM terminal
 * messages by placing them on the MDP message queue.
 */
public class GsmTerminalInitiator implements Service, GsmTerminalSessionListener {

	// 0 = stopped, 1 = starting, 2 = started, 3 = stopping
	private int serviceState;
	// Optional properties
	private int startupMode;
	/**
	 * Must be set before start, because onStart, onStop and the queue listener all log through it.
	 */
	private ServiceContext serviceContext;
	private String description;
	private String username;
	private String password;
	private String queueName;
	private long retryIntervalMillis;
	private String tcpCommBridgeHost;
	private int tcpCommBridgePort;
	private boolean tcpCommBridgeKeepAlive;
	private int terminalIdleTimout;
	private String gsmTerminalAddress;
	private int gsmTerminalAddressTON;
	private int gsmTerminalAddressNPI;
	private String smscAddress;
	private int smscAddressTON;
	private int smscAddressNPI;
	private long gsmTerminalResetDelay;
	// Non-properties - required valiables
	private ConnectionFactory connectionFactory;
	private Connection connection;
	private Session receiveSession;
	private Session sendSession;
	private GsmTerminalSession gsmTerminalSession;
	private AgoraQueueListener agoraQueueListener;

	// The public service states
	public interface Status {
		static final String CONNECTED = "Connected";
		static final String DISCONNECTED = "Disconnected";
	}

	// Default values for optional parameters
	private static final String DEFAULT_DESCRIPTION = "";
	private static final String DEFAULT_USERNAME = "";
	private static final String DEFAULT_PASSWORD = "";
	private static final String DEFAULT_QUEUE_NAME = "inbox";
	private static final long DEFAULT_RETRY_INTERVAL_MILLIS = 60 * 1000;
	private static final int DEFAULT_TERMINAL_IDLE_TIMEOUT = 600000;
	private static final String DEFAULT_TCPCOMMBRIDGE_HOST = "";
	private static final int DEFAULT_TCPCOMMBRIDGE_PORT = 0;
	private static final String DEFAULT_GSM_TERMINAL_ADDRESS = "000000000000";
	/**
	 * Uses the same TON and NPI value ranges that the setters below accept.
	 */
	private static final int DEFAULT_GSM_TERMINAL_ADDRESS_TON = 1;	//DestAddrTon=0x01 (International)
	private static final int DEFAULT_GSM_TERMINAL_ADDRESS_NPI = 1;	//DestAddrNpi=0x01 (ISDN)
	private static final String DEFAULT_SMSC_ADDRESS = "000000000000";
	private static final int DEFAULT_SMSC_ADDRESS_TON = 1;			//DestAddrTon=0x01 (International)
	private static final int DEFAULT_SMSC_ADDRESS_NPI = 1;			//DestAddrNpi=0x01 (ISDN)
	private static final long DEFAULT_GSM_TERMINAL_RESET_DELAY = 300;	//wait for 300ms then resume sending

	private static final String QUEUE_LISTENER_THREAD_NAME = "GSMTerminalInitiator Queue Listener";
	private static final String SESSION_LISTENER_THREAD_NAME = "GSMTerminalInitiator Session Listener";

	/**
	 * Constructs a new GsmTerminalInitiator instance.
	 */
	public GsmTerminalInitiator() {
		// Service states: 0 stopped, 1 starting, 2 started, 3 stopping. getServiceStateString maps
		// them to text.
		serviceState = 0;
		// Optional properties
		startupMode = 0;
		description = DEFAULT_DESCRIPTION;
		username = DEFAULT_USERNAME;
		password = DEFAULT_PASSWORD;
		queueName = DEFAULT_QUEUE_NAME;
		retryIntervalMillis = DEFAULT_RETRY_INTERVAL_MILLIS;
		terminalIdleTimout = DEFAULT_TERMINAL_IDLE_TIMEOUT;
		tcpCommBridgeHost = DEFAULT_TCPCOMMBRIDGE_HOST;
		tcpCommBridgePort = DEFAULT_TCPCOMMBRIDGE_PORT;
		gsmTerminalAddress = DEFAULT_GSM_TERMINAL_ADDRESS;
		gsmTerminalAddressTON = DEFAULT_GSM_TERMINAL_ADDRESS_TON;
		gsmTerminalAddressNPI = DEFAULT_GSM_TERMINAL_ADDRESS_NPI;
		smscAddress = DEFAULT_SMSC_ADDRESS;
		smscAddressTON = DEFAULT_SMSC_ADDRESS_TON;
		smscAddressNPI = DEFAULT_SMSC_ADDRESS_NPI;
		gsmTerminalResetDelay = DEFAULT_GSM_TERMINAL_RESET_DELAY;
	}

	// Startup mode operations.

	/**
	 * Starts automatically on server startup.
	 *
	 * @return The startup mode
	 */
	public final synchronized Integer getStartupMode() {
		// The startup mode is only stored and returned here; the value is not checked.
		return (new Integer(startupMode));
	}

	/**
	 * Specifies whether to start automatically on server startup.
	 *
	 * @param startupMode The startup mode
	 */
	public synchronized void setStartupMode(Integer startupMode) {
		this.startupMode = startupMode.intValue();
	}

	// Service operations.

	/**
	 * Sets the context for the GsmTerminal Initiator service.
	 */
	public synchronized void setServiceContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

	/**
	 * Returns the current value of the service state for the GsmTerminal
	 * Initiator service.
	 */
	public synchronized int getServiceState() {
		return (serviceState);
	}

	/**
	 * Returns a textual string representation of the service state.
	 *
	 * @return a String representing the Service State.
	 */
	public String getServiceStateString() {
		// Reads the state through the synchronized getter, so this method itself does not need to
		// hold the lock.
		int s = getServiceState();
		switch (s) {
			case 1: return ("Starting");
			case 2: return ("Started");
			case 3: return ("Stopping");
			case 0: return ("Stopped");
			default: return (new String("Unknown state " + s));
		}
	}

	/**
	 * Starts the the GsmTerminal Initiator service.
	 *
	 * @exception Exception The service could not be started.
	 */
	public synchronized void start() throws Exception {
		// A start call in any state other than stopped does nothing, so a repeated start does not
		// open a second set of sessions.
		if (serviceState == 0) {
			try {
				serviceState = 1;
				onStart();
				serviceState = 2;
			} catch (Exception e) {
				// Resets to stopped so start can be called again; onStart has already undone
				// whatever it managed to open.
				serviceState = 0;
				throw e;
			}
		}
	}

	/**
	 * Stops the GsmTerminal Initiator service.
	 */
	public synchronized void stop() {
		// Only a started service is stopped; onStop errors are swallowed so the state always ends
		// at stopped.
		if (serviceState == 2) {
			try {
				serviceState = 3;
				onStop();
			} catch (Exception e) {
				// ignore
			}
			serviceState = 0;
		}
	}

	/**
	 * Worker method invoked when the service is started.
	 *
	 * @exception Exception The service could not be started.
	 */
	private void onStart() throws Exception {
		try {
			connectionFactory = ConnectionFactory.getConnectionFactory(null, null);
			connection = connectionFactory.openConnection(username, password);
			// Both MDP sessions are opened before the terminal session starts, because the session
			// listener callback onMessageReceived sends on sendSession.
			sendSession = connection.openSession(1, queueName);
			receiveSession = connection.openSession(3, queueName);
			gsmTerminalSession = new GsmTerminalSession();
			gsmTerminalSession.setServiceContext(serviceContext);
			gsmTerminalSession.setPort(tcpCommBridgePort);
			gsmTerminalSession.setHost(tcpCommBridgeHost);
			gsmTerminalSession.setRetryIntervalMillis(retryIntervalMillis);
			gsmTerminalSession.setIdleTimeout(terminalIdleTimout);
			gsmTerminalSession.setTcpKeepAlive(tcpCommBridgeKeepAlive);
			gsmTerminalSession.setSMSCAddress(smscAddress, smscAddressTON, smscAddressNPI);
			gsmTerminalSession.setTerminalAddress(gsmTerminalAddress, gsmTerminalAddressTON, gsmTerminalAddressNPI);
			gsmTerminalSession.setSessionListener(this);
			gsmTerminalSession.setTerminalResetDelayMillis(gsmTerminalResetDelay);
			gsmTerminalSession.start();
			// Started last because its thread reads receiveSession and gsmTerminalSession from
			// this initiator as soon as it runs.
			agoraQueueListener = new AgoraQueueListener(this);
			agoraQueueListener.start();
		} catch (AuthenticationException ae) {
			serviceContext.logEvent(80, "Authentication failure on startup. Error: " + ae.getMessage());
			// onStop null-checks every resource, so it releases only what was opened before the
			// failure.
			onStop();
			throw ae;
		} catch (GsmTerminalException gsmte) {
			serviceContext.logEvent(80, "GsmTerminalSession failure on startup. Error: " + gsmte.getMessage());
			onStop();
			throw gsmte;
		} catch (Exception e) {
			serviceContext.logEvent(80, "Unexpected failure on startup. Error: " + e.getMessage());
			onStop();
			throw e;
		}
	}

	/**
	 * Worker method invoked when the service is stopped.
	 */
	private void onStop() {
		serviceContext.logEvent(65, "Stopping GSM Terminal Initiator");

		if (gsmTerminalSession != null) {
			gsmTerminalSession.stop();
		}

		// The stop flag is set before the sessions are closed. If receive fails once its session
		// is closed, the listener then sees the flag cleared, skips the retry delay and exits.
		if (agoraQueueListener != null) {
			agoraQueueListener.shutdown();
		}

		if (receiveSession != null) {
			serviceContext.logEvent(50, "Stopping MDP Receive Session");
			receiveSession.close();
			serviceContext.logEvent(50, "MDP Receive Session Stopped");
		}
		if (sendSession != null) {
			serviceContext.logEvent(50, "Stopping MDP Send Session");
			sendSession.close();
			serviceContext.logEvent(50, "MDP Send Session Stopped");
		}
		if (agoraQueueListener != null) {
			// Waits up to 10 seconds for the listener to exit. An interrupt restarts the wait,
			// while a timeout just moves on.
			while (true) {
				try {
					agoraQueueListener.join(10 * 1000);
				} catch (InterruptedException ie) {
					continue;
				}
				break;
			}
			agoraQueueListener = null;
			serviceContext.logEvent(50, "MDP Queue Listener Stopped");
		}
		// The connection is closed only after the sessions opened on it.
		if (connection != null) {
			connection.close();
			serviceContext.logEvent(50, "MDP Queue Connection Closed");
		}

		gsmTerminalSession = null;
		receiveSession = null;
		sendSession = null;
		connection = null;
		connectionFactory = null;

		serviceContext.logEvent(65, "GSM Terminal Initiator stopped");
	}

	/**
	 * Enqueues a message received from the GSM terminal on the MDP queue and
	 * commits the MDP send session.
	 *
	 * @param msg the message to be enqueued
	 * @exception GsmTerminalException An error occurred sending the message
	 * to MDP
	 */
	public void onMessageReceived(Message msg) throws GsmTerminalException {
		try {
			serviceContext.logEvent(55, "Sending incoming GsmTerminal message to MDP.");
			Address[] failedRecipients = sendSession.send(msg);
			serviceContext.logEvent(55, "Incoming GsmTerminal message sent to MDP.");
			// Failed recipients are only logged here; the session is still committed and nothing
			// is reported back to the terminal.
			if (failedRecipients.length > 0) {
				// The message failed to be delivered to some recipients
				serviceContext.logEvent(70, "Problems sending the incoming Gsm Terminal message to MDP. Failed to deliver to [" + failedRecipients.length + "] recipients.");
			}
			serviceContext.logEvent(55, "Commiting the MDP session. ");
			sendSession.commit();
			serviceContext.logEvent(55, "MDP session commited.");
		} catch (AgoraException ae) {
			// Only the text of the AgoraException is kept; it is not attached as the cause.
			throw new GsmTerminalException(ae.toString());
		}
	}

	// Configuration operations.

	/**
	 * Specifies an optional description for the service.
	 *
	 * @param s The description for the service.
	 */
	public synchronized void setDescription(String s) {
		if (s == null) s = DEFAULT_DESCRIPTION;
		this.description = s;
	}

	/**
	 * Returns an optional description for the service.
	 *
	 * @return The description for the service.
	 */
	public synchronized String getDescription() {
		return (description);
	}

	/**
	 * Specifies the Agora account name used to authenticate with the Agora
	 * server.
	 *
	 * @param s The Agora account name
	 */
	public synchronized void setAccountName(String s) {
		if (s == null) s = DEFAULT_USERNAME;
		this.username = s;
	}

	/**
	 * Returns the Agora account name used to authenticate with the Agora
	 * server .
	 *
	 * @return The Agora account name
	 */
	public synchronized String getAccountName() {
		return (username);
	}

	/**
	 * Specifies the password assigned to the Agora account.
	 *
	 * @param s The password for the Agora account
	 */
	public synchronized void setAccountPassword(String s) {
		if (s == null) s = DEFAULT_PASSWORD;
		this.password = s;
	}

	/**
	 * Returns the password for the Agora account.
	 *
	 * @return the password for the Agora account
	 */
	public synchronized String getAccountPassword() {
		return (password);
	}

	/**
	 * Specifies the name of the Agora queue.
	 *
	 * @param s The name of the Agora queue
	 */
	public synchronized void setQueueName(String s) {
		// An empty name is treated like null and falls back to the inbox queue.
		if (s == null || s.equals("")) s = DEFAULT_QUEUE_NAME;
		this.queueName = s;
	}

	/**
	 * Returns the name of the Agora queue.
	 *
	 * @return The name of the Agora queue
	 */
	public synchronized String getQueueName() {
		return (queueName);
	}

	/**
	 * Specifies the GsmTerminal connection retry interval in seconds. The
	 * GsmTerminal Terminal Session will automatically make one attempt to
	 * connect immediately but if that connection attempt fails or the connection
	 *  is subsequently lost a reconnection attempt will be made at this interval.
	 *
	 * @param o The retry interval in seconds.
	 */
	public synchronized void setRetryInterval(Integer o) {
		// Seconds are multiplied in int before widening to long, so values above 2147483 seconds
		// wrap. Example: 60 gives 60000 ms, the default.
		this.retryIntervalMillis = o != null ? o.intValue() * 1000 : DEFAULT_RETRY_INTERVAL_MILLIS;
	}

	/**
	 * Returns the GsmTerminal connection retry interval in seconds. The
	 * GsmTerminal Terminal Session will automatically make one attempt to
	 * connect immediately but if that connection attempt fails or the connection
	 * is subsequently lost a reconnection attempt will be made at this interval.
	 *
	 * @return The retry interval in seconds.
	 */
	public synchronized Integer getRetryInterval() {
		// Whole seconds, with any remainder dropped; the default of 60000 ms reads back as 60.
		return (new Integer((int) (retryIntervalMillis / 1000)));
	}

	/**
	 * Sets the number of minutes without messages being transferred (inbound
	 * or outbound) after which the terminal will be reset.
	 *
	 * @param o The GsmTerminal idle timeout time in minutes.
	 */
	public synchronized void setTerminalIdleTimeoutMinutes(Integer o) {
		// Minutes are converted to milliseconds. Example: 10 gives 600000, the default. The
		// product is an int, so values above 35791 minutes wrap.
		this.terminalIdleTimout = o != null ? o.intValue() * 60 * 1000 : DEFAULT_TERMINAL_IDLE_TIMEOUT;
	}

	/**
	 * Returns the number of minutes without messages being transferred
	 * (inbound or outbound) after which the terminal will be reset.
	 *
	 * @return The GsmTerminal idle timeout time in minutes.
	 */
	public synchronized Integer getTerminalIdleTimeoutMinutes() {
		// Truncates to whole minutes.
		return (new Integer(this.terminalIdleTimout / 60000));
	}

	/**
	 * Specify the host on which the TcpCommBridge is running.
	 *
	 * @param h The TcpCommBridge host
	 */
	public synchronized void setTcpCommBridgeHost(String h) {
		if (h == null) h = DEFAULT_TCPCOMMBRIDGE_HOST;
		this.tcpCommBridgeHost = h;
	}

	/**
	 * Specifies the host on which the TcpCommBridge is running.
	 *
	 * @return the TcpCommBridge  host
	 */
	public synchronized String getTcpCommBridgeHost() {
		return (tcpCommBridgeHost);
	}

	/**
	 * Specifies the port on which the TcpCommBridge is listening.
	 *
	 * @param o The TCP port number.
	 */
	public synchronized void setTcpCommBridgePort(Integer o) {
		// A null port falls back to 0, which fails the range check, so null is rejected. The
		// constructor default of 0 never passes through this check.
		int i = o != null ? o.intValue() : DEFAULT_TCPCOMMBRIDGE_PORT;
		if (i < 1 || i > 65535) {
			throw new IllegalArgumentException("The TcpCommBridge port number must be in the range 1..65535");
		}
		tcpCommBridgePort = i;
	}

	/**
	 * Returns the port on which the TcpCommBridge is listening.
	 *
	 * @return the TcpCommBridge port number
	 */
	public synchronized Integer getTcpCommBridgePort() {
		return (new Integer(tcpCommBridgePort));
	}

	/**
	 * Returns whether to use keep-alives with the TcpCommBridge connection.
	 *
	 * @return Boolean True if keep-alives are enabled
	 */
	public synchronized Boolean getKeepAlive() {
		return (new Boolean(tcpCommBridgeKeepAlive));
	}

	/**
	 * Specifies whether to use keep-alives with the TcpCommBridge connection.
	 *
	 * @param b Boolean True to enable keep-alives
	 */
	public synchronized void setKeepAlive(Boolean b) {
		tcpCommBridgeKeepAlive = b == null ? false : b.booleanValue();
	}

	/**
	 * Specifies the GSM MSISDN address of the terminal. This number is used to
	 * identify the sender of messages from the terminal when they are placed on
	 * the Agora message queue and when NDRs are received from the queue only
	 * messages with the NDR address as the recipient are processed and sent to
	 * the SMSC with the NDR address presented as the originator.
	 *
	 * @param terminalAddress This is the GSM MSISDN address used to identify the
	 * GSM terminal.
	 */
	public synchronized void setGsmTerminalAddress(String terminalAddress) {
		// Null is treated as empty and then rejected, so a terminal address must be 1 to 40
		// characters.
		if (terminalAddress == null) {
			terminalAddress = "";
		}
		// Validate the terminal address length (GSM constraint)
		if (terminalAddress.length() > 40) {
			throw new IllegalArgumentException("The maximum terminal address length is 40 characters");
		}
		if (terminalAddress.length() == 0) {
			throw new IllegalArgumentException("The terminal address can not be empty");
		}
		gsmTerminalAddress = terminalAddress;
	}

	/**
	 * Returns the GSM MSISDN address of the terminal.
	 *
	 * @return This is the GSM MSISDN address used to identify the GSM terminal.
	 */
	public synchronized String getGsmTerminalAddress() {
		return (gsmTerminalAddress);
	}

	/**
	 * Set the Type Of Number (TON) field sent to the SMSC with the Address
	 * (submit or query) - Submit SMS
	 *
	 * UNKNOWN            =  0;
	 * INTERNATIONAL      =  1;
	 * NATIONAL           =  2;
	 * NETWORK_SPECIFIC   =  3;
	 * SUBSCRIBER         =  4;
	 * ALPHANUMERIC       =  5;
	 * ABBREVIATED        =  6;
	 *
	 * @param	o the TON
	 */
	public synchronized void setGsmTerminalAddressTON(Integer o) {
		// A null argument throws NullPointerException. Only TON values 0 to 6 are accepted.
		int i = o.intValue();
		switch (i) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				gsmTerminalAddressTON = i;
				break;
			default:
				throw new IllegalArgumentException("Illegal TON: " + i);
		}
	}

	/**
	 * Returns the Type Of Number (TON) of the terminal address
	 */
	public synchronized Integer getGsmTerminalAddressTON() {
		return (new Integer(gsmTerminalAddressTON));
	}

	/**
	 * Set the Numbering Plan Indicator (NPI) field sent to the SMSC with the
	 * Address (submit or query) - Submit SMS
	 *
	 * UNKNOWN            = 0;
	 * ISDN               = 1;
	 * DATA               = 3;
	 * TELEX              = 4;
	 * LAND_MOBILE        = 5;
	 * NATIONAL           = 6;
	 * PRIVATE            = 8;
	 * ERMES              = 9;
	 * INTERNET           = 10;
	 *
	 * @param	o the NPI
	 */
	public synchronized void setGsmTerminalAddressNPI(Integer o) {
		// NPI values 2 and 7 are rejected, as are values above 10. A null argument throws
		// NullPointerException.
		int i = o.intValue();
		switch (i) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
				gsmTerminalAddressNPI = i;
				break;
			default:
				throw new IllegalArgumentException("Illegal NPI: " + i);
		}
	}

	/**
	 * Returns the Numbering Plan Indicator (NPI) of the terminal address.
	 *
	 * @return  Integer GSM NPI
	 */
	public synchronized Integer getGsmTerminalAddressNPI() {
		return (new Integer(gsmTerminalAddressNPI));
	}

	/**
	 * Specifies the GSM MSISDN address of the SMSC.
	 *
	 * @param smscAddress This is the GSM MSISDN address used to identify the SMSC.
	 */
	public synchronized void setSMSCAddress(String smscAddress) {
		// Null is treated as empty and then rejected, so an SMSC address must be 1 to 40
		// characters.
		if (smscAddress == null) {
			smscAddress = "";
		}
		// Validate the SMSC address length (GSM constraint)
		if (smscAddress.length() > 40) {
			throw new IllegalArgumentException("The maximum SMSC address length is 40 characters");
		}
		if (smscAddress.length() == 0) {
			throw new IllegalArgumentException("The SMSC address can not be empty");
		}
		this.smscAddress = smscAddress;
	}

	/**
	 * Returns the GSM MSISDN address of the SMSC.
	 *
	 * @return This is the GSM MSISDN address used to identify the SMSC.
	 */
	public synchronized String getSMSCAddress() {
		return (smscAddress);
	}

	/**
	 * Set the Type Of Number (TON) field sent to the SMSC with the Address
	 * (submit or query) - Submit SMS
	 *
	 * UNKNOWN            =  0;
	 * INTERNATIONAL      =  1;
	 * NATIONAL           =  2;
	 * NETWORK_SPECIFIC   =  3;
	 * SUBSCRIBER         =  4;
	 * ALPHANUMERIC       =  5;
	 * ABBREVIATED        =  6;
	 *
	 * @param	o the TON
	 */
	public synchronized void setSMSCAddressTON(Integer o) {
		// Same rule as the terminal address TON: only 0 to 6 are accepted, and null throws.
		int i = o.intValue();
		switch (i) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				smscAddressTON = i;
				break;
			default:
				throw new IllegalArgumentException("Illegal TON: " + i);
		}
	}

	/**
	 * Returns the Type Of Number (TON) of the SMSC address.
	 *
	 * @return Integer GSM TON
	 */
	public synchronized Integer getSMSCAddressTON() {
		return (new Integer(smscAddressTON));
	}

	/**
	 * Set the Numbering Plan Indicator (NPI) field sent to the SMSC with the
	 * Address (submit or query) - Submit SMS
	 *
	 * UNKNOWN            = 0;
	 * ISDN               = 1;
	 * DATA               = 3;
	 * TELEX              = 4;
	 * LAND_MOBILE        = 5;
	 * NATIONAL           = 6;
	 * PRIVATE            = 8;
	 * ERMES              = 9;
	 * INTERNET           = 10;
	 *
	 * @param	o the NPI
	 */
	public synchronized void setSMSCAddressNPI(Integer o) {
		// Same rule as the terminal address NPI: 2, 7 and values above 10 are rejected.
		int i = o.intValue();
		switch (i) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
				smscAddressNPI = i;
				break;
			default:
				throw new IllegalArgumentException("Illegal NPI: " + i);
		}
	}

	/**
	 * Returns the Numbering Plan Indicator (NPI) of the SMSC address.
	 *
	 * @return  Integer GSM NPI
	 */
	public synchronized Integer getSMSCAddressNPI() {
		return (new Integer(smscAddressNPI));
	}

	/**
	 * Specifies the GsmTerminal settling delay in milliseconds before allowing to
	 * resume sending
	 *
	 * @param o Long
	 */
	public synchronized void setGsmTerminalResetDelayMillis(Long o) {
		// The long is narrowed to int before being stored, so values outside the int range wrap.
		gsmTerminalResetDelay =  o != null ? o.intValue() : DEFAULT_GSM_TERMINAL_RESET_DELAY;
	}

	/**
	 * Returns the GsmTerminal settling delay in milliseconds before allowing to
	 * resume sending
	 *
	 * @return Long
	 */
	public synchronized Long getGsmTerminalResetDelayMillis() {
		return ( new Long(gsmTerminalResetDelay) );
	}

	/**
	 * Returns the vendor, model and revision strings of the termnial.
	 *
	 * @return The vendor, model and revision strings or "Undefined" if the
	 * information is not available (yet).
	 */
	public synchronized String getGsmTerminalVendorModelRevisionString() {
		// The session exists only between a successful start and stop, so a stopped service
		// reports Undefined.
		if (gsmTerminalSession != null) {
			return (gsmTerminalSession.getTerminalVendorModelRevisionString());
		} else {
			return ("Undefined");
		}
	}

	/**
	 * Returns the TcpCommBridge connection status string for the GSM Terminal Session.
	 *
	 * @return the TcpCommBridge connection status.
	 */
	public synchronized String getTcpCommBridgeConnectionStatus() {
		if (gsmTerminalSession != null) {
			if (gsmTerminalSession.isConnected() == true) return (Status.CONNECTED);
			else return (Status.DISCONNECTED);
		} else {
			return (Status.DISCONNECTED);
		}
	}

	/**
	 * Forwards messages from the Agora server to the SMSC.
	 */
	private static class AgoraQueueListener extends Thread {
		/**
		 * Cleared by shutdown from another thread and read before each receive and each delay
		 * step.
		 */
		private volatile boolean keepRunning;
		private final GsmTerminalInitiator initiator;

		public AgoraQueueListener(GsmTerminalInitiator initiator) {
			this.initiator = initiator;
			keepRunning = true;
			setName(QUEUE_LISTENER_THREAD_NAME);
		}

		/**
		 * Standard thread entry point.
		 */
		public void run() {
			initiator.serviceContext.logEvent(65, "Background queue listener thread started.");

			// Continue to process messages until we are shutdown.
			while (keepRunning) {
				try {
					initiator.serviceContext.logEvent(55, "Waiting for the outgoing MDP message...");
					// Waits for the next outgoing message on the MDP receive session.
					Message msg = initiator.receiveSession.receive();
					try {
						initiator.serviceContext.logEvent(55, "Outgoing MDP message received. Converting and sending using the GsmTerminalSession.");
						Address[] failedRecipients = initiator.gsmTerminalSession.send(msg);
						initiator.serviceContext.logEvent(55, "Outgoing MDP message sent via the GsmTerminalSession.");
						if (failedRecipients.length > 0) {
							// The message failed to be delivered to some recipients... send an NDR back to MDP
							initiator.serviceContext.logEvent(70, "Problems sending the message via the GsmTerminal. Failed to deliver to [" + failedRecipients.length + "] recipients. " + "Sending NDR back to MDP.");
							// The NDR is sent on the receive session, and the commit below follows
							// both the NDR send and the consumed message.
							Message ndr = prepareNdr(msg, failedRecipients);
							if (ndr != null) {
								Address[] ndrFailedRecipients = initiator.receiveSession.send(ndr);
								if (ndrFailedRecipients.length > 0) {
									// The NDR failed to be delivered to some recipients
									initiator.serviceContext.logEvent(70, "Problems sending the NDR to MDP. Failed to deliver to [" + ndrFailedRecipients.length + "] recipients.");
								}
							}
						}
						initiator.serviceContext.logEvent(55, "Commiting the MDP session.");
						initiator.receiveSession.commit();
						initiator.serviceContext.logEvent(55, "MDP session commited.");
					} catch (GsmTerminalException gte) {
						// Had some communication problems with the SMSC. We will pause and
						// retry after reconnecting.
						initiator.serviceContext.logEvent(70, "Problems sending the MDP message via GsmTerminal. Reconnection attempt is in " + initiator.retryIntervalMillis + " ms. " + "Error: " + gte.toString());
						// Rollback so that message delivery will be retried.
						initiator.receiveSession.rollback();
						// Delay a bit before retrying
						delayMillis(initiator.retryIntervalMillis);
					} catch (Throwable t) {
						// We caught some other exception ecountered from the
						// GsmTerminal sending process
						// encountered . We have to commit so that we don't
						// lose the message but we should consider that the
						// sending attept has failed.
						initiator.serviceContext.logEvent(80, "Unknown problems sending the MDP message. Error: " + t.toString());
						// Committing removes the message from the queue, so a message that hits an
						// unexpected error is not retried.
						initiator.receiveSession.commit();
					}
				} catch (AgoraException ae) {
					// Had some problems receiving the message or/and commiting
					// the session. If we were not shutdown, pause and retry
					// aftet some interval.
					initiator.serviceContext.logEvent(70, "Problems receiving/commiting the MDP message. Error: " + ae.getMessage());
					// Skips the delay once shutdown has been requested, so the loop ends on its
					// next check.
					if (keepRunning) {
						initiator.serviceContext.logEvent(75, "Reconnection attempt is in " + initiator.retryIntervalMillis + " ms.");
						delayMillis(initiator.retryIntervalMillis);
					}
				}
			}

			initiator.serviceContext.logEvent(65, "Background queue listener thread exiting");
		}

		/**
		 * Tells the thread to shutdown.
		 */
		public void shutdown() {
			keepRunning = false;
		}

		/**
		 * Sets metadata and body on the Agora Message so that it can be used
		 * to send back the NDR response to MDP
		 *
		 * @param msg  - Original message that this NDR relates to
		 * @param recipients  - List of recipients in the NDR
		 * @return            - The MDP delivery status report message
		 */
		private Message prepareNdr(Message msg, Address[] recipients) {
			// Build an NDR to deliver back to MDP
			Message ndr = MessageFactory.createMessage();
			// Without an originator address the NDR cannot be addressed, so null is returned.
			try {
				// Address the message to the originator, without this cannot send the NDR
				ndr.setPropertySetArray(Prop.TO, msg.getPropertySetArrayReadOnly(Prop.FROM));
			} catch (PropertyNotFoundException ex) {
				// We couldn't get originator address from the original message. Cannot send the NDR
				initiator.serviceContext.logEvent(70, "Problems preparing NDR. No originator address in original message.");
				return null;
			}
			// Create a new array of correlation IDs. Put the message ID of the
			// original message first followed by the any pre-existing correlation IDs.
			String[] correlationIDs;
			try {
				// The original message ID goes first and the existing IDs follow. Example: IDs [a,
				// b] become [messageId, a, b]; with no IDs the array holds only the message ID.
				String[] tmp = msg.getStringArray(Prop.CORRELATION_ID);
				correlationIDs = new String[tmp.length + 1];
				System.arraycopy(tmp, 0, correlationIDs, 1, tmp.length);
			} catch (PropertyNotFoundException ex) {
				correlationIDs = new String[1];
			}
			try {
				correlationIDs[0] = msg.getString(Prop.MESSAGE_ID);
			} catch (PropertyNotFoundException ex) {
				//shouldn't happen?! We should always have MessageID
				correlationIDs[0] = "";
			}
			// Set the correlation IDs so that MDP can use them to find the
			// original delivery attempt message
			ndr.setStringArray(Prop.CORRELATION_ID, correlationIDs);
			// Set the content type to delivery status report
			ndr.setString(Prop.CONTENT_TYPE, "message/delivery-status");

			// Build the body of the message an array of recipients in delivery
			// status recipients propertyset array
			ndr.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, recipients);
			// Leave the message body empty
			return (ndr);
		}

		/**
		 * Helper that delays execution for a specified number of milliseconds.
		 * If a shutdown is requested, if will kill the delay time early and return.
		 *
		 * @param millis The number of milliseconds to delay.
		 */
		private void delayMillis(long millis) {
			// Sleeps in one-second steps and checks for shutdown before each step, so a stop waits
			// at most about a second. Example: 2500 ms gives two 1000 ms sleeps, then 500 ms.
			long seconds = millis / 1000;
			long millisRemainder = millis - (1000 * seconds);
			for (long i = seconds; i > 0; i--) {
				if (!keepRunning) {
					// We've been shutdown so exit immediately.
					initiator.serviceContext.logEvent(55, "Delay for [" + millis + "] ms terminated early due to shutdown request.");
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					// ignore
				}
			}
			if (millisRemainder > 0) {
				if (!keepRunning) {
					// We've been shutdown so exit immediately.
					initiator.serviceContext.logEvent(55, "Delay for [" + millis + "] ms terminated early due to shutdown request.");
					return;
				}
				try {
					Thread.sleep(millisRemainder);
				} catch (InterruptedException ie) {
					// ignore
				}
			}
		}
	}
}
