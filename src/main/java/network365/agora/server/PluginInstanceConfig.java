package network365.agora.server;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.api.server.ConfigurationSupport;
import network365.agora.utils.AliasedTypes;
import network365.agora.utils.ParameterCheck;
import network365.agora.utils.PasswordUtil;
import network365.agora.utils.jmx.xmlmodelmbean.DescriptorFormatException;
import network365.agora.utils.jmx.xmlmodelmbean.DescriptorNotFoundException;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

import org.jdom.Element;

/**
 * The PluginInstanceConfig class stores the state of a plugin instance.
 * The object is constructed with a reference to the plugin manager that owns
 * this object, with a reference to the server as well as the name of the
 * plugin instance and the plugin that it is instancing.  The other
 * properties are manipulated by {@link load} and {@link save} methods. The
 * <code>load</code> method loads a plugin instance from XML, and
 * <code>save</code> saves the object by generating an equivalent XML
 * configuration element.
 * <P>
 * A PluginInstanceConfig is managed by a PluginsConfig, which has already
 * determined at that level that the name is valid and not a duplicate.  Thus,
 * this class assumes it has a valid indication for itself.
 * <P>
 * The PluginInstanceConfig class also provides functionality
 * to serve as a configuration administration API for an individual
 * plugin. When the plugin is instantiated, the Server attempts to wrap it in
 * an <code>XMLModelMBean</code> and applies the persisted attributes to it.
 * If that fails and the plugin supports the <code>ConfigurationSupport</code>
 * interface, the persisted attributes are passed to the plugin as a set of
 * properties instead.
 * <P>
 * The attribute administration methods (enumerate, get and set) are only
 * available for plugins that are managed through an MBean.
 */

class PluginInstanceConfig {

    /**
     * save matches this name case-insensitively, so "startupmode" is never written back either. A
     * value read by load is still applied to the plugin.
     */
    private static final String STARTUP_MODE_ATTR_NAME = "StartupMode";

    /** The server that this plugin is configured on */
    private ServerConfig serverConfig;

    /** The plugin manager that manages this plugin */
    private PluginsConfig pluginFactory;

/** The name of this configured plugin */
	private String name;

/** The name of the plugin this object configures */
	private String pluginName;

    /** The description of this configured plugin */
    private String description;

    /** The plugin instance managed by this. NULL if not open/created. */
    private Object pluginObject;

    /** The persisted list of attributes */
    private AttributeList persistedAttributeList;

    /** Array of sensitive attributes */
    private Vector sensitiveAttribsVector;

    /** The MBean wrapper */
    private XMLModelMBean pluginMBean;

    // "<PluginInstance name='plugin_instance_name' plugin='plugin_name'>
    // name = required attribute for plugin instance name
    private static final String PLUGININSTANCE_NAME_ATTR = "name";

    // plugin = required attribute for plugin name
    private static final String PLUGININSTANCE_PLUGIN_NAME_ATTR = "plugin";

    // <attr name='attr_name' type='java.lang.type' sensitive='true'>
    // simple attribute tag
    private static final String ATTR_TAG = "attr";

    /** The tag name of the description element */
    private static final String DESCRIPTION_TAG = "description";

    // name = required attribute for name of attribute
    private static final String ATTR_NAME_ATTR = "name";

    // type = required attribute for type of attribute
    private static final String ATTR_TYPE_ATTR = "type";

    // normalize = for attribute value, if exists and is "true", value will be
    // normalized to compress all whitespace and trim leading/trailing
    // whitespace
    private static final String ATTR_NORMALIZE_ATTR = "normalize";

    // sensitive = optional attribute to indicate if an attribute value is
    // sensitive; if it is, it will be encrypted before being stored and
    // decrypted when retrieved; this will only be done for attributes that
    // are stored
    private static final String ATTR_SENSITIVE = "sensitive";
    // the true value for sensitive attribute
    private static final String SENSITIVE_TRUE = "true";

