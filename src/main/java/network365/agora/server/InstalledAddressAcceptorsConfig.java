package network365.agora.server;

import org.jdom.Element;

/**
The list of address acceptor objects which accept TCP/IP
connections from remote systems.
<p>
Each address acceptor object is a plug-in which receives
incoming socket connections.
</p>
@see AddressAcceptor
*/
public class InstalledAddressAcceptorsConfig extends PluginsConfig {
    /**
     * InstalledComponentsConfig.load finds this child by this name.
     */
    static final String OBJECT_ELEMENT_NAME = "addressacceptors";

    InstalledAddressAcceptorsConfig(ServerConfig serverConfig) {
        super(serverConfig);
    }

    /**
     * Saves the configuration held by this config node as a JDOM Element object and returns it.
     * @return The JDOM element object to store the configuration for this config node.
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
        // Each configured entry becomes an InstalledAddressAcceptorConfig tied to the
        // AddressAcceptor interface class.
        return new InstalledAddressAcceptorConfig(parent, name, className);
    }

}
