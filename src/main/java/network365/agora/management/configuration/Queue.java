/*
 * Model MBean for one queue. It exposes the queue's name, description and routing priority from a
 * QueueConfig and keeps a child MBean for each address acceptor in that queue. When registered
 * under an Account node, it adds itself as a config listener and then registers the existing
 * acceptors; acceptors added or removed later arrive through childCreated and childDeleted.
 * createAcceptor and deleteAcceptor change both the config and the matching child MBean.
 * Deregistration drops the listener first and then clears the children.
 */
package network365.agora.management.configuration;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.server.AddressAcceptorConfig;
import network365.agora.server.ConfigListener;
import network365.agora.server.QueueConfig;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

public final class Queue
    extends XMLModelMBean
    implements ConfigListener
{
    public static final String TREE_NODETYPE    = "Queue";

    public static final String TREE_PARENTTYPE  = "Account";


    private QueueConfig queueCfg;

    /**
     * Keyed by acceptor name; null before registration and after unregisterChildren.
     */
    private AcceptorMBeanCollection acceptorMBeans;

    public
    Queue(QueueConfig config)
        throws Exception
    {
        setXMLModelMBeanInfoForClass(this.getClass());
        setManagedResource(this);

        if (config == null) {
            throw new IllegalArgumentException("Queue configuration cannot be null");
        }
        queueCfg = config;
    }

    public synchronized ObjectName
    preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        // Validate the ObjectName
        AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
        // Throws if the name is not a Queue node under an Account, which stops registration before
        // any listener or child is set up.
        ton.validate(TREE_NODETYPE, TREE_PARENTTYPE);

        // Register children
        try {
            // Any failure removes the listener and whatever children were made, then rethrows so
            // JMX aborts registration of this queue.
            registerChildren(server, ton);
        } catch (Exception e) {
            // Problem registering child, unregister
            unregisterChildren();
            throw e;
        }

        return name;
    }

    public synchronized void
    preDeregister()
    {
        unregisterChildren();
    }

    // Attributes

    public synchronized String getName()
    {
        return queueCfg.getName();
    }

    public synchronized String getDescription()
    {
        return queueCfg.getDescription();
    }

    public synchronized void setDescription(String description)
    {
        queueCfg.setDescription(description);
    }

    public synchronized Integer getRoutingPriority()
    {
        return new Integer(queueCfg.getRoutingPriority());
    }

    public synchronized void setRoutingPriority(Integer priority)
    {
        queueCfg.setRoutingPriority(priority);
    }

    // Managed operations

    public synchronized ObjectName
    createAcceptor(String name, String pluginName)
        throws Exception
    {
        // The config entry is created first; if its MBean cannot be registered, the entry is
        // deleted again so config and MBeans stay matched, and the original exception is passed
        // on.
        AddressAcceptorConfig acceptorCfg = queueCfg.createAddressAcceptor(name, pluginName);
        try {
            ObjectName on = registerAcceptor(name, acceptorCfg);
            return on;
        } catch (Exception e) {
            // Problem registering AddressAcceptor, unregister it
            queueCfg.deleteAddressAcceptor(name);
            throw e;
        }
    }

    public synchronized void
    deleteAcceptor(String name)
        throws Exception
    {
         // The config entry is deleted before the MBean, so if deleteAddressAcceptor throws, the
         // MBean stays registered.
         queueCfg.deleteAddressAcceptor(name);
         unregisterAcceptor(name);
    }

    // Child registration

    private void
    registerChildren(MBeanServer server, AgoraTreeObjectName ton)
        throws Exception
    {
        // The collection is created before the listener is added, so a callback that arrives at
        // once already finds a collection to use.
        acceptorMBeans = new AcceptorMBeanCollection(server, ton);

        // Register ourself as a config listener so we'll be notified of
        // changes to our child AddressAcceptor elements
        queueCfg.registerConfigListener(this);

        // Same restart rule as for plugins: a failing acceptor is logged and skipped, while a
        // ConcurrentModificationException from the iterator restarts the walk from the first name.
        boolean complete = false;
        while (!complete) {
            try {
                Iterator iter = queueCfg.getAddressAcceptorNameIterator();
                while (iter.hasNext()) {
                    String name = (String) iter.next();
                    try {
                        registerAcceptor(name);
                    } catch (Exception e) {
                        // Cannot register this acceptor
                        network365.agora.server.EventLog.getEventLog().warn(
                            "Cannot register MBean for address acceptor " + name + ": " + e);
                    }
                }
                complete = true;
            } catch (ConcurrentModificationException e) {
                // Thrown by iterator, need to start over
            }
        }
    }

    private void
    unregisterChildren()
    {
        // The listener is removed before the collection is cleared and nulled, so a later
        // childCreated or childDeleted cannot reach a null collection.
        queueCfg.unregisterConfigListener(this);

        if (acceptorMBeans != null) {
            acceptorMBeans.clear();
            acceptorMBeans = null;
        }
    }

    // MBean registration

    private ObjectName
    registerAcceptor(String name)
        throws ReflectionException, MBeanRegistrationException,
               MBeanException, NotCompliantMBeanException, MalformedObjectNameException,
               AdminNotFoundException
    {
        AddressAcceptorConfig acceptorCfg = queueCfg.openAddressAcceptor(name);

        return registerAcceptor(name, acceptorCfg);
    }

    private ObjectName
    registerAcceptor(String name, AddressAcceptorConfig acceptorCfg)
        throws ReflectionException, MBeanRegistrationException,
               MBeanException, NotCompliantMBeanException, MalformedObjectNameException
    {
        return acceptorMBeans.create(name, null,
                              new Object[] {acceptorCfg},
                              new String[] {acceptorCfg.getClass().getName()});
    }

    private void
    unregisterAcceptor(String name)
    {
        // Shared by deleteAcceptor and childDeleted; removes the child MBean registered under this
        // key.
        acceptorMBeans.unregister(name);
    }

    // ConfigListener implementation (for AddressAcceptor configuration changes)

    public synchronized void
    childCreated(String childName)
        throws Exception
    {
        // Exceptions go back to the config code that sent the notice; being synchronized, the call
        // waits for any management call on this queue already in progress.
        registerAcceptor(childName);
    }

    public synchronized void
    childDeleted(String childName)
    {
        unregisterAcceptor(childName);
    }

    private static final class AcceptorMBeanCollection
        extends KeyedMBeanCollection
    {
        private AgoraTreeObjectName tonParent;

        AcceptorMBeanCollection(MBeanServer server, AgoraTreeObjectName ton)
        {
            super(server, AddressAcceptor.class.getName());
            tonParent = ton;
        }

        ObjectName makeObjectName(String name, String displayName)
            throws MalformedObjectNameException
        {
            if (displayName == null) {
                displayName = name;
            }
            // Example: acceptor "smtp" with no display name becomes an AddressAcceptor child named
            // and shown as "smtp" beneath this queue's node.
            AgoraTreeObjectName ton
                = tonParent.createChild("AddressAcceptor", name, displayName, null);
            return ton.toObjectName();
        }
    }
}
