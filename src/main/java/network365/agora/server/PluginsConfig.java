package network365.agora.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import network365.agora.api.admin.AdminAlreadyExistsException;
import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.utils.ParameterCheck;
import network365.agora.utils.ReadOnlyIterator;

import org.jdom.Element;

/**
 * The PluginsConfig class stores a set of (@link PluginConfig) objects.  The
 * object is constructed with a reference to the parent object that owns
 * this object (a reference to the server that it exists in).  The other
 * properties are manipulated by {@link load} and {@link save} methods.
 * The <code>load</code> method loads the plugins from XML, and
 * <code>save</code> saves the object by generating an equivalent XML
 * configuration element.
 * <P>
 * This class implements a way for administration components to operate on a
 * set of plugins.  Subclasses decide which concrete {@link PluginConfig}
 * objects are created.
 * <P>
 * The class implements two basic capabilities: a register of plugins and a
 * way to reload/persist them.  It also notifies the {@link RoutingRegistry}
 * when plugins are created or deleted.
 * <P>
 * This operates around a simple HashMap keyed by plugin name, together with
 * a sorted set of the names that provides a sorted ordering of the plugins.
 */

public abstract class PluginsConfig  {

	/** The server that owns this. Not NULL. */
	private ServerConfig parent;

	/** Plugin/name map to the objects. */
	private HashMap pluginMap;

	/**
	 * A sorted set of plugin names.  This is kept in synch with the plugin
	 * map and used during iteration to provide the sorted iterator.
	 */
	private SortedSet sortedPluginNameSet;

	/**
	 * Constructor takes the parent object reference. Creates an
	 * internal HashMap and a SortedSet.
	 */
	protected PluginsConfig(ServerConfig parent) {
		this.parent  = parent;
		// pluginMap is a plain HashMap guarded by this object's lock; every access in this class
		// is inside a synchronized method. The map and the name set must always hold the same
		// names.
		this.pluginMap = new HashMap();
		this.sortedPluginNameSet =
							Collections.synchronizedSortedSet(new TreeSet());
	}

	public synchronized PluginConfig
	openPlugin(String name) throws AdminNotFoundException {

        ParameterCheck.isNotNull(name, "name");

		// Lookup is exact and case-sensitive on the registered name.
		PluginConfig plugin = (PluginConfig) pluginMap.get(name);
		if (plugin == null) {
			throw new AdminNotFoundException("Plugin " + name +
												" does not exist");
		}
		return plugin;
	}

	/**
	 * Creates and registers a new plugin, then updates the
	 * {@link RoutingRegistry}. If the plugin object already exists, throws
	 * an error.
	 */
	public synchronized PluginConfig
	createPlugin(String name, String className)
						throws AdminAlreadyExistsException {

        ParameterCheck.isNotNull(name, "name");

		// The config is built before the duplicate check. When registration throws, it is
		// discarded and the registry is not updated.
		PluginConfig plugin = newPluginConfig(this, name, className);

		// registerPlugin will throw exception if it already exists
		registerPlugin(plugin);

        // now push this into the registry in case a dispatcher is loaded
        // and it uses a plugin alias of the plugin just created
        RoutingRegistry.update();

		return plugin;
	}

	/**
	 * Deletes a Plugin and notifies the {@link RoutingRegistry}.
	 */
	public synchronized void deletePlugin(String name)
									throws AdminNotFoundException {

        ParameterCheck.isNotNull(name, "name");

		PluginConfig plugin = (PluginConfig) pluginMap.get(name);
		if (plugin == null) {
			throw new AdminNotFoundException("Plugin " + name +
											" does not exist");
		}

		// remove from each collection
		pluginMap.remove(plugin.getName());
		// Both collections lose the name together, so sorted iteration never yields a name the map
		// lacks.
		sortedPluginNameSet.remove(plugin.getName());

        // cause the registry to be notified that the state of the world
        // has changed (ignore if nothing changes)
        RoutingRegistry.update();
	}

