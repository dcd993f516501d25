/*
 * Groups three plugin lists (address acceptors, message filters and services) under one "plugins"
 * element, and creates all three at construction with the same ServerConfig parent. save asks each
 * list for its element and nests the results in a fixed order. load checks the root name, then
 * gives the first matching child of each kind to its list. A list whose child is absent is left
 * unchanged. The getters return the same list objects for the life of this object, so a load
 * updates them in place.
 */
package network365.agora.server;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
The list of plug-in objects installed in the server.
*/
public final class InstalledComponentsConfig {
    private ServerConfig parent;

    private InstalledAddressAcceptorsConfig installedAddressAcceptorsConfig;
    private InstalledMessageFiltersConfig installedMessageFiltersConfig;
    private InstalledServicesConfig installedServicesConfig;

    static final String OBJECT_ELEMENT_NAME = "plugins";

    InstalledComponentsConfig(ServerConfig serverConfig) {
        parent = serverConfig;
        installedAddressAcceptorsConfig = new InstalledAddressAcceptorsConfig(parent);
        installedMessageFiltersConfig = new InstalledMessageFiltersConfig(parent);
        installedServicesConfig = new InstalledServicesConfig(parent);
    }

    public synchronized InstalledAddressAcceptorsConfig getInstalledAddressAcceptorsConfig() {
        return installedAddressAcceptorsConfig;
    }

    public synchronized InstalledMessageFiltersConfig getInstalledMessageFiltersConfig() {
        return installedMessageFiltersConfig;
    }

    public synchronized InstalledServicesConfig getInstalledServicesConfig() {
        return installedServicesConfig;
    }

    synchronized Element save() {
        // Children are added in the order acceptors, filters, services, which is the order they
        // take in the saved file.
        Element objectElement = new Element(OBJECT_ELEMENT_NAME);
        List children = new ArrayList();

        Element child = installedAddressAcceptorsConfig.save();
        children.add(child);
        child = installedMessageFiltersConfig.save();
        children.add(child);
        child = installedServicesConfig.save();
        children.add(child);

        objectElement.setChildren(children);
        return objectElement;
    }

    synchronized void load(Element objectElement) throws ConfigFormatException {
        String s = objectElement.getName();
        // A wrong root element is rejected before any list is loaded, so a bad element leaves the
        // current config as it was.
        if (!OBJECT_ELEMENT_NAME.equals(s)) {
            throw new ConfigFormatException(
                new StringBuffer()
                        .append("Installed Components manager load expected to find element ")
                        .append(OBJECT_ELEMENT_NAME)
                        .append(" but found ")
                        .append(s)
                        .toString());
        }

        List children = objectElement.getChildren(InstalledAddressAcceptorsConfig.OBJECT_ELEMENT_NAME);
        // Only the first matching child is used and any further ones are ignored; with none, the
        // list keeps its current contents.
        if (children.size() >= 1) {
            Element child = (Element) children.get(0);
            installedAddressAcceptorsConfig.load(child);
        }
        children = objectElement.getChildren(InstalledMessageFiltersConfig.OBJECT_ELEMENT_NAME);
        if (children.size() >= 1) {
            Element child = (Element) children.get(0);
            installedMessageFiltersConfig.load(child);
        }
        // Services are matched by the literal "services" rather than by a constant; this must
        // equal the element name InstalledServicesConfig.save produces for a saved config to load
        // back.
        children = objectElement.getChildren("services");
        if (children.size() >= 1) {
            Element child = (Element) children.get(0);
            installedServicesConfig.load(child);
        }
    }
}
