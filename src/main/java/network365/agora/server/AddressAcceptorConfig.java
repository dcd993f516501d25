package network365.agora.server;

import org.jdom.Element;

/**
 * Agora server administration interface for configuration of AddressAcceptor
 * server objects.
 * Each AddressAcceptor is an entry point onto one given queue in an
 * account managed by the server.
 */
public final class AddressAcceptorConfig extends PluginInstanceConfig  {
    /**
     * Binds the plugin instance to the server's installed address acceptors configuration; the
     * parent queue argument is not passed on.
     */
    AddressAcceptorConfig (
        ServerConfig serverConfig,
        QueueConfig parent,
        String addressAcceptorName,
        String factoryName)
    {
        super(
            serverConfig,
            serverConfig
                .getInstalledComponentsConfig()
                .getInstalledAddressAcceptorsConfig(),
            addressAcceptorName,
            factoryName);
    }

    /* Persistent storage */
    synchronized Element save () {
        // The element name "addressacceptor" is used for both save and load.
        return super.save(OBJECT_ELEMENT_NAME);
    }

    synchronized void load (Element objectElement)
        throws ConfigFormatException
    {
        super.load(objectElement, OBJECT_ELEMENT_NAME);
    }

    static final String OBJECT_ELEMENT_NAME = "addressacceptor";
}
