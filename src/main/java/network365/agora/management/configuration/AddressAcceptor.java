/*
 * Exposes one address acceptor configuration as a model MBean whose descriptor and managed
 * resource are chosen at construction. The constructor asks the configuration for its plugin; when
 * a plugin exists and a descriptor can be found for the plugin's class, that descriptor and the
 * plugin become the management interface. Otherwise the wrapper describes and manages itself,
 * offering the name and plugin name read from the configuration. preRegister checks the proposed
 * name against the tree node and parent types before registration.
 */
package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.server.AddressAcceptorConfig;
import network365.agora.server.PluginInstantiationException;
import network365.agora.server.PluginLoaderException;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.DescriptorFormatException;
import network365.agora.utils.jmx.xmlmodelmbean.DescriptorNotFoundException;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBeanInfo;

/**
 * Dynamic wrapper around some AddressAcceptorConfig objects
 */
public final class AddressAcceptor extends XMLModelMBean {

    public static final String	TREE_NODETYPE       = "AddressAcceptor";
    public static final String	TREE_PARENTTYPE     = "Queue";


    /**
     * Set once in the constructor and read by both getters; it is never null after construction.
     */
    private AddressAcceptorConfig acceptorCfg;

    public AddressAcceptor(AddressAcceptorConfig config) throws Exception {

        if (config == null)
            throw new IllegalArgumentException("AddressAcceptor configuration cannot be null");

        acceptorCfg         = config;

        //1. try to load the plugin
        Object plugin = null;
        // Any of the three plugin failures leaves plugin null, which sends construction to the
        // self-managed fallback below instead of failing.
        try {
            plugin = acceptorCfg.getPlugin();
        } catch (AdminNotFoundException   anfe) {
        } catch (PluginInstantiationException  pie) {
        } catch (PluginLoaderException         ple) {
        }
        
        //2. if no plugin, use myself
        if (plugin == null){
            setXMLModelMBeanInfoForClass(this.getClass());
            setManagedResource(this);
            return;
        }
        
        //3. if plugin, try its descriptor
        XMLModelMBeanInfo info = null;
        // A missing or malformed descriptor for the plugin class leaves info null, so the wrapper
        // falls back to its own descriptor rather than exposing the plugin without one.
        try {
            info = XMLModelMBeanInfo.getInfoForClass(plugin.getClass());
        } catch (DescriptorNotFoundException  dnfe) {
        } catch (DescriptorFormatException    dfe)  {
        }

        //4. plugin's descriptor or else default back to myself            
        if (info != null){
            setXMLModelMBeanInfo(info);
            setManagedResource(plugin);
        } else {
            setXMLModelMBeanInfoForClass(this.getClass());
            setManagedResource(this);
        }
        
    }

    public synchronized ObjectName  preRegister(MBeanServer server, ObjectName name)
            throws Exception {
        AgoraTreeObjectName tName = new AgoraTreeObjectName(name);
        tName.validate(TREE_NODETYPE, TREE_PARENTTYPE);
        return name;
    }

    public synchronized String getName() {
        return acceptorCfg.getName();
    }

    public synchronized String getPluginName() {
        return acceptorCfg.getPluginName();
    }
}
