package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.server.PluginInstantiationException;
import network365.agora.server.PluginLoaderException;
import network365.agora.server.ServiceConfig;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.DescriptorFormatException;
import network365.agora.utils.jmx.xmlmodelmbean.DescriptorNotFoundException;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBeanInfo;

/**
 * MBean for one service. Attributes and operations come from the service's plugin when it loads
 * and has its own descriptor, and from this class otherwise.
 */
public final class Service
    extends XMLModelMBean
{
    public static final String TREE_NODETYPE    = "Service";


    private ServiceConfig serviceCfg;

    public
    Service(ServiceConfig config)
        throws Exception
    {
        if (config == null) {
            throw new IllegalArgumentException("Service configuration cannot be null");
        }
        serviceCfg = config;

        // Try to obtain the managed resource for this MBean
        Object plugin = null;
        // Only these three failures fall back to self-management. Any other exception from
        // getPlugin stops construction.
        try {
            plugin = serviceCfg.getPlugin();
        } catch (AdminNotFoundException e) {
            // Plugin unavailable, this MBean manages itself
        } catch (PluginInstantiationException e) {
            // Plugin unavailable, this MBean manages itself
        } catch (PluginLoaderException e) {
            // Plugin unavailable, this MBean manages itself
        }

        if (plugin == null) {
            setXMLModelMBeanInfoForClass(this.getClass());
            setManagedResource(this);
        } else {
            // Use plugin as the managed resource, making its attributes
            // and operations available through the Service MBean.
            // However, we don't know if it will have the required
            // XMLModelMBeanInfo methods so we try to make one for it first
            // and use the Service modelmbeaninfo as a fallback.
            XMLModelMBeanInfo info = null;
            try {
                // A missing or malformed descriptor leaves info null and selects the fallback
                // below.
                info = XMLModelMBeanInfo.getInfoForClass(plugin.getClass());
            } catch (DescriptorNotFoundException e) {
            } catch (DescriptorFormatException e) {
            }
            if (info != null) {
                setXMLModelMBeanInfo(info);
                setManagedResource(plugin);
            } else {
                setXMLModelMBeanInfoForClass(this.getClass());
                setManagedResource(this);
            }
        }
    }

    public synchronized ObjectName
    preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        // Validate the ObjectName
        AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
        // Validated with no expected node or parent type, unlike the other configuration MBeans
        // here.
        ton.validate();
        return name;
    }

    // Attributes

    public synchronized String getName()
    {
        return serviceCfg.getName();
    }

    public synchronized String getPluginName()
    {
        return serviceCfg.getPluginName();
    }

    public String getServiceStateString()
    {
        return serviceCfg.getServiceStateString();
    }

    public synchronized void start()
        throws Exception
    {
        // Delegates to the service config. Exceptions from start reach the JMX caller unchanged.
        serviceCfg.start();
    }

    public synchronized void stop()
    {
        serviceCfg.stop();
    }
}
