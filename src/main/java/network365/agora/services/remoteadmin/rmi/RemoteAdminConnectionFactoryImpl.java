/*
 * Runs as a server Service that publishes an RMI login endpoint: start() exports this object on
 * the connection port and binds it in the registry under a fixed name, and stop() unexports and
 * unbinds it. A client calling openAdminConnection with the configured username and password gets
 * a new RemoteAdminConnectionImpl built over the server's account manager config.
 * setServiceContext must be called before start() or any login, since it creates the logger both
 * paths write to. The public methods other than the constructor, openAdminConnection and
 * getServiceStateString synchronize on this object.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.AuthenticationException;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;
import network365.agora.server.ServerConfig;
import network365.agora.snmp.TrapOids;
import network365.agora.utils.ContextLogger;

/**
 * Extends RemoteServer rather than UnicastRemoteObject, so it is not exported when constructed;
 * onStart exports it explicitly.
 */
public class RemoteAdminConnectionFactoryImpl
	extends RemoteServer
	implements Service, RemoteAdminConnectionFactory
{
	/**
	 * Name under which the factory is rebound in the registry; clients must look up this exact
	 * string.
	 */
	private static final String RMI_NAME = "Agora20AdminConnectionFactory";

	private static final int DEFAULT_RMI_REGISTRY_PORT = 1099;
	private static final int DEFAULT_CONNECTION_FACTORY_PORT = 10001;
	private static final String DEFAULT_ADMIN_USERNAME = "admin";
	private static final String DEFAULT_ADMIN_PASSWORD = "password";

	// 0 = stopped, 1 = starting, 2 = started, 3 = stopping
	private int serviceState = 0;
	/**
	 * Only stored and returned; start() and stop() do not consult it.
	 */
	private int startupMode;
	private ServiceContext serviceContext;
	private ContextLogger log;
	/**
	 * Set by onStart and cleared by onStop after a successful unbind.
	 */
	private Registry rmiRegistry;

	private int rmiRegistryPort = DEFAULT_RMI_REGISTRY_PORT;
	private int connectionFactoryPort = DEFAULT_CONNECTION_FACTORY_PORT;
	private String adminUsername = DEFAULT_ADMIN_USERNAME;
	private String adminPassword = DEFAULT_ADMIN_PASSWORD;
	private String description = "";

	public RemoteAdminConnectionFactoryImpl()
		throws RemoteException
	{}

	//------------------- RemoteAdminConnectionFactory implementation --------------------------------------
	public RemoteAdminConnection openAdminConnection(String username, String password)
		throws RemoteException
	{
		RemoteAdminConnection adminConnection;
		ServerConfig serverConfig;

		// The stored settings are never null because their setters map null to an empty string, so
		// equals cannot throw; a null username or password argument simply fails the check.
		if (adminUsername.equals(username) && adminPassword.equals(password)) {
			if ((serverConfig = ServerConfig.getServerConfig()) != null) {
				// Each successful login gets its own connection object, exported by its
				// constructor on connectionFactoryPort, the same port as this factory; RMI lets
				// objects in one JVM share a port.
				adminConnection =
					new RemoteAdminConnectionImpl(connectionFactoryPort, serverConfig.getAccountManagerConfig());
				log.info("User successfully connected. Username [" + username + "].");
			} else {
				throw new RemoteException("Can't get the configuration object.");
			}
		} else {
			log.info("Failed to connect. Incorrect username and/or password: Username ["+username+"].");
			// The client gets a RemoteException whose cause is an AuthenticationException, which
			// lets it tell a rejected login from a transport failure.
			throw new RemoteException("Failed to connect", new AuthenticationException());
		}
		return adminConnection;
	}

	public synchronized Integer getStartupMode()
	{
		return new Integer(startupMode);
	}

	public synchronized void setStartupMode(Integer mode)
	{
		// A null mode throws NullPointerException here.
		this.startupMode = mode.intValue();
	}

	public synchronized void setServiceContext(ServiceContext context)
	{
		this.serviceContext = context;
		// The logger is bound to the context given here; onStart, onStop and openAdminConnection
		// all write through it.
		log = new ContextLogger(serviceContext);
	}

	//----------------------------------------- Service implementation -----------------------------------------
	public synchronized int getServiceState()
	{
		return serviceState;
	}

	/**
	 * Reads the state through the synchronized getter; for example 2 maps to "Started" and an
	 * out-of-range 7 to "Unknown state 7".
	 */
	public String getServiceStateString()
	{
		int state = getServiceState();
		switch (state) {
			case 2:
			return "Started";

			case 1:
			return "Starting";

			case 0:
			return "Stopped";

			case 3:
			return "Stopping";

			default:
			return new String("Unknown state " + state);
		}
	}

	public synchronized void start()
		throws Exception
	{
		// Starting happens only from the stopped state; calling start() while starting, started or
		// stopping does nothing and throws nothing.
		if (serviceState == 0) {
			try {
				serviceState = 1;
				onStart();
				serviceState = 2;
			}
			catch (Exception ex) {
				// A failed onStart puts the state back to stopped so a later start() can try
				// again, then rethrows.
				serviceState = 0;
				throw ex;
			}
		}
	}

	public synchronized void stop()
	{
		// Only a started service is stopped; from any other state the call is a no-op.
		if (serviceState == 2) {
			try {
				serviceState = 3;
				onStop();
			}
			catch (Exception ex) {}
			// The state returns to stopped even when onStop had problems, since onStop logs and
			// swallows its own exceptions.
			serviceState = 0;
		}
	}

	private void onStart()
		throws Exception
	{
		try {
			log.info("Obtaining the registry...");
			// getRegistry only builds a local stub without contacting the registry, so a registry
			// missing on this port shows up later, at rebind.
			rmiRegistry = LocateRegistry.getRegistry(rmiRegistryPort);
			log.info("Registry has been obtained. Port ["+rmiRegistryPort+"].");
			log.info("Exporting the connection factory...");
			// Export must come first so that rebind hands the registry this object's stub.
			UnicastRemoteObject.exportObject(this, connectionFactoryPort);
			log.info("Connection factory has been exported. Port ["+connectionFactoryPort+"].");
			log.info("Rebinding the connection factory...");
			// rebind replaces any object already bound under RMI_NAME instead of failing.
			rmiRegistry.rebind(RMI_NAME, this);
			log.info("Connection factory has been rebound.");
		}
		catch (Exception ex) {
			try {
				// The forced unexport undoes a successful export when the later rebind fails;
				// NoSuchObjectException means the failure came before export, so there is nothing
				// to undo.
				UnicastRemoteObject.unexportObject(this, true);
			}
			catch (NoSuchObjectException e) {}

			log.error(new StringBuffer(128)
						  .append("Internal error : remote admin SDK error ")
						  .append("Failed to deploy Admin SDK Responder on port '")
						  .append(connectionFactoryPort)
						  .append("' using RMI Registry on port '")
						  .append(rmiRegistryPort)
						  .append("'. ")
						  .append(ex.toString()).toString());

			log.alert(TrapOids.ADMINAPI_RESPONDER_FAILED, "Example Message Gateway failed to start the Admin API responder.");
			// Rethrown so start() can reset the state and pass the failure to its caller.
			throw ex;
		}
	}

	private void onStop()
	{
		try {
			log.info("Unexporting the connection factory...");
			// Passing true unexports even while calls are in progress; if this or the unbind
			// throws, rmiRegistry keeps its old value and the failure is only logged.
			UnicastRemoteObject.unexportObject(this, true);
			log.info("Connection factory has been unexported.");
			log.info("Unbinding the connection factory...");
			rmiRegistry.unbind(RMI_NAME);
			rmiRegistry = null;
			log.info("Connection factory has been unbound.");
		}
		catch (Exception ex) {
			log.error("Problems shutting down the connection factory. Exception [" + ex.toString() + "]");
		}
	}

	//------------------------------ Administrative interface ---------------------------------------------
	public synchronized String getDescription()
	{
		return description;
	}

	public synchronized void setDescription(String description)
	{
		// Null is stored as an empty string, so getDescription never returns null.
		this.description = (description != null) ? description : "";
	}

	public synchronized Integer getRegistryPort()
	{
		return new Integer(rmiRegistryPort);
	}

	public synchronized void setRegistryPort(Integer rmiRegistryPort)
	{
		int port = rmiRegistryPort.intValue();
		// Ports outside 1..65535, such as 0 or 70000, are rejected and the old value kept; a new
		// value is first used at the next start().
		if (port >= 1 && port <= 65535) {
			this.rmiRegistryPort = port;
		} else {
			throw new IllegalArgumentException("The registry port number must be in the range 1..65535");
		}
	}

	public synchronized Integer getConnectionPort()
	{
		return new Integer(connectionFactoryPort);
	}

	public synchronized void setConnectionPort(Integer connectionFactoryPort)
	{
		int port = connectionFactoryPort.intValue();
		if (port >= 1 && port <= 65535) {
			// This value is also read at each login, so a change applies to new connections at
			// once, while the factory itself stays on the old port until restarted.
			this.connectionFactoryPort = port;
		} else {
			throw new IllegalArgumentException("The connection port number must be in the range 1..65535");
		}
	}

	public synchronized String getAdminUsername()
	{
		return adminUsername;
	}

	public synchronized void setAdminUsername(String adminUsername)
	{
		// Null becomes an empty string, keeping the equals comparison in openAdminConnection free
		// of null.
		this.adminUsername = (adminUsername != null) ? adminUsername : "";
	}

	public synchronized String getAdminPassword()
	{
		return adminPassword;
	}

	public synchronized void setAdminPassword(String adminPassword)
	{
		this.adminPassword = (adminPassword != null) ? adminPassword : "";
	}
}
