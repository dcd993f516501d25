package network365.agora.server;

import com.swiftmq.admin.cli.CLI;
import com.swiftmq.admin.cli.CLIException;

import java.util.Hashtable;

import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.InitialContext;

import network365.agora.api.TransactionAbortedException;
import network365.agora.utils.ParameterCheck;

/**
*  Run-time model of a connection to a SwiftMQ 5.0.x MessageQ server 
*  and functionality to support server maintenance.
*/
public class SwiftMq50Server extends MqServer {
	/** the default JNDI connection environment */
	private Hashtable initialContextEnv = new java.util.Hashtable();

	/** the JNDI context used for lookups */
	private javax.naming.InitialContext jndiContext;

	/** the JNDI lookup key for the queue connection factory to use */
	private String jmsConnectionFactoryJndiName;

	/** the name of the router to attach to */
	private String jmsRouterName;

	/** Indicator of whether connection has been validated */
	private boolean connectionValid;

	/** admin CLI attached to the router */
	private CLI cli;



	//  Overrides

	/**
	*  Connect to the server unless already connected.
	*
	*  @return       true if the connection is active, false if not.
	*/
	protected synchronized boolean connect() {
		// already connected?
		if (connectionValid == true)
			return true;

		// Each step below runs only if its resource is still null, so a retry after a partial
		// failure resumes where it stopped. Any failure before the CLI step calls disconnect(), so
		// the next attempt starts again from a fresh JNDI context.
		log.info("Connecting to 5.0 JMS server...");
		// get initial context
		if (jndiContext == null) {
			try {
				StringBuffer sb = new StringBuffer();
				sb.append("smqp://");
				sb.append(jmsServerHostName);

				sb.append(":");
				sb.append(Integer.toString(jmsServerPortNumber));

				sb.append("/timeout=2000");

				log.info(new StringBuffer().append("Provider URL: ").append(sb.toString()).toString());
                                // The shared environment keeps this URL, so later contexts reuse
                                // it until a new one is built here.
                                initialContextEnv.put(Context.PROVIDER_URL, sb.toString());
                                jndiContext = new InitialContext(initialContextEnv);
			} catch (Exception ex) {
				log.error(new StringBuffer(128).append("MQ Server : error ").append("Failed to connect to SwiftMQ 5.0 server. ").append("Error getting initial context. ").append(ex.toString()).toString());
				sendJmsConnectFailedAlert();
				disconnect();
				return false;
			}
		}
		// fetch connection factory 
		if (jmsConnectionFactory == null) {
			try {
				jmsConnectionFactory = (javax.jms.QueueConnectionFactory) jndiContext.lookup(jmsConnectionFactoryJndiName);
			} catch (Exception ex) {
				log.error(new StringBuffer(128).append("MQ Server : error ").append("Failed to connect to SwiftMQ 5.0 server. ").append("JNDI lookup failed. ").append(ex.toString()).toString());
				sendJmsConnectFailedAlert();
				disconnect();
				return false;
			}
		}
		// open JMS connection
		if (jmsConnection == null) {
			try {
				// Failures on this connection are reported to this object as the JMS exception
				// listener. start() is needed before any consumer on the connection receives
				// messages.
				jmsConnection = jmsConnectionFactory.createQueueConnection(jmsAuthId, jmsAuthPassword);
				jmsConnection.setExceptionListener(this);
				jmsConnection.start();
			} catch (Exception ex) {
				log.error(new StringBuffer(128).append("MQ Server : error ").append("Error opening or starting SwiftMQ 5.0 connection. ").append(ex.toString()).toString());
				sendJmsConnectFailedAlert();
				disconnect();
				return false;
			}
		}

		// get CLI
		if (cli == null) {
			try {
				cli = new CLI(jmsConnection);
				// Waits up to 2000 ms for the named router before any admin commands are sent.
				cli.waitForRouter(jmsRouterName, 2000L);
				// "sr" selects the router for all later CLI commands. Only when it succeeds is the
				// connection marked valid and registered with the parent.
				if (adminExec(new StringBuffer().append("sr ").append(jmsRouterName).toString())) {
					log.info("Connected to JMS server");
					connectionValid = true;
					parent.addServer(this);
					return true;
				}
			} catch (Exception ex) {
				log.error(new StringBuffer(128).append("MQ Server : error ").append("Failed to open SwiftMQ 5.0 admin CLI. ").append(ex.toString()).toString());
				sendJmsConnectFailedAlert();
			}
			// The CLI is closed and cleared on failure, so the next connect() builds it again. The
			// JMS connection stays open unless the close itself throws.
			if (cli != null) {
				try {
					cli.close();
				} catch (Throwable t) {
					log.warn(new StringBuffer().append("Failed to close admin CLI. ").append(t.toString()).toString());
					disconnect();
				}
				cli = null;
			}
			// failed
			return false;
		}
		// The CLI already existed, for example after invalidateConnection(): build it all again.
		disconnect();
		return connect();
	}

