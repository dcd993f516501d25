package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.server.MessageFilterConfig;
import network365.agora.server.PluginInstantiationException;
import network365.agora.server.PluginLoaderException;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.DescriptorFormatException;
import network365.agora.utils.jmx.xmlmodelmbean.DescriptorNotFoundException;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBeanInfo;

/**
 * This bean manages an individual message filter in a message filter chain.
 */
public final class MessageFilter
    extends XMLModelMBean
{
    public static final String TREE_NODETYPE= "MessageFilter";
    public static final String TREE_PARENTTYPE= "MessageFilterChain";

    private MessageFilterConfig filterCfg;

    
    /**
     * Class constructor.
     *
     * @exception Exception
     *      if the class is not properly configured or there is a problem
     *      registering the associated mbean meta data,
     */
    public MessageFilter(MessageFilterConfig config) // <---- must throw an exception to allow errors to propagate
        throws Exception
    {
        // A null config is rejected before any MBean info is set.
        if (config == null)
            throw new IllegalArgumentException("MessageFilter configuration cannot be null");
        this.filterCfg= config;

        // get a reference to the plug-in instance if possible and
        // see if it has its own XML mbean descriptor
        Object plugin= null;
        // Failure to load the plugin is not fatal. The bean falls back to its own descriptor and
        // manages itself.
        try
        {
            plugin= filterCfg.getPlugin();
        }
        catch (AdminNotFoundException e)
        {
            ; // ignore, provide default mbean info
        }
        catch (PluginInstantiationException e)
        {
            ; // ignore, provide default mbean info
        }
        catch (PluginLoaderException e)
        {
            ; // ignore, provide default mbean info
        }

        if (plugin == null)
        {
            setXMLModelMBeanInfoForClass(getClass());
            setManagedResource(this);
            return;
        }

        XMLModelMBeanInfo info= null;
        try
        {
            // If the plugin class has its own XML descriptor, the plugin becomes the managed
            // resource and its own attributes are exposed. A missing or malformed descriptor falls
            // back to this class.
            info= XMLModelMBeanInfo.getInfoForClass(plugin.getClass());
        }
        catch (DescriptorNotFoundException e)
        {
            ; // ignore, provide default mbean info
        }
        catch (DescriptorFormatException e)
        {
            ; // ignore, provide default mbean info
        }
        if (info != null)
        {
            setXMLModelMBeanInfo(info);
            setManagedResource(plugin);
        }
        else
        {
            setXMLModelMBeanInfoForClass(getClass());
            setManagedResource(this);
        }
    }
    
    public synchronized ObjectName preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        // this bean is only supposed to exist in the tree the parent node that is of a specific type
        final AgoraTreeObjectName ton= new AgoraTreeObjectName(name);
        // Only validation happens here; no server or name is kept.
        ton.validate(TREE_NODETYPE,TREE_PARENTTYPE);        

        return name;
    }

    public synchronized String getName()
    {
        return this.filterCfg.getName();
    }
    
    public synchronized String getPluginName()
    {
        return this.filterCfg.getPluginName();
    }
 
}