	/**
	 * Construct a new PluginInstanceConfig object from parts with a reference
	 * to the server and to the plugin manager (controller). The plugin itself
	 * is not instantiated yet.
     * <p>
     * NOTE: No validation of name takes place since it is assumed the
     * factory already did it.
	 */
	PluginInstanceConfig(ServerConfig serverConfig,
							PluginsConfig pluginFactory,
							String name,
							String pluginName) {
        // The description starts empty and both collections start empty, so save and
        // getDescription work before any load. The plugin object and the MBean stay null until
        // getPlugin runs.
        this.serverConfig = serverConfig;
        this.pluginFactory = pluginFactory;
		this.name = name;
		this.pluginName = pluginName;
        this.description = "";
        this.persistedAttributeList = new AttributeList();
        this.sensitiveAttribsVector = new Vector();
	}

	/**
	 * Convenience method to check validity of name. Just delegates to server.
	 */
	public static final boolean isValidName(String name) {
		return ServerConfig.isValidName(name);
	}

	/** Validate a name, throwing an exception if it is null, contains invalid
     * characters, or is an empty string after leading/trailing whitespace is
     * trimmed.
	 */
	public static void validateName(String name) {
		ParameterCheck.isNotNull(name, "name");

		// The character check runs on the untrimmed name. The trimmed copy is local and only
		// decides the emptiness test; the caller's string is not changed.
		if (! isValidName(name))
			throw new IllegalArgumentException("Name '" + name +
												"' contains invalid characters");

		name = name.trim();
		if (name.equals(""))
			throw new IllegalArgumentException("Name cannot be empty");
	}

	/**
	 * get this plugin's name
	 */
	public final synchronized String getName() { return name; }

	/**
	 * get the name of the plugin this instances
	 */
	public final synchronized String getPluginName() { return pluginName; }

    //***********************************************************************
    // Configuration API, Server API and Internal methods
    //***********************************************************************

    /**
     * Get the list of attributes. The attributes should correspond to the class
     * that this plugin instances.
     */
    public final synchronized String[] enumerateAttributes()
            throws AdminNotFoundException {
        // Opening failures and a missing MBean both end as AdminNotFoundException. For opening
        // failures the message is the IllegalArgumentException's toString, so it starts with that
        // class name.
        try {
            validatePluginAccessible();
            return getAttributesNameArray();
        } catch (IllegalArgumentException iae) {
            throw new AdminNotFoundException(iae.toString());
        }
    }

    /**
     * Get the info of an attribute of this plugin instance.
     */
    public final synchronized AdminAttributeInfo getAttributeInfo(String name)
            throws AdminNotFoundException {
        try {
            validatePluginAccessible();
            // Lookup is by exact, case-sensitive name among the MBean's attributes. Only the
            // description, type and access flags are copied out.
            MBeanAttributeInfo attributeInfo = getMBeanAttributeInfo(name);
            return new AttributeConfig(attributeInfo.getDescription(),
                                        attributeInfo.getType(),
                                        attributeInfo.isReadable(),
                                        attributeInfo.isWritable());
        } catch (IllegalArgumentException iae) {
            throw new AdminNotFoundException(iae.toString());
        }
    }

    /**
     * Get an attribute of this plugin instance.
     */
    public final synchronized Object getAttribute(String name)
            throws AdminNotFoundException {
        try {
            validatePluginAccessible();
            return getAttributeValue(name);
        } catch (IllegalArgumentException iae) {
            throw new AdminNotFoundException(iae.toString());
        }
    }

    /**
     * Set an attribute of this plugin instance.
     */
    public final synchronized void setAttribute(String name, Object value)
            throws AdminNotFoundException {
        try {
            validatePluginAccessible();
            // The value goes to the live MBean only. It reaches the XML when save next reads the
            // plugin back through retrievePluginConfiguration.
            setAttributeValue(name, value);
        } catch (IllegalArgumentException iae) {
            throw new AdminNotFoundException(iae.toString());
        }
    }

