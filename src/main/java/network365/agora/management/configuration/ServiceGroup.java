/*
 * Exposes one named group of services as a JMX model MBean and keeps a child MBean registered for
 * each service in the group's configuration. The constructor opens or creates the group's
 * configuration record. When the group is registered with an MBean server, preRegister builds the
 * child collection and registers each service already configured; preDeregister clears it again.
 * createService and deleteService change the configuration and the child MBeans together, while
 * the notify methods only adjust the MBeans after the configuration changed elsewhere. The child
 * collection exists only between preRegister and preDeregister, so the service operations rely on
 * the group being registered first.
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

import network365.agora.api.admin.AdminAlreadyExistsException;
import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.server.ServerConfig;
import network365.agora.server.ServiceConfig;
import network365.agora.server.ServiceGroupConfig;
import network365.agora.server.ServiceManagerConfig;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

public final class ServiceGroup extends XMLModelMBean {

    /**
     * Plugin used by the one-argument createService; it is null when none was configured, because
     * the constructor turns an empty string into null.
     */
    private String defaultPluginName;
    /**
     * Tree node type given to each child service ObjectName; it falls back to "Service" when null
     * or empty.
     */
    private String childTreeNodeType;
    private ServiceGroupConfig serviceGroupCfg;
    /**
     * Child service MBeans keyed by service name; it is created in registerChildren and set back
     * to null by unregisterChildren.
     */
    private ServiceMBeanCollection serviceMBeans;

    public ServiceGroup(String groupName,
                        String childTreeNodeType,
                        String defaultPluginName,
                        String descriptorClassName) throws Exception {

        if (childTreeNodeType == null || childTreeNodeType.equals("")) {
            childTreeNodeType = "Service";
        }
        this.childTreeNodeType = childTreeNodeType;
        if (defaultPluginName == null || defaultPluginName.equals("")) {
            defaultPluginName = null;
        }
        this.defaultPluginName = defaultPluginName;

        if (groupName == null || groupName.equals("")) {
            throw new IllegalArgumentException("ServiceGroup name constructor parameter cannot be empty");
        }
        ServerConfig serverCfg = ServerConfig.getServerConfig();
        if (serverCfg == null) {
            throw new Exception("Server Config not available");
        }
        ServiceManagerConfig svcMgrCfg = serverCfg.getServiceManagerConfig();
        if (svcMgrCfg == null) {
            throw new Exception("Service Manager Config not available");
        }
        // Creating the group and falling back to opening it when it already exists lets the
        // constructor work both for a new group and for one already stored in the configuration.
        try {
            serviceGroupCfg = svcMgrCfg.createServiceGroup(groupName);
        } catch (AdminAlreadyExistsException e) {
            try {
                serviceGroupCfg = svcMgrCfg.openServiceGroup(groupName);
            } catch (AdminNotFoundException e2) {
                throw new Exception("Service Manager Group could not be located");
            }
        }

        // With no descriptor class name the MBean metadata comes from this class; otherwise the
        // named class supplies it.
        if (descriptorClassName == null || descriptorClassName.equals("")) {
            // default
            setXMLModelMBeanInfoForClass(this.getClass());
        } else {
            setXMLModelMBeanInfoForClass(descriptorClassName, null);
        }

        // The MBean manages itself, so operations invoked through the server run on this object's
        // own methods.
        Object resource = this;
        setManagedResource(resource);
    }


    public synchronized ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        // The ObjectName is checked as a tree name before any child is registered.
        AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
        ton.validate();
        // If building the children throws, the children registered so far are removed again, so a
        // failed registration leaves no service MBeans behind.
        try {
            registerChildren(server, ton);
        } catch (Exception e) {
            unregisterChildren();
            throw e;
        }
        return name;
    }


    public synchronized void preDeregister() {
        unregisterChildren();
    }


    /**
     * Create a service using the default plugin.
     *
     * @return ObjectName - an ObjectName which is valid for:
     *         MBeanServer.isRegistered()
     *         MBeanServer.getObjectInstance()
     *         MBeanServer.invoke()
     */
    public synchronized ObjectName createService(String name) throws Exception {
        if (defaultPluginName == null || defaultPluginName.equals("")) {
            throw new Exception("No default plugin has been  configured for this service group");
        }
        return createService(name, defaultPluginName);
    }


    /**
     * Create a service using a specific plugin.  Unless the ServiceGroup has
     * been configured with a default plugin name, this method must be used to
     * create services.
     *
     * @return ObjectName - an ObjectName which is valid for:
     *         MBeanServer.isRegistered()
     *         MBeanServer.getObjectInstance()
     *         MBeanServer.invoke()
     */
    public synchronized ObjectName createService(String name, String pluginName) throws Exception {
        // The configuration entry is created first; its plugin is then cast to the server Service
        // interface and given the new config as its context.
        ServiceConfig serviceCfg = serviceGroupCfg.createService(name, pluginName);
        Object plugin = serviceCfg.getPlugin();
        network365.agora.api.server.Service service = (network365.agora.api.server.Service) plugin;
        service.setServiceContext(serviceCfg);
        try {
            ObjectName on = registerService(name, serviceCfg);
            return on;
        } catch (Exception e) {
            serviceGroupCfg.deleteService(name);
            throw e;
        }
    }


    /**
     * Delete a named Service.
     */
    public synchronized void deleteService(String name) throws Exception {
        // Configuration is deleted before the MBean is unregistered, so if the delete throws, the
        // MBean stays registered.
        serviceGroupCfg.deleteService(name);
        unregisterService(name);
    }


    // called when a service has been added to the group
    public synchronized void notifyServiceCreated(String name) {
        // Failures are ignored here, so a service that cannot be opened or registered simply gets
        // no MBean.
        try {
            registerService(name);
        } catch (Exception e) {
            // ignore
        }
    }


    // called when a service has been removed from the group
    public synchronized void notifyServiceDeleted(String name) {
        unregisterService(name);
    }


    private void registerChildren(MBeanServer server, AgoraTreeObjectName ton) throws Exception {
        // A new collection replaces any earlier one and is rooted at the group's tree name, so
        // every child name is created beneath it.
        serviceMBeans = new ServiceMBeanCollection(server, ton, childTreeNodeType);

        // A ConcurrentModificationException from the service list restarts the whole pass with a
        // fresh iterator. A failure to register one service is only logged, so it does not stop
        // the others.
        while (true) {
            try {
                Iterator iter = serviceGroupCfg.getServiceNameIterator();
                while (iter.hasNext()) {
                    String name = (String) iter.next();
                    try {
                        registerService(name);
                    } catch (Exception e) {
                        network365.agora.server.EventLog.getEventLog().warn(
                            "Cannot register MBean for service " + name + ": " + e);
                    }
                }

                return;  // bail out of while()
            } catch (ConcurrentModificationException e) {
                // retry the iteration
            }
        }
    }


    private void unregisterChildren() {
        // The null check lets this run when registration failed before the collection existed, or
        // after it was already cleared.
        if (serviceMBeans != null) {
            serviceMBeans.clear();
            serviceMBeans = null;
        }
    }


    private ObjectName registerService(String name) throws ReflectionException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException, MalformedObjectNameException,
            AdminNotFoundException {
        // Looks the service up in the group's configuration; an unknown name can end in
        // AdminNotFoundException.
        ServiceConfig serviceCfg = serviceGroupCfg.openService(name);
        return registerService(name, serviceCfg);
    }


    private ObjectName registerService(String name, ServiceConfig serviceCfg) throws ReflectionException,
            MBeanRegistrationException,
            MBeanException,
            NotCompliantMBeanException,
            MalformedObjectNameException {
        // The collection builds the MBean with the service config as its single constructor
        // argument, using the config's runtime class name as the signature.
        return serviceMBeans.create(name,
                null,
                new Object[]{serviceCfg},
                new String[]{serviceCfg.getClass().getName()});
    }


    private void unregisterService(String name) {
        serviceMBeans.unregister(name);
    }


    /**
     * Cached Class of the child Service MBean; it is loaded when the first collection is created.
     */
    private static Class serviceClass;


    /**
     * Keyed collection whose entries are Service MBeans, named as children of the group's tree
     * name.
     */
    private static final class ServiceMBeanCollection extends KeyedMBeanCollection {
        private AgoraTreeObjectName tonParent;
        private String childTreeType;


        ServiceMBeanCollection(MBeanServer server, AgoraTreeObjectName ton, String type) {
            // The class is resolved by name on first use and cached in serviceClass; the
            // collection itself receives only the class name.
            super(server, (serviceClass == null ?
                    (serviceClass = classForName("network365.agora.management.configuration.Service"))
                    : serviceClass).getName());
            tonParent = ton;
            childTreeType = type;
        }


        ObjectName makeObjectName(String name, String displayName) throws MalformedObjectNameException {
            // A missing display name falls back to the service name; for example service "mail"
            // with no display name gets "mail" for both.
            if (displayName == null) {
                displayName = name;
            }
            AgoraTreeObjectName ton = tonParent.createChild(childTreeType, name, displayName, null);
            return ton.toObjectName();
        }
    }


    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy lookup can
     * run inside an expression.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