	/**
	*  Clean up any resources held by the server connection; 
	*  do not throw any exceptions.
	*/
	protected synchronized void disconnect() {
		// Never throws, so every failure path in connect() can call it. The connection is stopped
		// before it is closed, and each close error is ignored so later resources are still
		// released.
		log.info("Disconnecting from JMS server...");
		if (cli != null)
			cli = null;

		if (jmsConnection != null) {
			try {
				jmsConnection.stop();
			} catch (Exception ex) {}
			try {
				jmsConnection.close();
			} catch (Exception ex) {
			}
			jmsConnection = null;
		}
		if (jmsConnectionFactory != null) {
			jmsConnectionFactory = null;
		}
		if (jndiContext != null) {
			try {
				jndiContext.close();
			} catch (Exception ex) {
			}
			jndiContext = null;
		}
		connectionValid = false;
		parent.removeServer(this);
		log.info("Disconnected from JMS server.");
	}

	/**
	*  Return true if the connection is currently valid.
	*
	*  @return       true if the connection is valid.
	*
	*/
	protected boolean connectionValid() {
		return connectionValid;
	}

	/**
	*  Invalidate the connection. This method is called
	*  if the connection fails. When this method returns
	*  connectionValid() should return false until a new,
	*  valid connection is obtained.
	*
	*/
	protected void invalidateConnection() {
		// Only the flag is cleared; the context, connection and CLI stay held until disconnect().
		connectionValid = false;
	}



	//  Constructor

	/**
	*  Create a SwiftMQ 5.0.x server interface manager.
	*/
	public SwiftMq50Server() {
		// SwiftMQ's JNDI factory; the provider URL is added later in connect().
		initialContextEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.swiftmq.jndi.InitialContextFactoryImpl");
		jmsConnectionFactoryJndiName = "QueueConnectionFactory";
		// Empty until set; queue lookups append this after "@".
		jmsRouterName = "";
		connectionValid = false;
	}



	//  Public Methods

	/** @return the name of the JMS router we are connected to. */
	public synchronized String getJmsRouterName() {
		return jmsRouterName;
	}

	/** @param s set the name of the JMS router we are connected to. */
	public synchronized void setJmsRouterName(String s) {
		// Null becomes empty so queue names never contain the text "null".
		if (s == null)
			s = "";
		jmsRouterName = s;
	}

	/**
	*  Create or update a queue definition on the queue manager.
	*
	*  @param queueInfo  the queue to create or update.
	*
	*  @return           true if the queue is successfully identified and updated.
	*
	*/
	public synchronized boolean addOrUpdateQueue(MqQueueInfo queueInfo) {
		if (connectionValid()) {
			String qname = queueInfo.getLogicalName();

			// create queue ("new" may fail when the entry already exists; it is then updated)
			boolean ok = adminExec("cc /sys$queuemanager/queues");
			adminExec("new " + qname);
			ok &= adminExec("cc " + qname);
			ok &= adminExec("set cache-size 1000");
			ok &= adminExec("set flowcontrol-start-queuesize -1");
			ok &= adminExec("set max-messages -1");
			ok &= adminExec("set persistence-mode as_message");

			// grant access
			ok &= adminExec("cc /sys$authentication/groups/agora-servers/queue-grants");
			adminExec("new " + qname);
			ok &= adminExec("cc " + qname);
			ok &= adminExec("set browse-grant true");
			ok &= adminExec("set receive-grant true");
			ok &= adminExec("set send-grant true");
			ok &= adminExec("save");

			return ok;
		}
		return false;
	}

