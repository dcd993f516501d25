/*
 * MBean for the log settings tree node, which must sit under a DomainRoot node; its constructor
 * fails when no server configuration is available. When the server registers it, preRegister
 * validates the name and then creates four child MBeans for the event, audit, message and charge
 * logs, each named as a child of this node. If any creation fails, the children already created
 * are unregistered and the error propagates. preDeregister removes the children again.
 */
package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import network365.agora.server.ServerConfig;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

/**
 * This bean manages the logs for the server instance.
 */
public final class LogSettings
    extends XMLModelMBean
{
    public static final String TREE_NODETYPE= "LogSettings";
    public static final String TREE_PARENTTYPE= "DomainRoot";

    private MBeanServer mbeanServer;
    private AgoraTreeObjectName treeObjectName;
    /**
     * Holds the children created by registerChildren, in creation order; null before registration
     * and after unregisterChildren.
     */
    private ObjectInstance objectInstances[];


    /**
     * Class constructor.
     *
     * @exception Exception
     *      if the class is not properly configured or there is a problem
     *      registering the associated mbean meta data,
     */
    public LogSettings() // <---- must throw an exception to allow errors to propagate
        throws Exception
    {
        setXMLModelMBeanInfoForClass(getClass());
        setManagedResource(this);

        final ServerConfig serverCfg= ServerConfig.getServerConfig();
        if (serverCfg == null)
            throw new Exception("Could not locate the server configuration");
    }

    public synchronized ObjectName preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        // this bean is only supposed to exist in the tree the parent node that is of a specific type
        final AgoraTreeObjectName ton= new AgoraTreeObjectName(name);
        // Throws when the node type or the parent type does not match, which aborts registration
        // before any child is created.
        ton.validate(TREE_NODETYPE,TREE_PARENTTYPE);

        // Both fields must be set before registerChildren, which uses them to build the child
        // names and create the beans.
        this.mbeanServer= server;
        this.treeObjectName = ton;
        
        try
        {
            registerChildren();
        }
        catch (Exception e)
        {
            // Cleans up partial work: only filled slots are non-null, so a failure on the third
            // child, for example, unregisters just the first two.
            unregisterChildren();
            throw e;
        }
        
        return name;
    }
 
    public synchronized void preDeregister()
    {
        unregisterChildren();
    }
    
    private void registerChildren()
        throws Exception
    {
        // Sized for the four log children created below; the index advances only after a
        // createMBean call succeeds.
        objectInstances= new ObjectInstance[4];
        int i= 0;
        final String eventDisplayName= "Event Log";
        ObjectName on= makeObjectName("EventLog",
            "eventLog", eventDisplayName);
        objectInstances[i++]= mbeanServer.createMBean(EventLog.class.getName(), on, new Object[0], new String[0]);

        final String auditDisplayName= "Audit Log";
        on= makeObjectName("AuditLog",
            "auditLog", auditDisplayName);
        objectInstances[i++]= mbeanServer.createMBean(AuditLog.class.getName(), on, new Object[0], new String[0]);

        final String messageDisplayName= "Message Log";
        on= makeObjectName("MessageLog",
            "messageLog", messageDisplayName);
        objectInstances[i++]= mbeanServer.createMBean(MessageLog.class.getName(), on, new Object[0], new String[0]);

        final String chargeDisplayName= "Charge Log";
        on= makeObjectName("ChargeLog",
            "chargeLog", chargeDisplayName);
        objectInstances[i++]= mbeanServer.createMBean(ChargeLog.class.getName(), on, new Object[0], new String[0]);    
    }  
    
    private void unregisterChildren()
    {
        // The null check makes repeated calls harmless, because the array is cleared at the end.
        if (objectInstances !=null)
        {
            for (int i= 0; i < objectInstances.length; i++)
            {
                ObjectInstance oi= objectInstances[i];
                try
                {
                    // Skips slots left empty when registration stopped partway. Unregister
                    // failures are ignored so the remaining children are still removed.
                    if (oi != null)
                        mbeanServer.unregisterMBean(oi.getObjectName());
                }
                catch (Exception e)
                {
                    ;
                }
            }
            objectInstances= null;
        }
    }
    
    private ObjectName makeObjectName(String type, String name, String displayName)
        throws MalformedObjectNameException
    {
        // Falls back to the child name when no display name is given; every child created here
        // passes one.
        if (displayName == null)
            displayName= name;

        final String childName= name;
        final AgoraTreeObjectName ton=
            treeObjectName.createChild(type, childName, displayName, null);
        return ton.toObjectName();
    }



}
