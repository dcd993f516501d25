package network365.agora.server;

import com.swiftmq.admin.cli.CLI;
import com.swiftmq.admin.cli.CLIException;

import java.util.Hashtable;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import network365.agora.api.TransactionAbortedException;
import network365.agora.utils.ParameterCheck;

/**
 * This is the implementation for the SwiftMQ 2.1 Queue server.
 * it implements abstract methods of the MqServer using methods
 * from the SwiftMQ admin CLI to manage queues.
 */

public class SwiftMq21Server extends MqServer
//-----------------------------------------------------------------------------
{


    //-----------------------------------------------------------------------------
    // JNDI properties and object references .

    private Hashtable initialContextEnv = new Hashtable();
    private InitialContext jndiContext;
    private String jmsConnectionFactoryJndiName;


    //-----------------------------------------------------------------------------
    // Other members.

    private boolean connectionValid;
    private CLI cli;

    /**
     * Each step runs only if its object is still missing. Failures before the CLI step call
     * disconnect(), which clears everything. A CLI failure keeps the JNDI context and JMS
     * connection, so the next call retries only the CLI.
     */
    protected synchronized boolean connect()
    //-----------------------------------------------------------------------------
    {
        // Nothing to do if connection is already valid.

        if (connectionValid)
        {
            return true;
        }
        log.info("Connecting to JMS server...");

        // Connect to JNDI if not already done so.

        if (jndiContext == null)
        {
            try
            {
                initialContextEnv.put("java.naming.provider.url", new StringBuffer()
                                      .append("smqp://")
                                      .append(jmsAuthId)
                                      .append(":")
                                      .append(jmsAuthPassword)
                                      .append("@")
                                      .append(jmsServerHostName)
                                      .append(":")
                                      .append(Integer.toString(jmsServerPortNumber))
                                      .append("/timeout=2000")
                                      .toString()
                                     );

                jndiContext = new InitialContext(initialContextEnv);
            }
            catch (Exception ex)
            {
                // No exception is thrown, but an error message is logged,
                // an alert is sent and the connection is torn down.

                log.error(new StringBuffer(128)
                          .append("MQ Server : error ")
                          .append("Failed to connect to SwiftMQ 2.1 server. ")
                          .append("Error getting initial context. ")
                          .append(ex.toString())
                          .toString());
                sendJmsConnectFailedAlert();
                // disconnect() also removes this server from parent, so the next connect() starts
                // from scratch.
                this.disconnect();
                return false;
            }
        }

        // Look up queue connection factory via JNDI if not already done so.

        if (jmsConnectionFactory == null)
        {
            try
            {
                jmsConnectionFactory = (QueueConnectionFactory) jndiContext.lookup(
                                           jmsConnectionFactoryJndiName);
            }
            catch (Exception ex)
            {
                log.error(new StringBuffer(128)
                          .append("MQ Server : error ")
                          .append("Failed to connect to SwiftMQ 2.1 server. ")
                          .append("JNDI lookup failed. ")
                          .append(ex.toString())
                          .toString());
                sendJmsConnectFailedAlert();
                this.disconnect();
                return false;
            }
        }

        // Open and start the queue connection if not already done so.

        if (jmsConnection == null)
        {
            try
            {
                jmsConnection = jmsConnectionFactory.createQueueConnection(
                                    jmsAuthId,
                                    jmsAuthPassword);
                // Be sure to set an exception listener that will be notified if the
                // connection fails while we're not looking...

                jmsConnection.setExceptionListener(this);
                // A JMS connection delivers no messages to consumers until it is started.
                jmsConnection.start();
            }
            catch (Exception ex)
            {
                log.error(new StringBuffer(128)
                          .append("MQ Server : error ")
                          .append("Error opening or starting SwiftMQ 2.1 connection. ")
                          .append(ex.toString())
                          .toString());
                sendJmsConnectFailedAlert();
                this.disconnect();
                return false;
            }
        }

        // Get administration tool for remote router.

        if (cli == null)
        {
            try
            {
                cli = new CLI(jmsConnection);
                // Wait until the router is operational
                cli.waitForRouter(jmsRouterName, 2000);

                // The connection becomes valid, and the server is registered with parent, only if
                // this admin command succeeds. The router name is appended as it is.
                if (adminExec("sr " + jmsRouterName))
                {
                    this.log.info("Connected to JMS server");
                    this.connectionValid = true;

                    parent.addServer(this);
                    return true;
                }
            }
            catch (Exception ex)
            {
                log.error(new StringBuffer(128)
                          .append("MQ Server : error ")
                          .append("Failed to open SwiftMQ 2.1 admin CLI. ")
                          .append(ex.toString())
                          .toString());
                // The JMS connection and JNDI context are left open after a CLI failure.
                sendJmsConnectFailedAlert();
            }

            // The admin CLI could not be set up; close it.

            if (cli != null)
            {
                try
                {
                    cli.close();
                }
                catch (Throwable t)
                {
                    log.warn("Failed to close admin CLI. " + t.toString());
                    // disconnect() runs only when closing the CLI throws.
                    this.disconnect();
                }
                cli = null;
            }
            return false;
        } // End of CLI block.

        // Reached only when the CLI already existed, for example after invalidateConnection(): the
        // connection was reported broken, so everything is torn down and built again.
        this.disconnect();
        return connect();
    } // End of connect()


    //-----------------------------------------------------------------------------

    protected synchronized void disconnect()
    //-----------------------------------------------------------------------------
    {

        log.info("Disconnecting from JMS server...");

        // Drop the admin CLI.

        if (cli != null)
        {
            // The CLI is dropped without being closed.
            cli = null;
        }

        // Close down message queue broker connection.

        if (jmsConnection != null)
        {
            try
            {
                // Stop and close errors are ignored so that the rest of the teardown still runs.
                jmsConnection.stop();
            }
            catch (Exception ex)
            {}

            try
            {
                jmsConnection.close();
            }
            catch (Exception ex)
            {}

            jmsConnection = null;
        }

        if (jmsConnectionFactory != null)
        {
            jmsConnectionFactory = null;
        }

        if (jndiContext != null)
        {
            try
            {
                jndiContext.close();
            }
            catch (Exception ex)
            {}

            jndiContext = null;
        }

        this.connectionValid = false;
        // Removal from parent happens on every call, including when this server was never added.
        this.parent.removeServer(this);

        log.info("Disconnected from JMS server.");

    } // End of disconnect()
    //-----------------------------------------------------------------------------

    //-----------------------------------------------------------------------------

    protected boolean connectionValid()
    //-----------------------------------------------------------------------------
    {
        return connectionValid;
    }
    //-----------------------------------------------------------------------------

    protected void invalidateConnection()
    //-----------------------------------------------------------------------------
    {
        // Only the flag is cleared. The JMS objects and the CLI stay, and connect() reuses them.
        connectionValid = false;
    }


    //-----------------------------------------------------------------------------

    public SwiftMq21Server()
    //-----------------------------------------------------------------------------
    {

        initialContextEnv.put(
            "java.naming.factory.initial",
            "com.swiftmq.jndi.InitialContextFactoryImpl");
        jmsConnectionFactoryJndiName = "QueueConnectionFactory";
        jmsRouterName = "";
        connectionValid = false;

    } // End of SwiftMq21Server constructor.


//========Specific properties===================================================

    //-----------------------------------------------------------------------------
    //    the SwiftMQ 2.1 specific property.
    private String jmsRouterName;
    public synchronized String getJmsRouterName()
    //-----------------------------------------------------------------------------
    {
        return jmsRouterName;
    }
    public synchronized void setJmsRouterName(String routerName)
    //-----------------------------------------------------------------------------
    {
        if (routerName == null)
        {
            // A null name becomes empty, so full queue names then end in a bare "@".
            routerName = "";
        }
        jmsRouterName = routerName;
    }


    //-----------------------------------------------------------------------------

    public synchronized boolean addOrUpdateQueue(MqQueueInfo queueInfo)
    //-----------------------------------------------------------------------------
    {
        // The method returns true whenever the connection is valid, whatever the outcome of the
        // individual commands.
        if (connectionValid())
        {
            // Create and configure the queue, then grant the agora-servers
            // group access to it.
            String qname = queueInfo.getLogicalName();
            // Each "cc" changes the CLI context, and each following "new" or "set" applies to the
            // context entered just before, so the order matters. For an existing queue, "new"
            // fails and only logs a warning, while the following commands still update its
            // settings.
            boolean ok = adminExec ("cc /sys$queuemanager/queues");
            adminExec ("new " + qname);
            ok &= adminExec ("cc " + qname);
            ok &= adminExec ("set cache.size 1000");
            ok &= adminExec ("set flowcontrol.start.queuesize -1");
            ok &= adminExec ("set messages.maximum -1");
            ok &= adminExec ("set persistence as_message");
            // The same queue name is then added under the agora-servers group's queue grants.
            ok &= adminExec ("cc /sys$authentication/groups/agora-servers/queuegrants");
            adminExec ("new " + qname);
            ok &= adminExec ("cc " + qname);
            ok &= adminExec ("set browse true");
            ok &= adminExec ("set receive true");
            ok &= adminExec ("set send true");
            // Runs last, after both the queue and its grants are configured.
            ok &= adminExec ("save");
            return ok;
        }
        else
        {
            return false;
        }

    }


//============JMS QUEUE ACCESS METHODS ========================================

    //-----------------------------------------------------------------------------
    //    Open the queue denoted in the queue info, creating it on the server if needed
    public synchronized Queue openJmsQueue(MqQueueInfo queue)
    throws TransactionAbortedException
    //-----------------------------------------------------------------------------
    {
        ParameterCheck.isNotNull(queue, "queue");

        // for swiftmq, open the queue, by using the full queue name
        String fullQueueName = queue.getLogicalName() + "@" + jmsRouterName;
        // Lookups use the full name built above; for example, logical name orders on router r1
        // gives orders@r1. No lookup is attempted while the connection is invalid.
        if (connectionValid())
        {
            try
            {
                try
                {
                    Queue refQueue = (Queue)jndiContext.lookup(fullQueueName);
                    log.info("Opened queue '" + fullQueueName + "'");
                    return refQueue;
                }
                catch (NamingException ex)
                {
                    // Name lookup failure is likely because the queue doesn't yet exist, so
                    // we want to create it.

                    log.warn("Attempting queue server update following failure to open queue '"
                             + fullQueueName + "'. Error: " + ex.getMessage());

                    // Call an update to the queue server, and then retry the open.

                    addOrUpdateQueue(queue);

                    // The lookup is retried once after the update. A second failure ends in the
                    // outer catch.
                    Queue refQueue = (Queue)jndiContext.lookup(fullQueueName);
                    log.info("Opened queue '" + fullQueueName + "'");
                    return refQueue;
                }
            }
            catch (Exception ex)
            {
                log.warn("Failed to open queue '" + fullQueueName + "'. Error: " + ex.getMessage());
            }
        }
        // Reached when the connection is invalid or both lookups failed.
        throw new TransactionAbortedException("Failed to open queue");
    }  // End of openJmsQueue()


//==========Private Methods for Adminstration Tool Interaction ==================================

    private synchronized boolean adminExec(String cmd)
    //-----------------------------------------------------------------------------
    {
        try
        {
            if (cli == null)
            {
                // Without a CLI every command reports failure.
                return false;
            }
            log.trace("CLI command: " + cmd);
            cli.executeCommand(cmd);
        }
        catch (CLIException ex)
        {
            // Only CLIException is caught; other exceptions reach the caller.
            log.warn("Command failed. Error: " + ex.getMessage());
            return false;
        }

        return true;

    } // End of adminExec()

    public synchronized String getCSVStringForQueuesAndSize()
    //-----------------------------------------------------------------------------
    {
        // A header line followed by one line per queue with its message count.
        StringBuffer CSVString = new StringBuffer();
        // Rows have the form "name , count \n", for example "q1 , 5 \n". Without a CLI, or on any
        // failure, the whole result is "Not Available", header included.
        CSVString.append ("Queue Name , Message Count \n");
        if (cli != null)
            try
            {
                // This leaves the CLI context on the last usage entry. addOrUpdateQueue() starts
                // with an absolute "cc", so it does not depend on that context.
                cli.executeCommand("cc /sys$queuemanager/queues");
                String allQueueNames[] = cli.getContextEntities();
                for (int j = 0; j < allQueueNames.length; j++)
                {
                    cli.executeCommand("cc /sys$queuemanager/usage/" + allQueueNames[j]);
                    CSVString.append (allQueueNames[j] + " , " + cli.getContextProperty("messagecount")+ " \n");
                }
            }
        catch (Exception ex)
        {
            return "Not Available";
        }
        else
        return "Not Available";
        return CSVString.toString();
    }

    public synchronized String getTotalMessageCount()
    //-----------------------------------------------------------------------------
    {
        String totalMessageCount = "";
        // Without a CLI the result is "Not Available".
        if (cli != null)
        {
            int count = 0;
            try
            {
                cli.executeCommand("cc /sys$queuemanager/queues");
                String allQueueNames[] = cli.getContextEntities();
                for (int j = 0; j < allQueueNames.length; j++)
                {
                    cli.executeCommand("cc /sys$queuemanager/usage/" + allQueueNames[j]);
                    // Counts are summed; for example, queues with 3 and 4 messages give "7". A
                    // count that does not parse makes the result "Not Available".
                    count += Integer.parseInt(cli.getContextProperty("messagecount"));
                }
            }
            catch (Exception ex)
            {
                return "Not Available";
            }

            totalMessageCount = String.valueOf (count);
            return totalMessageCount;
        }
        else
        return "Not Available";
    }
} // End of SwiftMq21Server class.