	/**
	 * returns the description of this plugin
	 */
	public final synchronized String getDescription() {
		return description;
	}

	/**
	 * sets the description of this plugin.  If null, will be saved as an
	 * empty string.
	 */
	public final synchronized void setDescription(String s) {
		description = (s != null ? s : "");
	}

    /**
     * Get the instantiated plugin.
     */
    public final synchronized Object getPlugin()
                throws AdminNotFoundException, PluginInstantiationException,
                         PluginLoaderException {
        // The plugin is instantiated lazily, once; later calls return the same object.
        if (pluginObject == null) {
            // pluginObject must be set before applyPluginConfiguration, which wraps and configures
            // that field.
            try {
                PluginConfig plugin = pluginFactory.openPlugin(pluginName);
                pluginObject = plugin.newPluginInstance();
                applyPluginConfiguration();
            } catch (AdminNotFoundException anfe) {
                // pluginObject is kept null on failure so the next call tries again.
                pluginObject = null;
                throw anfe;
            } catch (PluginInstantiationException pie) {
                pluginObject = null;
                throw pie;
            } catch (PluginLoaderException ple) {
                pluginObject = null;
                throw ple;
            }
        }
        return pluginObject;
    }

    /**
     * Ensures that the plugin object has been opened, thus ensuring that the
     * plugin is available for use. If it is not, an
     * IllegalArgumentException is thrown.
     */
    public void validatePluginAccessible() throws IllegalArgumentException {
        // Runs getPlugin, so the first admin call instantiates and configures the plugin. The
        // three checked opening failures become IllegalArgumentException naming the plugin, and
        // the admin methods turn that into AdminNotFoundException.
        try {
            getPlugin();
        } catch (AdminNotFoundException anfe) {
            throw new IllegalArgumentException("The plugin "
                                                + pluginName
                                                + " is not installed on the server");
        } catch (PluginInstantiationException pie) {
            throw new IllegalArgumentException("The plugin "
                                                + pluginName
                                                + " could not be created: "
                                                + pie.getMessage());
        } catch (PluginLoaderException ple) {
            throw new IllegalArgumentException("The plugin "
                                                + pluginName
                                                + " could not be loaded: "
                                                + ple.getMessage());
        }
    }

