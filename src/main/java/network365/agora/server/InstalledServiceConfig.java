package network365.agora.server;

/**
 * This class holds the configuration of an installed service.
 */
public final class InstalledServiceConfig extends PluginConfig {

    static Class serviceClass;

    /**
     * Creates a new <code>InstalledServiceConfig</code> object.
     *
     * @param parent      the parent configuration
     * @param name        the 'installid' for the installed service
     * @param className   the class name of the service object
     */
    InstalledServiceConfig(PluginsConfig parent, String name, String className) {
        // The Service class is looked up once, on first construction, and cached in serviceClass
        // for all later instances.
        super(parent, name, className, serviceClass == null ? (serviceClass = classForName("network365.agora.api.server.Service")) : serviceClass);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrown as an Error because the lookup runs inside super(...), which no try block
            // can enclose.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