	/**
	 * Retrieves a read-only iterator of Plugin names in this PluginsConfig
	 * object, in sorted order.
	 */
	public synchronized Iterator getPluginNameIterator() {
		// Names come in the TreeSet's natural String order, which is case-sensitive: "Zeta" sorts
		// before "alpha".
		return new ReadOnlyIterator(new ArrayList(sortedPluginNameSet).iterator());
	}

    /**
     * Convenience method to check validity of name. Just delegates to server.
     */
    static boolean isValidName(String name) {
        return ServerConfig.isValidName(name);
    }

    /**
     * Save the state of this object into a portion of a config DOM document.
     * <P>
     * Generates a DOM of this object.  The name of the element is provided, and
     * each plugin is saved as a child element. The use of this method is in
     * the save operations for the Server configuration.
     */
    protected synchronized Element save(String objectElementName) {
        Element objectElement = new Element(objectElementName);

        // all plugins are children elements
        List children = new ArrayList();

        // loop thru each plugin and save 'em
        Iterator iter = getPluginNameIterator();

        // Sorted order keeps the saved plugin list stable between saves. A name with no map entry
        // is skipped.
        for (iter = sortedPluginNameSet.iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            PluginConfig plugin;
            try {
                // extract the object
                plugin = openPlugin(name);
            } catch (AdminNotFoundException e) {
                // ignore it, just skip the plugin
                continue;
            }

            // container gets saved normally
            Element child = plugin.save();
            children.add(child);
        }

        objectElement.setChildren(children);

        return objectElement;
    }

    /**
     * Loads the state of this object from the DOM corresponding to ObjectConfig.
     * <p>
     * This method will populate the arguments of the object from a DOM
     * element. The elementName of the element will be checked against the one
     * passed in, which is what is expected. <code>ConfigFormatException</code>
     * will be thrown if the element name doesn't match.
     * <p>
     * The use of this method is in the load operations for the
     * Server configuration.
     * @throws ConfigFormatException if formatting is missing required items.
     */
    synchronized void load(Element objectElement, String objectElementName)
    throws ConfigFormatException {
        String s = objectElement.getName();
        if (! objectElementName.equals(s))
            throw new ConfigFormatException("Plugin manager load " +
                "expected to find element " +
                "" + objectElementName + " but found " + s);

        List children = objectElement.getChildren("plugin");
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            Element child = (Element) iter.next();

            // The name and class start empty; plugin.load fills them from the element.
            PluginConfig plugin = newPluginConfig(this, "", "");
            // A ConfigFormatException here aborts the rest of the load. Plugins registered from
            // earlier elements stay registered.
            plugin.load(child);

            // Existing entries are not cleared first. A loaded plugin whose name is already
            // registered, or invalid, is dropped silently, so the first occurrence wins. Unlike
            // createPlugin, RoutingRegistry is not updated here.
            try {
                registerPlugin(plugin);
            } catch (AdminAlreadyExistsException e) {
                // ignore safely
            } catch (IllegalArgumentException e) {
                // ignore safely
            }
        }
    }

    // creates the concrete plugin config object
    protected abstract
    PluginConfig newPluginConfig(PluginsConfig manager,
									String name,
									String className);

	// registers plugin, checking constraints, raising error if anything bad
	private void
	registerPlugin(PluginConfig plugin) throws AdminAlreadyExistsException {
		String n = plugin.getName();

		// An invalid name throws IllegalArgumentException, which load ignores and createPlugin
		// passes on to its caller.
		if (! PluginConfig.isValidName(n)) {
			throw new IllegalArgumentException("Plugin name '" + n +
					"' contains invalid characters");
		}
		if ((PluginConfig) pluginMap.get(n) != null) {
			throw new AdminAlreadyExistsException("Plugin name '" + n +
				"' already exists");
		}

		// On any failure both collections are rolled back, so a name is never left in only one of
		// them.
		try {
			pluginMap.put(n, plugin);
			sortedPluginNameSet.add(n);
		} catch (Throwable t) {
			sortedPluginNameSet.remove(n);
			pluginMap.remove(n);
			throw new RuntimeException("Unexpected error registering Plugin " +
				"name '" + n + "': " + t.toString());
		}
	}
}
