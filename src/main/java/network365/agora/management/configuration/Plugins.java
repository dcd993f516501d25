/*
 * Model MBean for a group of plugins. When registered it validates its own tree position, then
 * creates one child MBean per plugin name known to its PluginsConfig, naming each as a child node
 * beneath itself. Children are made through a keyed collection that builds their names; when this
 * MBean is deregistered, or its child registration fails, that collection is cleared and dropped.
 * The child MBean class and node type are passed in, so the same code serves different plugin
 * groups.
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
import network365.agora.server.PluginConfig;
import network365.agora.server.PluginsConfig;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

class Plugins
    extends XMLModelMBean
{
    /**
     * Builds each child's ObjectName beneath this MBean's tree node, using the node type given at
     * construction.
     */
    private static final class PluginMBeanCollection
        extends KeyedMBeanCollection
    {
        private AgoraTreeObjectName tonParent;
        private String nodeType;

        PluginMBeanCollection(MBeanServer server,
                              AgoraTreeObjectName ton, String className, String type)
        {
            super(server, className);
            tonParent = ton;
            nodeType = type;
        }

        ObjectName makeObjectName(String name, String displayName)
            throws MalformedObjectNameException
        {
            // With no display name the key is shown, e.g. plugin "auth" appears as "auth".
            if (displayName == null) {
                displayName = name;
            }
            AgoraTreeObjectName ton = tonParent.createChild(nodeType, name, displayName, null);
            return ton.toObjectName();
        }
    }


    private PluginsConfig pluginsCfg;

    private String childClassName;
    private String childNodeType;

    private String treeNodeType;
    private String treeParentType;

    /**
     * Null until preRegister runs and again after unregisterChildren; only registerChildren sets
     * it.
     */
    private PluginMBeanCollection pluginMBeans;

    protected
    Plugins(PluginsConfig config,
                    String nodeType, String parentType, String childClass, String childNode)
        throws Exception
    {
        setXMLModelMBeanInfoForClass(this.getClass());
        setManagedResource(this);

        if (config == null) {
            throw new IllegalArgumentException("Account configuration cannot be null");
        }
        pluginsCfg = config;

        treeNodeType = nodeType;
        treeParentType = parentType;
        childClassName = childClass;
        childNodeType = childNode;
    }

    public synchronized ObjectName
    preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        // Validate the ObjectName
        AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
        ton.validate(treeNodeType, treeParentType);

        // Register children
        try {
            // If any exception leaves registerChildren, the children already registered are
            // removed and the exception is rethrown, which makes JMX abort registration of this
            // MBean.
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

    // Child registration

    private void
    registerChildren(MBeanServer server, AgoraTreeObjectName ton)
        throws Exception
    {
        pluginMBeans = new PluginMBeanCollection(server, ton, childClassName, childNodeType);

        // Per-plugin failures are logged and skipped, so one bad plugin does not block the rest.
        // Only a ConcurrentModificationException from the iterator, raised when the plugin set
        // changes during the walk, restarts the pass from the first name, and each name seen again
        // goes through registerPlugin again.
        boolean complete = false;
        while (!complete) {
            try {
                Iterator iter = pluginsCfg.getPluginNameIterator();
                while (iter.hasNext()) {
                    String name = (String) iter.next();
                    try {
                        registerPlugin(name);
                    } catch (Exception e) {
                        // Cannot register this plugin
                        network365.agora.server.EventLog.getEventLog().warn(
                            "Cannot register MBean for plugin " + name + ": " + e);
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
        // A second call, or a call before the collection exists, does nothing.
        if (pluginMBeans != null) {
            pluginMBeans.clear();
            pluginMBeans = null;
        }
    }

    // MBean registration

    private ObjectName
    registerPlugin(String name)
        throws ReflectionException, MBeanRegistrationException,
               MBeanException, NotCompliantMBeanException, MalformedObjectNameException,
               AdminNotFoundException
    {
        // Opening the config can throw AdminNotFoundException, which registerChildren catches and
        // logs as a warning like any other per-plugin failure.
        PluginConfig pluginCfg = pluginsCfg.openPlugin(name);

        return registerPlugin(name, pluginCfg);
    }

    private ObjectName
    registerPlugin(String name, PluginConfig pluginCfg)
        throws ReflectionException, MBeanRegistrationException,
               MBeanException, NotCompliantMBeanException, MalformedObjectNameException
    {
        // The signature names the config's runtime class, so the MBean server looks for a
        // constructor of the child class that takes one parameter of exactly that type.
        return pluginMBeans.create(name, null,
                                   new Object[] {pluginCfg},
                                   new String[] {pluginCfg.getClass().getName()});
    }
}
