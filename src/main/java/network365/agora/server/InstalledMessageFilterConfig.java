/*
 * Plugin config entry that passes PluginConfig the Class for
 * network365.agora.api.server.MessageFilter together with the plugin's name and class name.
 */
package network365.agora.server;

/**
The contents of a message filter object, as recorded in a
configuration file.
*/
public final class InstalledMessageFilterConfig extends PluginConfig {

    static Class messageFilterClass;

    InstalledMessageFilterConfig(PluginsConfig parent, String name, String className) {
        // The class is looked up once; the assignment inside the conditional caches it on the
        // first construction.
        super(parent, name, className, messageFilterClass == null ? (messageFilterClass = classForName("network365.agora.api.server.MessageFilter")) : messageFilterClass);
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
