package network365.agora.server;

import org.jdom.Element;

/**
 * This class stores the services from the main config file.
 */
public class InstalledServicesConfig extends PluginsConfig {

    /**
     * Used by both save and load, so a saved list is found again under the same element name.
     */
    static final String OBJECT_ELEMENT_NAME = "services";

    /**
     * Creates a new <code>InstalledServicesConfig</code> object.
     *
     * @param parent the parent configuration
     */
    InstalledServicesConfig(ServerConfig parent) {
        super(parent);
    }

    /**
     * Save the config object into an DOM Element.
     *
     * @return the XML element
     */
    synchronized Element save() {
        return super.save(OBJECT_ELEMENT_NAME);
    }

    /**
     * Initialize this object from an DOM Element.
     *
     * @param objectElement the XML element
     * @throws ConfigFormatException if the element is in an invalid format
     */
    synchronized void load(Element objectElement) throws ConfigFormatException {
        super.load(objectElement, OBJECT_ELEMENT_NAME);
    }

    /**
     * Every plugin entry of this collection becomes an InstalledServiceConfig, tied to the Service
     * class.
     */
    protected PluginConfig newPluginConfig(PluginsConfig parent, String installId, String pluginObjectClassName) {
        return new InstalledServiceConfig(parent, installId, pluginObjectClassName);
    }

}