    /**
     * Save the state of this object into a portion of a config DOM document.
     * <P>
     * Generates a DOM of this object.  The name of the element is provided.
     * The use of this method is in the save operations for the Server
     * configuration.
     */
    protected final synchronized Element save(String objectElementName) {

        // get the latest state
        retrievePluginConfiguration();
        // The attribute list was just refreshed from the live plugin if one is open. Otherwise the
        // attributes from the last load are written unchanged.
        Element objectElement = new Element(objectElementName);
        List children = new ArrayList();
        objectElement.setAttribute(PLUGININSTANCE_NAME_ATTR, name);
        objectElement.setAttribute(PLUGININSTANCE_PLUGIN_NAME_ATTR, pluginName);
        // An empty description is left out, and load maps a missing one back to "".
        if (!description.equals("")) {
            Element child = new Element(DESCRIPTION_TAG);
            child.setText(description);
            children.add(child);
        }

        // iterate for each attribute
        for (Iterator iter = persistedAttributeList.iterator(); iter.hasNext();) {
            Attribute attr = (Attribute) iter.next();

            // startup mode attribute is not persisted, ignore
            if (attr != null && attr.getName().equalsIgnoreCase(STARTUP_MODE_ATTR_NAME))
                continue;

            // Null-valued attributes are left out entirely, so after a reload that attribute is
            // absent rather than null.
            Object v = attr.getValue();
            // skip whole attribute, there is a null value
            if (v == null)
                continue;

            String attrName = attr.getName();
            // The type written is the value's runtime class, not the MBean's declared type,
            // shortened to its alias. load maps the alias back with getFullType.
            String attrType = v.getClass().getName();
            String attrValue; // handle exception by not saving attribute
            // An attribute whose value cannot be encoded is omitted silently; the rest of the
            // element is still written.
            try {
                attrValue = AliasedTypes.encodeStringValue(attrType, v);
            } catch (Exception e) {
                // ignore, just do not persist
                continue;
            }
            attrType = AliasedTypes.getAliasType(attrType);
            Element child = new Element(ATTR_TAG);
            child.setAttribute(ATTR_NAME_ATTR, attrName);
            child.setAttribute(ATTR_TYPE_ATTR, attrType);
            // Only names marked sensitive at the last load are encrypted here. An attribute never
            // loaded with sensitive="true" is written as plain text.
            child = saveSensitiveAttribute(attrName, child, attrValue);
            children.add(child);
        }
        // Attribute order in the XML follows persistedAttributeList.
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
    protected final synchronized void load(Element objectElement,
                                            String objectElementName)
    throws ConfigFormatException {
        // This is checked before anything is read, so a wrong element leaves the object untouched.
        String s = objectElement.getName();
        if (! objectElementName.equals(s))
            throw new ConfigFormatException("Plugin Instance load " +
                "expected to find element " +
                "" + objectElementName + " but found " + s);

        // name
        s = objectElement.getAttributeValue(PLUGININSTANCE_NAME_ATTR);
        if (s == null || s.equals(""))
            throw new ConfigFormatException("Plugin Instance is " +
                            "missing a value for its " +
                            PLUGININSTANCE_NAME_ATTR + " attribute");
        // name and pluginName are replaced as soon as they validate. A later ConfigFormatException
        // for an attribute leaves these new names but the previous attribute list.
        this.name = s;

        // plugin attribute
        s = objectElement.getAttributeValue(PLUGININSTANCE_PLUGIN_NAME_ATTR);
        if (s == null || s.equals(""))
            throw new ConfigFormatException("Plugin Instance is " +
                                "missing a value for its " +
                                PLUGININSTANCE_PLUGIN_NAME_ATTR + " attribute");
        this.pluginName = s;

        // description
        s = objectElement.getChildText(DESCRIPTION_TAG);
        this.description = (s != null ? s : "");

        // now grab each attribute
        List children = objectElement.getChildren(ATTR_TAG);
        if (! children.isEmpty()) {
            // Attributes and sensitive names go into fresh containers and are stored only after
            // every child decodes, so a failure keeps the old ones.
            AttributeList attrList = new AttributeList();
            Vector sensitiveVector = new Vector();
            for (Iterator iter = children.iterator(); iter.hasNext();) {
                Element child = (Element) iter.next();
                String attrName = child.getAttributeValue(ATTR_NAME_ATTR);
                if (attrName == null)
                    throw new ConfigFormatException("Plugin Instance '"
                                + name + "' has an attribute without a name");
                String attrType = child.getAttributeValue(ATTR_TYPE_ATTR);
                if (attrType == null)
                    throw new ConfigFormatException("Plugin Instance '" + name
                                    + "' has an attribute '" + attrName
                                    + "' without a type");
                // decode the value now
                s = child.getAttributeValue(ATTR_NORMALIZE_ATTR);
                String attrValue;
                // Only the exact lowercase "true" turns normalizing on. getTextNormalize trims and
                // collapses whitespace runs to one space, e.g. "  a   b " becomes "a b".
                if (s != null && s.equals("true"))
                    attrValue = child.getTextNormalize();
                else
                    attrValue = child.getText();

                // Decryption must come before decoding, because the stored text of a sensitive
                // value is its encrypted form.
                attrValue = loadSensitiveAttribute(child, attrValue,
                                    sensitiveVector, attrName);

                // using the attrType, convert from the database/config string
                // rep to an object
                attrType = AliasedTypes.getFullType(attrType);
                Object o;
                try {
                    // attrType was expanded from the alias save writes to the full class name the
                    // decoder expects. Any decode failure rejects the whole load.
                    o = AliasedTypes.decodeStringValue(attrType, attrValue);
                } catch (Exception e) {
                    throw new ConfigFormatException("Plugin Instance '" + name
                                    + "' attribute '" + attrName
                                    + (sensitiveVector.contains(attrName) ? "" : "' value '" + attrValue)
                                    + "' cannot be decoded: "
                                    + (sensitiveVector.contains(attrName) ? e.getClass().getName() : e.getMessage()));
                }

                // attrName, attrType, attrValue should now be valid,
                // create the new attribute that we have
                attrList.add(new Attribute(attrName, o));
            }

            // now store the list coming from outside
            persistedAttributeList = attrList;
            sensitiveAttribsVector = sensitiveVector;
        } else {
            // invalidate the current list of persisted attributes if there
            // are none coming in
            persistedAttributeList = new AttributeList();
            // With no attr children, both attributes and sensitive names are cleared, so a later
            // save writes no attributes and encrypts nothing.
            sensitiveAttribsVector = new Vector();

        }
    }

    private String loadSensitiveAttribute(Element child, String attrValue,
                Vector sensitiveVector, String attrName) {
            // Only the exact lowercase "true" counts. The name is recorded so save encrypts this
            // attribute again.
            String sensitivity = child.getAttributeValue(ATTR_SENSITIVE);
            if (sensitivity != null && sensitivity.equals(SENSITIVE_TRUE)) {
                // yes it is sensitive, be sure to decode
                attrValue = PasswordUtil.checkAndDecrypt(attrValue);
                sensitiveVector.add(attrName);
            }
            return attrValue;
    }

    private Element saveSensitiveAttribute(String attrName, Element child,
                 String attrValue) {

            // contains uses equals, so matching against the names recorded by load is
            // case-sensitive.
            if (sensitiveAttribsVector.contains(attrName)) {
                // yes it is sensitive, be sure to encode
                child.setAttribute(ATTR_SENSITIVE, SENSITIVE_TRUE);
                child.setText(PasswordUtil.checkAndEncrypt(attrValue));
            } else {
                child.setText(attrValue);
            }
            return child;
    }

    /**
     * Inspects and adapts the plugin object if necessary, in order to ensure
     * that a consistent access interface is used. The first priority will
     * be to wrap the plugin in an <code>XMLModelMBean</code> and apply the
     * persisted attributes to it. If that is not possible, the persisted
     * attributes are handed to the plugin as properties if it supports
     * <code>ConfigurationSupport</code>.
     */
    private final void applyPluginConfiguration() {

        // attempt to construct the MBean and apply the attributes to it.
        try {
            // pluginMBean is assigned only after setAttributes succeeds. On any listed failure it
            // stays null and the plugin falls to the ConfigurationSupport route.
            XMLModelMBean mbean = new XMLModelMBean(pluginObject);
            // The persisted list is replaced by what setAttributes returns.
            persistedAttributeList = mbean.setAttributes(persistedAttributeList);
            // remember mbean since it is valid
            pluginMBean = mbean;
            return;
        } catch (MBeanException e) {
            // did not work, ignore
        } catch (RuntimeOperationsException e) {
            // did not work, ignore
        } catch (InstanceNotFoundException e) {
            // did not work, ignore
        } catch (DescriptorNotFoundException e) {
            // did not work, ignore
        } catch (DescriptorFormatException e) {
            // did not work, ignore
        }

        // if we get here, the MBean stuff did not work, so just set the
        // Properties object on it if it is ConfigurationSupport
        Properties props = encodeAttrsToProperties(persistedAttributeList);
        // A plugin that neither wraps as an MBean nor implements ConfigurationSupport receives no
        // configuration. pluginMBean stays null, so the admin attribute methods refuse it.
        if (pluginObject instanceof ConfigurationSupport) {
            ConfigurationSupport support = (ConfigurationSupport) pluginObject;
            // catch however, to prevent an ill-behaving plugin from
            // throwing its own exception
            try { support.setConfiguration(props);
            } catch (Exception e2) { /* ignore */ }
        }
    }

    /**
     * Retrieves the current plugin configuration for persisting. If the
     * plugin is managed through an MBean, it reads all readable and writable
     * attributes and stores them to the persistent list. Otherwise, if the
     * plugin supports <code>ConfigurationSupport</code>, it retrieves the
     * Properties it holds and stores them to the persistent list.
     * <p>
     * Changes the persistedAttributeList field as a side effect.
     */
    private final void retrievePluginConfiguration() {

        // the plugin is not defined, ignore
        if (pluginObject == null)
            return;

        // if the plugin goes the MBean route, then this must be valid
        if (pluginMBean != null) {
            MBeanInfo mbeanInfo = pluginMBean.getMBeanInfo();
            MBeanAttributeInfo[] attributes = mbeanInfo.getAttributes();
            // Only attributes both readable and writable are kept, since only those can be read
            // now and applied again through setAttributes on the next open.
            ArrayList list = new ArrayList<String>();
            for (int i = 0; i < attributes.length; i++) {
                MBeanAttributeInfo attr = attributes[i];
                if (attr.isReadable() && attr.isWritable())
                    list.add(attr.getName());
            }
            String[] attrNames = (String[]) list.toArray(new String[0]);
            // ensure non-empty array
            if (attrNames.length != 0)
                persistedAttributeList = pluginMBean.getAttributes(attrNames);
            else
                // nothing to persist, use an empty list
                persistedAttributeList = new AttributeList();

            return;
        }

        // the plugin went the ConfigurationSupport route, so save the
        // Properties that it gives out
        Properties props	= null;
        if (pluginObject instanceof ConfigurationSupport) {
            ConfigurationSupport support = (ConfigurationSupport) pluginObject;
            props = support.getConfiguration();
        }
        // With no ConfigurationSupport, or a null Properties, the persisted list is left as it
        // was, so the loaded attributes are saved unchanged.
        if (props != null) {
            persistedAttributeList = decodePropertiesToAttrs(props);
            return;
        }
    }

    /**
     * Converts the list of attributes into a Properties object
     * and returns it.
     */
    private final Properties encodeAttrsToProperties(AttributeList list) {
        Properties props = new Properties();
        // now put the attributes into properties
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            Attribute attr = (Attribute) iter.next();
            // Every value becomes its toString form, so ConfigurationSupport plugins receive only
            // strings; an Integer 8080 from the XML arrives as "8080".
            props.put(attr.getName(), attr.getValue().toString());
        }
        return props;
    }

