package network365.agora.server;

import org.jdom.Element;

/**
The list of message filter objects installed in the server.
<p>
Each message filter object is a plug-in which examines or
otherwise processes messages sent to or from the server.
</p>
@see MessageFilter
*/
public class InstalledMessageFiltersConfig extends PluginsConfig {
    /**
     * InstalledComponentsConfig.load finds this child by this name.
     */
    static final String OBJECT_ELEMENT_NAME = "messagefilters";

    InstalledMessageFiltersConfig(ServerConfig serverConfig) {
        super(serverConfig);
    }

    /**
     * Saves the config held by this config node as a JDOM Element object and returns it.
     * @return The JDOM element object to store the config for this config node.
     */
    synchronized Element save() {
        // Element name passed to the shared PluginsConfig save and load code.
        return super.save(OBJECT_ELEMENT_NAME);
    }

    /**
     * Loads the config into this config node from the JDOM Element object.
     * @param objectElement JDOM element object to read the config from.
     * @exception ConfigFormatException If the config is invalid in any way.
     */
    synchronized void load(Element objectElement) throws ConfigFormatException {
        super.load(objectElement, OBJECT_ELEMENT_NAME);
    }

    protected PluginConfig newPluginConfig(PluginsConfig parent, String name, String className) {
        // Each configured entry becomes an InstalledMessageFilterConfig tied to the MessageFilter
        // interface class.
        return new InstalledMessageFilterConfig(parent, name, className);
    }

}
