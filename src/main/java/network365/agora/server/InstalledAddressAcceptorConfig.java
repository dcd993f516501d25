/*
 * Plugin config entry that passes PluginConfig the Class for
 * network365.agora.api.server.AddressAcceptor together with the plugin's name and class name.
 */
package network365.agora.server;

/**
The contents of an address acceptor object, as recorded in a
configuration file.
*/
public final class InstalledAddressAcceptorConfig extends PluginConfig {

    static Class addressAcceptorClass;

    InstalledAddressAcceptorConfig(PluginsConfig parent, String name, String className) {
        // The class is looked up once; the assignment inside the conditional fills the static
        // cache on the first construction.
        super(parent, name, className, 
            addressAcceptorClass == null ? (addressAcceptorClass = classForName("network365.agora.api.server.AddressAcceptor")) : addressAcceptorClass);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, because the lookup runs inside the super
            // call's arguments, where it cannot be caught.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