    /**
     * Decodes the list of properties into a list of attributes and
     * returns that.
     */
    private final AttributeList decodePropertiesToAttrs(Properties props) {
        AttributeList list = new AttributeList();
        // now put the properties into attrs
        for (Enumeration enumeration = props.propertyNames();
                            enumeration.hasMoreElements(); ) {
            // propertyNames also yields keys from the Properties defaults, and getProperty
            // resolves them there. Values come back as Strings, so an attribute loaded as Integer
            // 8080 is saved with type String and text "8080".
            String name = (String) enumeration.nextElement();
            // use properties object directly
            String val = props.getProperty(name);
            list.add(new Attribute(name, val));
        }
        return list;
    }

    /**
     * Returns the array of attribute names from the MBean of the plugin.
     *
     * @throws AdminNotFoundException if there is no MBean supporting
     *                                a plugin
     */
    private final String[] getAttributesNameArray()
            throws AdminNotFoundException {
        // Unlike retrievePluginConfiguration, this lists every attribute, including read-only and
        // write-only ones.
        if (pluginMBean != null) {
            MBeanInfo mbeanInfo = pluginMBean.getMBeanInfo();
            MBeanAttributeInfo[] attributes = mbeanInfo.getAttributes();
            ArrayList list = new ArrayList<String>(attributes.length);
            for (int i = 0; i < attributes.length; i++) {
                MBeanAttributeInfo attr = attributes[i];
                list.add(attr.getName());
            }
            return (String[]) list.toArray(new String[0]);
        } else
            throw new AdminNotFoundException("Can not retrieve attribute");
    }