	/**
	*  Fetch the JMS queue specified in the given MqQueueInfo object.
	*  If the lookup fails, the queue definition is created or updated
	*  on the server and the lookup is retried once.
	*
	*  @param queue      the queue to fetch
	*
	*  @return           a JMS Queue object
	*
	*/
	public synchronized Queue openJmsQueue(MqQueueInfo queue) throws TransactionAbortedException {
		javax.jms.Queue jmsQueue;
		String fullQueueName;
		ParameterCheck.isNotNull(queue, "queue");
		// e.g. logical name "orders" on router "r1" gives "orders@r1".
		fullQueueName = new StringBuffer().append(queue.getLogicalName()).append("@").append(jmsRouterName).toString();
		if (connectionValid()) {
			try {
				jmsQueue = (javax.jms.Queue) jndiContext.lookup(fullQueueName);
				log.info(new StringBuffer().append("Opened queue '").append(fullQueueName).append("'").toString());
				return jmsQueue;
			} catch (javax.naming.NamingException ex) {
				log.warn(new StringBuffer().append("Attempting queue server update following failure to open queue '").append(fullQueueName).append("'. Error: ").append(ex.getMessage()).toString());

				try {
					addOrUpdateQueue(queue);

					jmsQueue = (javax.jms.Queue) jndiContext.lookup(fullQueueName);
					log.info(new StringBuffer().append("Opened queue '").append(fullQueueName).append("'").toString());
					return jmsQueue;
				} catch (Exception ex2) {
					log.warn(new StringBuffer().append("Failed to open queue '").append(fullQueueName).append("'. Error: ").append(ex2.getMessage()).toString());
				}
			} catch (Exception ex) {
				log.warn(new StringBuffer().append("Failed to open queue '").append(fullQueueName).append("'. Error: ").append(ex.getMessage()).toString());
			}
		}

		// Also reached when the connection is not valid.
		throw new TransactionAbortedException("Failed to open queue");
	}



	//  Private Methods

	private synchronized boolean adminExec(String cmd) {
		// Returns false when there is no CLI. Only CLIException is caught; any other exception
		// reaches the caller.
		try {
			if (cli == null)
				return false;
			log.trace(new StringBuffer().append("CLI command: ").append(cmd).toString());
			cli.executeCommand(cmd);
			return true;
		} catch (CLIException ex) {
			log.warn(new StringBuffer().append("Command failed. Error: ").append(ex.getMessage()).toString());
			return false;
		}
	}

	/** Returns a CSV listing of each queue with its message count. */
	public synchronized String getCSVStringForQueuesAndSize() {

		StringBuffer CSVString = new StringBuffer();
		CSVString.append("Queue Name , Message Count \n");
		String[] allQueueNames = null;
		if (cli != null) {
			try {
				// Absolute "cc" paths are used here because the CLI context is shared with
				// addOrUpdateQueue.
				cli.executeCommand("cc /sys$queuemanager/queues");
				allQueueNames = cli.getContextEntities();
				for (int j = 0; j < allQueueNames.length; j++) {
					cli.executeCommand("cc /sys$queuemanager/usage/" + allQueueNames[j]);
					// One row per queue, e.g. "orders , 12 \n". Any error discards the partial
					// listing and returns "Not Available".
					CSVString.append(allQueueNames[j] + " , " + cli.getContextProperty("messagecount") + " \n");
				}
			} catch (Exception ex) {
				return "Not Available";
			}
			return (CSVString.toString());
		}
		return "Not Available";
	}

	/** Returns the total number of messages across all queues. */
	public synchronized String getTotalMessageCount() {

		String totalMessageCount = "";
		String[] allQueueNames = null;
		if (cli != null) {
			int count = 0;
			try {
				cli.executeCommand("cc /sys$queuemanager/queues");
				allQueueNames = cli.getContextEntities();
				for (int j = 0; j < allQueueNames.length; j++) {
					cli.executeCommand("cc /sys$queuemanager/usage/" + allQueueNames[j]);
					// A count that cannot be parsed fails the whole total and returns "Not
					// Available".
					count = count + Integer.parseInt(cli.getContextProperty("messagecount"));
				}
			} catch (Exception ex) {
				return "Not Available";
			}
			totalMessageCount = String.valueOf(count);
			return (totalMessageCount);
		}
		return "Not Available";
	}

}
