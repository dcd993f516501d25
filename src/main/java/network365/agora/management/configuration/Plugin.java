package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.server.PluginConfig;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

class Plugin extends XMLModelMBean
{
    private String treeNodeType;
    private String treeParentType;
    private PluginConfig pluginCfg;

    protected
    Plugin(PluginConfig config, String nodeType, String parentType)
        throws Exception
    {
        // Rejected before any MBean setup, so a null config never yields a half-built object.
        if (config == null) {
            throw new IllegalArgumentException("Plugin configuration cannot be null");
        }
        pluginCfg = config;

        treeNodeType = nodeType;
        treeParentType = parentType;

        setXMLModelMBeanInfoForClass(this.getClass());
        setManagedResource(this);
    }

    public synchronized ObjectName
    preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        // Validate the ObjectName
        AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
        // Checks against the types captured at construction, so one class can sit under different
        // parent node types.
        ton.validate(treeNodeType, treeParentType);

        return name;
    }

    // Attributes

    public synchronized String getName()
    {
        return pluginCfg.getName();
    }

    public synchronized String getClassName()
    {
        return pluginCfg.getClassName();
    }

    public synchronized String getStatus()
    {
        // Returns the status as the config's text form rather than a typed value.
        return pluginCfg.getStatusString();
    }

    public synchronized String getDescription()
    {
        return pluginCfg.getDescription();
    }
}