    /**
     * Returns the MBeanAttributeInfo object corresponding to the attribute
     * name argument from the MBean of the plugin.
     *
     * @param name the name of the atrribute
     * @throws AdminNotFoundException if there is no MBean supporting
     *                                a plugin
     */
    private final MBeanAttributeInfo getMBeanAttributeInfo(String name)
            throws AdminNotFoundException {
        if (pluginMBean != null) {
            MBeanInfo mbeanInfo = pluginMBean.getMBeanInfo();
            MBeanAttributeInfo[] attributes = mbeanInfo.getAttributes();
            for (int i = 0; i < attributes.length; i++) {
                MBeanAttributeInfo attr = attributes[i];
                if (name.equals(attr.getName()))
                    return attr;
            }
            throw new AdminNotFoundException("Attribute with the given name not found");
        } else
            throw new AdminNotFoundException("Can not retrieve attribute");
    }

    /**
     * Returns the Object value of the attribute name argument from the MBean of the plugin.
     *
     * @param name the name of the atrribute
     * @throws AdminNotFoundException if there is no MBean supporting
     *                                a plugin
     */
    private final Object getAttributeValue(String name)
            throws AdminNotFoundException {
        // Every failure of the MBean read surfaces as AdminNotFoundException carrying the cause's
        // toString.
        if (pluginMBean != null) {
            Object value = null;
            try {
                value = pluginMBean.getAttribute(name);
            } catch (AttributeNotFoundException anfe) {
                throw new AdminNotFoundException("Attribute with the given "
                                                + " name can not be retrieved: "
                                                + anfe.toString());
            } catch (MBeanException mbe) {
                throw new AdminNotFoundException("Attribute with the given "
                                                + " name can not be retrieved: "
                                                + mbe.toString());
            } catch (ReflectionException re) {
                throw new AdminNotFoundException("Attribute with the given "
                                                + " name can not be retrieved: "
                                                + re.toString());
            }
            return value;
        } else
            throw new AdminNotFoundException("Can not retrieve attribute");
    }

