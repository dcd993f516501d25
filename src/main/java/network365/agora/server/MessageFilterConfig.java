/*
 * Holds one message filter in a chain, tying the plugin instance config to the installed
 * message-filters config. save() and load() delegate to the superclass using the "messagefilter"
 * element name that the chain reads and writes.
 */
package network365.agora.server;

import org.jdom.Element;

public final class MessageFilterConfig
    extends PluginInstanceConfig
{
    static final String OBJECT_ELEMENT_NAME = "messagefilter";

    MessageFilterConfig(
        ServerConfig serverConfig, MessageFilterChainConfig parent, String name, String pluginName)
    {
        super(serverConfig, 
            serverConfig.getInstalledComponentsConfig().getInstalledMessageFiltersConfig(),
            name, pluginName);
    }

    synchronized Element save()
    {
        return super.save(OBJECT_ELEMENT_NAME);
    }

    synchronized void load(Element objectElement)
        throws ConfigFormatException
    {
        super.load(objectElement, OBJECT_ELEMENT_NAME);
    }
}
