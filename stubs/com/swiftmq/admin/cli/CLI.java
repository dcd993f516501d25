// Stand-in for the queue-server host's admin CLI (a SwiftMQ router, not available here).
// It runs the commands the queue-server classes send against the ActiveMQ broker embedded by
// com.swiftmq.jndi.InitialContextFactoryImpl: "sr", "cc", "new" (a queue under
// /sys$queuemanager/queues), "set" and "save"; the entities of /sys$queuemanager/queues are the
// broker's queues, and /sys$queuemanager/usage/<queue> has the property "messagecount".
package com.swiftmq.admin.cli;

import java.util.ArrayList;
import java.util.List;

import javax.jms.QueueConnection;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;

public class CLI
{
    private static final String QUEUES = "/sys$queuemanager/queues";
    private static final String USAGE = "/sys$queuemanager/usage/";

    private ActiveMQConnection connection;
    private BrokerService broker;
    private String context = "/";

    public CLI(QueueConnection queueConnection)
    {
        connection = (ActiveMQConnection) queueConnection;
    }

    public void waitForRouter(String routerName, long timeout) throws CLIException
    {
        long end = System.currentTimeMillis() + timeout;
        while (connection.getBrokerInfo() == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (connection.getBrokerInfo() == null
            || (broker = BrokerRegistry.getInstance().lookup(connection.getBrokerInfo().getBrokerName())) == null)
            throw new CLIException("Router " + routerName + " is not available");
    }

    public void executeCommand(String command) throws CLIException
    {
        if (broker == null)
            throw new CLIException("No router");
        String[] words = command.trim().split("\\s+");
        String arg = words.length > 1 ? words[1] : "";
        if (words[0].equals("sr") && words.length == 2) {
            context = "/";
        } else if (words[0].equals("cc") && words.length == 2) {
            context = arg.startsWith("/") ? arg : (context.endsWith("/") ? context : context + "/") + arg;
        } else if (words[0].equals("new") && words.length == 2) {
            if (context.equals(QUEUES)) {
                if (queueNames().contains(arg))
                    throw new CLIException("Entity '" + arg + "' is already defined");
                try {
                    broker.getBroker().addDestination(broker.getAdminConnectionContext(), new ActiveMQQueue(arg), true);
                } catch (Exception e) {
                    throw new CLIException(e.toString());
                }
            }
        } else if (words[0].equals("set") && words.length == 3 || words[0].equals("save")) {
            // settings and grants: the broker needs none
        } else {
            throw new CLIException("Unknown command: " + command);
        }
    }

    public String[] getContextEntities()
    {
        if (!context.equals(QUEUES))
            return new String[0];
        List names = queueNames();
        return (String[]) names.toArray(new String[names.size()]);
    }

    public String getContextProperty(String name)
    {
        if (!context.startsWith(USAGE) || !name.equals("messagecount"))
            return null;
        try {
            Destination d = broker.getDestination(new ActiveMQQueue(context.substring(USAGE.length())));
            return String.valueOf(d == null ? 0 : d.getDestinationStatistics().getMessages().getCount());
        } catch (Exception e) {
            return null;
        }
    }

    public void close()
    {
        broker = null;
    }

    private List queueNames()
    {
        List names = new ArrayList();
        try {
            ActiveMQDestination[] d = broker.getBroker().getDestinations();
            for (int i = 0; i < d.length; i++)
                if (d[i].isQueue())
                    names.add(d[i].getPhysicalName());
        } catch (Exception e) {
        }
        return names;
    }
}