    /**
     * Set the attribute value to the given name and value argument.
     *
     * @param name the name of the atrribute
     * @param value the object value of the atrribute
     * @throws AdminNotFoundException if there is no MBean supporting
     *                                a plugin
     */
    private final void setAttributeValue(String name, Object value)
            throws AdminNotFoundException {
        // InvalidAttributeValueException is also reported as AdminNotFoundException, so callers
        // cannot tell a bad value from a missing attribute.
        if (pluginMBean != null) {
            try {
                pluginMBean.setAttribute(new Attribute(name, value));
            } catch (AttributeNotFoundException anfe) {
                throw new AdminNotFoundException("Attribute with the given "
                                                + "name and value can not be set: "
                                                + anfe.toString());
            } catch (MBeanException mbe) {
                throw new AdminNotFoundException("Attribute with the given "
                                                + "name and value can not be set: "
                                                + mbe.toString());
            } catch (ReflectionException re) {
                throw new AdminNotFoundException("Attribute with the given "
                                                + "name and value can not be set: "
                                                + re.toString());
            } catch (InvalidAttributeValueException iave) {
                throw new AdminNotFoundException("Attribute with the given "
                                                + "name and value can not be set: "
                                                + iave.toString());
            }
        } else
            throw new AdminNotFoundException("Can not retrieve attribute");
    }

} // end class
