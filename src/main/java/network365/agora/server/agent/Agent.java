/*
 * Loads the server configuration, starts an optional localhost control listener (AgentManager),
 * obtains an MBean server, starts the server configuration, and registers and starts a
 * ServiceManager MBean. loadConfig must run first, because isAlreadyRunning and start both throw
 * when ServerConfig.getServerConfig() is null. The fields mbeanServer, serviceManager,
 * serverStarted and agentManager record which startup steps finished, so that stop() undoes only
 * those. stop() ends by clearing the global config, so starting again needs another loadConfig.
 */
package network365.agora.server.agent;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import network365.agora.server.AgentManagerConfig;
import network365.agora.server.EventLog;
import network365.agora.server.ServerConfig;
import network365.agora.snmp.TrapOids;
import network365.management.sdk.mbean_server.MBeanServerFactory;

public final class Agent {
	private MBeanServer mbeanServer;
	private ObjectInstance serviceManager;
	private boolean serverStarted;
	private AgentManager agentManager;
	private String homeDir;
	private String configDir;
	/**
	 * When false, start() never turns saving on, and stop() skips the save and prints a warning
	 * instead.
	 */
	private boolean configSaveEnabled = true;

	public MBeanServer getAgentMBeanServer() {
		return mbeanServer;
	}

	MBeanServer getJmxConnectorMBeanServer() {
		return mbeanServer;
	}

	public void setHomeDir(String s) {
		homeDir = s;
	}

	public void setConfigDir(String s) {
		configDir = s;
	}

	public void setConfigSaveEnabled(boolean b) {
		configSaveEnabled = b;
	}

	public void loadConfig() throws Exception {
		try {
			ServerConfig.loadConfig(homeDir, configDir);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Error: Failed to load a valid server configuration from ").append(configDir).toString());
			throw e;
		}
	}

	public boolean isAlreadyRunning() throws Exception {
		ServerConfig config = ServerConfig.getServerConfig();

		if (config == null) {
			throw new Exception("Server config was not loaded. ");
		}

		AgentManagerConfig agentManagerConfig = config.getAgentManagerConfig();

		if (agentManagerConfig.getActive()) {
			int port = agentManagerConfig.getPort();
			String password = agentManagerConfig.getPassword();

			return AgentManager.testConnect(port, password);
		}

		return false;
	}

	public void start() throws Exception {
		ServerConfig config = ServerConfig.getServerConfig();

		if (config == null) {
			throw new Exception("Server config was not loaded. ");
		}

		AgentManagerConfig agentManagerConfig = config.getAgentManagerConfig();

		// The control listener is started before the MBean server is acquired, so a failure here
		// (such as the port already being bound) aborts start with nothing else to release.
		if (agentManagerConfig.getActive()) {
			agentManager = new AgentManager(this, agentManagerConfig.getPort(), agentManagerConfig.getPassword());

			try {
				agentManager.start();
			} catch (Exception ex) {
				error(new StringBuffer(128).append("Failed to start agent manager. ").append(ex.toString()).toString());

				throw ex;
			}
		}

		try {
			mbeanServer = MBeanServerFactory.getInstance().getMBeanServer();
			config.startServer();
			// Set only after startServer returns, so stop() calls stopServer only for a server
			// that actually started.
			serverStarted = true;
			// The ServiceManager class is loaded once and cached in the static
			// serviceManagerClass. It is registered under the default domain with key
			// name=ServiceManager, for example "DefaultDomain:name=ServiceManager".
			serviceManager = mbeanServer.createMBean((serviceManagerClass == null ? (serviceManagerClass = loadClass("network365.agora.server.agent.ServiceManager")) : serviceManagerClass).getName(), new ObjectName(mbeanServer.getDefaultDomain(), "name", "ServiceManager"));

			mbeanServer.invoke(serviceManager.getObjectName(), "start", null, null);
		} catch (MBeanException e) {
			error(new StringBuffer(128).append("MBean error during MDP agent startup. ").append(e.toString()).toString());
			// stop() releases whatever the fields show was acquired before the cause is rethrown.
			stop();
			// unwrap nested MBeanExceptions to the root cause
			Exception e2;
			// Walks nested MBeanExceptions to the first non-MBean cause. For example,
			// MBeanException(MBeanException(IOException)) rethrows the IOException.
			for (e2 = e.getTargetException(); e2 instanceof MBeanException; e2 = ((MBeanException) e2).getTargetException());
			throw e2;
		} catch (Exception e) {
			error(new StringBuffer(128).append("Unexpected exception starting to start agent manager. ").append(e.toString()).toString());
			stop();
			throw e;
		}

		// Saving is enabled only after every startup step succeeded.
		if (configSaveEnabled) {
			ServerConfig.getServerConfig().setSaveEnabled(true);
		} else {
			System.out.println("Warning: Configuration save manually disabled.");
			System.out.println("         Any configuration changes you make will be lost.");
		}
	}

