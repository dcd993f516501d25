package network365.agora.connector.appsdk.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;
import network365.agora.snmp.TrapOids;
import network365.agora.utils.ContextLogger;

/**
 * Server API implementation
 */
public class ServerConnectionFactoryImpl extends RemoteServer implements
		ServerConnectionFactory, Service {

	/*
	 * CONSTANTS AND VARIABLES
	 */

	/**
	 * The RMI name the connection factory is bound to
	 */
	private static final String RMI_NAME = "Agora20ConnectionFactory";

	/**
	 * The default port number of the registry
	 */
	private static final int DEFAULT_RMI_REGISTRY_PORT = 1099;

	/**
	 * The default port number of the connection factory
	 */
	private static final int DEFAULT_CONNECTION_FACTORY_PORT = 10000;

	/**
	 * The service state (0 stopped, 1 starting, 2 started, 3 stopping)
	 */
	private int serviceState;

	/**
	 * The service context
	 */
	private ServiceContext serviceContext;

	/**
	 * The startup mode for the service
	 */
	private int startupMode;

	/**
	 * The logger
	 */
	private ContextLogger log;
	
	/**
	 * The registry instance
	 */
	private Registry rmiRegistry;
	
	/**
	 * The RMI registry port number
	 */
	private int rmiRegistryPort;

	/**
	 * The connection factory port number
	 */
	private int connectionFactoryPort;

	/**
	 * The service description
	 */
	private String description;

	/**
	 * The {@link ConnectionFactory} implementation, that actually 'does' the
	 * job
	 */
	protected ConnectionFactory connectionFactory;

	/*
	 * PUBLIC INTERFACE
	 */

	/**
	 * Constructor
	 */
	public ServerConnectionFactoryImpl() throws RemoteException {
		// RemoteServer's constructor does not export this object. Export happens in onStart so the
		// configured port is used and a stopped service can be exported again.
		super();
		serviceState = 0;

		// Initialise the port numbers
		rmiRegistryPort = DEFAULT_RMI_REGISTRY_PORT;
		connectionFactoryPort = DEFAULT_CONNECTION_FACTORY_PORT;

		// Initialise the service description
		description = "";
	}

	/**
	 * Factory method for server-side {@link ServerConnection} objects
	 */
	public ServerConnection openConnection(String username, String password)
			throws RemoteException {
		try {
			// Needs setServiceContext for the logger and a successful start for connectionFactory.
			// Both fields are null before then.
			log.info("Obtaining the connection... Username ["+
					username+"].");
			Connection connection = connectionFactory
					.openConnection(username, password);
			// Each connection is exported on the factory's own port, so one open port serves the
			// factory and all its connections.
			ServerConnection sc = new ServerConnectionImpl(connection,
					connectionFactoryPort);
			log.info("Connection has been obtained successfully. Username ["+
					username+"].");
			return sc;
		} catch (AuthenticationException ex) {
			log.warn("Failed to authentication connection for '" + username
					+ "'. " + ex.toString());
			// Both failures become RemoteException so the client only sees RMI exceptions. The
			// original is kept as the cause.
			throw new RemoteException("Authentication failure", ex);
		} catch (ConnectionException ex) {
			log.warn("Failed to open connection for '" + username + "'. "
					+ ex.toString());
			throw new RemoteException("Failed to open connection", ex);
		}
	}

	/*
	 * 'Service' role
	 */

	/**
	 * Get the startup mode of the service
	 */
	synchronized public Integer getStartupMode() {
		return new Integer(startupMode);
	}

	/**
	 * Set the startup mode of the service
	 */
	synchronized public void setStartupMode(Integer startupMode) {
		this.startupMode = startupMode.intValue();
	}

	/**
	 * Set the service context
	 */
	synchronized public void setServiceContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
		this.log = new ContextLogger(serviceContext);
	}

	/**
	 * Get the current service state
	 */
	synchronized public int getServiceState() {
		return serviceState;
	}

	/**
	 * Get the textual decription of the current service state
	 */
	public String getServiceStateString() {
		// Reads the state through the synchronized getter, so this method needs no lock of its
		// own.
		int state = getServiceState();
		switch (state) {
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
	 * Start the service
	 */
	synchronized public void start() throws Exception {

		// Only a stopped service starts. A failed start falls back to stopped, so start can be
		// retried.
		if (serviceState == 0) {
			try {
				serviceState = 1;
				onStart();
				serviceState = 2;
			} catch (Exception e) {
				serviceState = 0;
				throw e; // re-throw the exception
			}
		}

	}

	/**
	 * Stop the service
	 */
	synchronized public void stop() {

		// Only a started service stops. Errors in onStop are dropped, and the state always ends at
		// stopped.
		if (serviceState == 2) {
			try {
				serviceState = 3;
				onStop();
			} catch (Exception e) {
			}
			serviceState = 0;
		}
	}

	/*
	 * STARTUP
	 */

	/**
	 * On startup
	 * 
	 * @throws Exception
	 */
	private void onStart() throws Exception {
		try {
			log.info("Obtaining the connection factory...");
			// Order matters: factory, registry, export, then rebind. The name is published only
			// once the object is exported and can serve calls.
			connectionFactory = ConnectionFactory.getConnectionFactory(
					"network365.agora.server.ConnectionFactoryImpl", null);
			log.info("Connection factory has been obtained.");
			
			log.info("Obtaining the registry...");
			// getRegistry only builds a stub and does not contact the registry. A missing registry
			// shows up at rebind.
			rmiRegistry = LocateRegistry.getRegistry(rmiRegistryPort);
			log.info("Registry has been obtained. Port ["+
					rmiRegistryPort+"].");
						
			log.info("Exporting the connection factory...");
			UnicastRemoteObject.exportObject(this, connectionFactoryPort);
			log.info("Connection factory has been exported. Port ["+
				connectionFactoryPort+"].");
			
			log.info("Rebinding the connection factory...");
			// rebind replaces any object already bound under this name instead of failing.
			rmiRegistry.rebind(RMI_NAME, this);
			log.info("Connection factory has been rebound.");
		} catch (Exception e) {
			try {
				// The failure may come before the export, so NoSuchObjectException is expected and
				// ignored. Force also drops calls in progress.
				UnicastRemoteObject.unexportObject(this, true);
			} catch (NoSuchObjectException ne) {
			}
			String message = new StringBuffer(128)
					.append(
							"Example Relay Server failed "
								+ "to start the Application API responder on port [")
					.append(connectionFactoryPort).append(
							"]. RMI registry port [").append(rmiRegistryPort)
					.append("].").toString();
			log.error(message);
			log.alert(TrapOids.APPAPI_RESPONDER_FAILED,
					"Example Relay Server failed "
							+ "to start the Application API responder.");
			throw e;
		}
	}

	/**
	 * Stop
	 */
	private void onStop() {
		try {
			log.info("Unexporting the connection factory...");
			// Any exception here skips the remaining steps and is only logged.
			UnicastRemoteObject.unexportObject(this, true);
			log.info("Connection factory has been unexported.");
			
			log.info("Unbinding the connection factory...");
			rmiRegistry.unbind(RMI_NAME);
			rmiRegistry = null;
			log.info("Connection factory has been unbound.");
		} catch (Exception e) {
			log.error("Problems shutting down the connection factory. Exception ["
					+ e.toString() + "]");
		}
	}

	/*
	 * CONFIGURATION CALLBACKS
	 */

	/**
	 * Get the configurable-at-runtime service description
	 */
	synchronized public String getDescription() {
		return description;
	}

	/**
	 * Set the configurable-at-runtime service description
	 */
	synchronized public void setDescription(String newDescription) {
		// Null is stored as an empty string, so getDescription never returns null.
		description = (null != newDescription) ? newDescription : "";
	}

	/**
	 * Get the RMI registry port number
	 */
	synchronized public Integer getRegistryPort() {
		return new Integer(rmiRegistryPort);
	}

	/**
	 * Set the RMI registry port number
	 */
	synchronized public void setRegistryPort(Integer value) {
		// A null value throws NullPointerException. A new port takes effect only at the next
		// start, because onStart reads it then.
		int port = value.intValue();
		if (port < 1 || port > 65535)
			throw new IllegalArgumentException(
					"The registry port number must be in the "
							+ "range 1..65535");
		rmiRegistryPort = port;
	}

	/**
	 * Get the connection factory port number
	 */
	synchronized public Integer getConnectionPort() {
		return new Integer(connectionFactoryPort);
	}

	/**
	 * Set the connection factory port number
	 */
	synchronized public void setConnectionPort(Integer value) {
		int port = value.intValue();
		if (port < 1 || port > 65535)
			throw new IllegalArgumentException(
					"The connection port number must be in the "
							+ "range 1..65535");
		connectionFactoryPort = port;
	}

} // ServerConnectionFactoryImpl
