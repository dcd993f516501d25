// Stand-in for the queue-server host's JNDI client (a SwiftMQ router, not available here).
// It hands on to an ActiveMQ broker embedded in this JVM, started on the host and port of the
// smqp:// provider URL the first time a context for it is asked for. Lookups: the name
// "QueueConnectionFactory", and "<queue>@<router>" for a queue that exists on the broker.
package com.swiftmq.jndi;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.jndi.ReadOnlyContext;

public class InitialContextFactoryImpl implements InitialContextFactory
{
    private static final Pattern URL = Pattern.compile("smqp://(?:[^@/]*@)?([^:/]*):(\\d+)(?:/.*)?");

    private static final Map brokers = new HashMap();

    public Context getInitialContext(Hashtable env) throws NamingException
    {
        String url = (String) env.get(Context.PROVIDER_URL);
        Matcher m = URL.matcher(url == null ? "" : url);
        if (!m.matches())
            throw new NamingException("Invalid provider URL: " + url);
        String host = m.group(1).length() == 0 ? "localhost" : m.group(1);
        final BrokerService broker = getBroker(host, Integer.parseInt(m.group(2)));
        final ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("tcp://" + host + ":" + m.group(2));
        return new ReadOnlyContext(env) {
            public Object lookup(String name) throws NamingException
            {
                if (name.equals("QueueConnectionFactory"))
                    return cf;
                int at = name.indexOf('@');
                String queue = at < 0 ? name : name.substring(0, at);
                if (queueExists(broker, queue))
                    return new ActiveMQQueue(queue);
                throw new NameNotFoundException("Queue not found: " + name);
            }
        };
    }

    /**
     * The broker listening on host:port, started once per JVM.
     */
    public static synchronized BrokerService getBroker(String host, int port) throws NamingException
    {
        String key = host + ":" + port;
        BrokerService broker = (BrokerService) brokers.get(key);
        if (broker != null && broker.isStarted())
            return broker;
        try {
            broker = new BrokerService();
            broker.setBrokerName("router-" + port);
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.setUseShutdownHook(true);
            broker.addConnector("tcp://" + host + ":" + port);
            broker.start();
            broker.waitUntilStarted();
        } catch (Exception e) {
            NamingException ne = new NamingException("Cannot start queue server on " + key + ": " + e);
            ne.setRootCause(e);
            throw ne;
        }
        brokers.put(key, broker);
        return broker;
    }

    static boolean queueExists(BrokerService broker, String queue)
    {
        try {
            ActiveMQDestination[] d = broker.getBroker().getDestinations();
            for (int i = 0; i < d.length; i++)
                if (d[i].isQueue() && d[i].getPhysicalName().equals(queue))
                    return true;
        } catch (Exception e) {
        }
        return false;
    }
}