	public int waitForStopRequest() {
		return ServerConfig.getServerConfig().waitForStopRequest();
	}

	public void requestShutdown() {
		ServerConfig.getServerConfig().requestShutdown();
	}

	public void requestRestart() {
		ServerConfig.getServerConfig().requestRestart();
	}

	/**
	 * Tears down in reverse order: service manager MBean, server, leftover MBeans, MBean server,
	 * control listener. Any exception jumps to the catch, which releases the remaining resources
	 * one at a time and turns saving off on the config before the save step below runs.
	 */
	public void stop() {
		try {
			if (serviceManager != null) {
				mbeanServer.invoke(serviceManager.getObjectName(), "stop", null, null);
				mbeanServer.unregisterMBean(serviceManager.getObjectName());
				serviceManager = null;
			}

			if (serverStarted) {
				ServerConfig config = ServerConfig.getServerConfig();
				config.stopServer();
				serverStarted = false;
			}

			if (mbeanServer != null) {
				Set names = mbeanServer.queryNames(null, null);
				Iterator iter = names.iterator();
				// Ensures the "Objects still registered!" header is logged once, before the first
				// leftover name.
				boolean reportFound = true;

				while (iter.hasNext()) {
					ObjectName on = (ObjectName) iter.next();
					try {
						// Names in the JMImplementation domain belong to the MBean server itself
						// and are left registered.
						if (on.toString().startsWith("JMImplementation")) continue;
					} catch (Exception exIgnored) {}
					if (reportFound) {
						error("Objects still registered!");
						reportFound = false;
					}

					error(new StringBuffer().append("Deregistering ").append(on.toString()).toString());
					mbeanServer.unregisterMBean(on);
				}
			}

			if (mbeanServer != null) {
				mbeanServer = null;
				MBeanServerFactory.releaseMBeanServer();
			}

			if (agentManager != null) {
				agentManager.stop();
				agentManager = null;
			}
		} catch (Exception e) {
			error(new StringBuffer(128).append("Exception during shutdown. ").append(e.toString()).toString());

			if (mbeanServer != null) {
				try {
					MBeanServerFactory.releaseMBeanServer();
				} catch (Exception exRelease) {
					error(new StringBuffer(128).append("Failed to release MBean server. ").append(exRelease.toString()).toString());
				}
			}

			if (agentManager != null) {
				try {
					agentManager.stop();
				} catch (Exception exStop) {
					error(new StringBuffer(128).append("Failed to stop agent manager. ").append(exStop.toString()).toString());
				}
				agentManager = null;
			}

			mbeanServer = null;
			serviceManager = null;
			ServerConfig config = ServerConfig.getServerConfig();

			if (config != null) {
				config.setSaveEnabled(false);
			}
		}

		if (configSaveEnabled) {
			try {
				ServerConfig config = ServerConfig.getServerConfig();

				if (config != null) {
					config.save();
				}
			} catch (IOException e) {
				error(new StringBuffer(128).append("An unexpected error ocurred saving the configuration. ").append("Any changes made will be lost and the server will attempt to ").append("recover its last-known-good settings at startup.").toString());

				alert(TrapOids.CONFIG_SAVE_FAILED, "Example Server failed to save the current configuration.");
			}
		} else {
			System.out.println("Warning: Configuration save manually disabled.");
			System.out.println("         Any configuration changes made will be lost.");
		}

		// Clears the global config, so a later start() throws until loadConfig is called again.
		ServerConfig.setServerConfig(null);
	}

	/**
	 * Always prints to stdout. Writes to the event log only when one exists, since
	 * EventLog.getEventLog() can return null, for example before startup or after shutdown.
	 */
	private void error(Object o) {
		System.out.println(new StringBuffer().append("Error: ").append(o.toString()).toString());

		EventLog eventLog = EventLog.getEventLog();

		if (eventLog != null) {
			eventLog.error(o);
		}
	}

	private void alert(String oid, String msg) {
		System.out.println(new StringBuffer().append("Alert: ").append(msg.toString()).toString());

		EventLog eventLog = EventLog.getEventLog();

		if (eventLog != null) {
			eventLog.alert(oid, msg);
		}
	}

	/**
	 * Turns a checked ClassNotFoundException into a NoClassDefFoundError so the lazy class lookup
	 * in start() can run inside an expression.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static Class serviceManagerClass;
}
