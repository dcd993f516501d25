/*
 * Runs a JMX remote connector over RMI for the MBean server returned by the shared
 * MBeanServerFactory. The connector server is built from the port and registry port held here,
 * with JNDI naming against a local RMI registry and, when authentication is required, a management
 * authenticator. Start, stop and state reporting are inherited. restart rebuilds the connector
 * server so that changed ports or authentication settings take effect.
 */
package network365.agora.management.configuration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import network365.agora.management.ManagementAuthenticator;
import network365.management.sdk.mbean_server.MBeanServerFactory;
import network365.management.sdk.utils.UserInfoException;

public class JMXRMIConnector extends JMXRemoteConnector
{
	//
	// Public constants
	//

	// JMX management port.
	public static final int DEFAULT_CONNECTOR_PORT = 9000;

	//
	// Private constants
	//

	// RMI Registry port to use.
	private static final int DEFAULT_RMI_REGISTRY_PORT = 1099;

	private static final String CONNECTOR_NAME = "JMXRMIConnector";

	//
	// Private attributes
	//

	// JMX management port.
	private int port;

	// RMI Registry port to use.
	private int rmiRegistryPort;

	//
	// Ctor
	//

	// Construct RMI connector.
    public JMXRMIConnector()
	{
        // The defaults are 9000 for the connector and 1099 for the registry, and auditing and
        // authentication both start switched on.
        port = DEFAULT_CONNECTOR_PORT;
		rmiRegistryPort = DEFAULT_RMI_REGISTRY_PORT;
        setAuditEnabled(true);
        setAuthRequired(true);
	}

	//
	// Protected methods
	//

	// JMXRemoteConnector
	protected JMXConnectorServer getRemoteConnectorServer() throws JMException, IOException, UserInfoException
	{
		mbeanServer = MBeanServerFactory.getInstance().getMBeanServer();
		JMXServiceURL address = new JMXServiceURL(
									new StringBuffer().append("service:jmx:rmi://localhost:").
										append(port).
 										append("/jndi/rmiconnector").toString());
		Map environment = new HashMap();
		environment.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
		environment.put("java.naming.provider.url",
							new StringBuffer().append("rmi://localhost:").
							append(rmiRegistryPort).toString());
		// Without this entry the connector server is created with no authenticator.
		if (authenticationOn())
			environment.put("jmx.remote.authenticator", getAuthenticator());
		JMXConnectorServer cntorServer = JMXConnectorServerFactory.newJMXConnectorServer(address, environment, mbeanServer);
		return cntorServer;
	}

	// JMXRemoteConnector
	protected void configureConnector()
    {
	}

	// JMXRemoteConnector
	protected String getConnectorName()
    { return CONNECTOR_NAME; }

	//
	// Public MBean attributes getters/setters
	//

	public synchronized Integer getPort()
	{ return new Integer(port); }

	/**
	 * The port is read only when a connector server is built, so a change matters after restart; a
	 * null value throws NullPointerException.
	 */
	public synchronized void setPort(Integer p)
	{ port = p.intValue(); }

	public synchronized Integer getRMIRegistryPort()
	{ return new Integer(rmiRegistryPort); }

	public synchronized void setRMIRegistryPort(Integer p)
	{
        rmiRegistryPort = p.intValue();
	}

	public synchronized Boolean getAuthenticationRequired()
    { return new Boolean(authRequired()); }

	public synchronized void setAuthenticationRequired(Boolean b)
	{ setAuthRequired(b.booleanValue()); }

	//
	// Public MBean operations
	//

	public synchronized void restart() throws Exception
	{
		// Stops the running server, installs a newly built one that uses the current settings,
		// then starts it.
		stop();
		setCommunicatorServer(getRemoteConnectorServer());
		start();
	}

	// JMXRemoteConnector
	public synchronized void start() throws Exception
	{ super.start(); }

	// JMXRemoteConnector
	public synchronized void stop()
	{ super.stop(); }

	// JMXRemoteConnector
	public synchronized String getServiceStateString()
    { return super.getServiceStateString(); }

	//
	// Private methods
	//

	private boolean authenticationOn()
	{ return authRequired();	}

	/**
	 * A new authenticator is made each time a connector server is built.
	 */
	private static JMXAuthenticator getAuthenticator()
	{ return new ManagementAuthenticator(); }
}
