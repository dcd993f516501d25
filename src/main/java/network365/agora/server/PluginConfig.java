package network365.agora.server;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import network365.agora.utils.ParameterCheck;

import org.jdom.Element;

/**
 * Holds configuration information specific to a single plugin.
 * <p>
 * Instances may be used concurrently by multiple threads.
 */
public class PluginConfig
{
  /**
   * Plugin status (the plugin class has not been loaded).
   */
  public static final int STATUS_NOT_LOADED = 0;
  /**
   * Plugin status.
   */
  public static final int STATUS_OK = 1;
  /**
   * Plugin status (such plugins cannot currently be instantiated).
   */
  public static final int STATUS_ERROR = 2;


  /**
   * An empty parameter list selects the public no-argument constructor.
   */
  private static final Class[] ctorSignature = new Class[0];

  private PluginsConfig parent;
  private String name;
  private String description;
  private String className;

  private int status;
  private String statusString;
  /**
   * Set only after a successful validation. Null means not yet loaded, reset by load(), or cleared
   * after a loader failure.
   */
  private Constructor pluginCtor;
  /**
   * Null means no interface is required.
   */
  private Class checkInterface;


  //XML element and attribute names:
  static final String OBJECT_ELEMENT_NAME = "plugin";
  private static final String PLUGIN_NAME_ATTR = "name";
  private static final String PLUGIN_CLASS_ATTR = "class";
  private static final String DESCRIPTION_ELEM = "description";


  /**
   * Construct an object for a plugin. If checkInterface is non-null, then the plugin class 
   * must implement that interface (or a parent class must) for the plugin to be considered valid when loaded.
   */
  protected PluginConfig(PluginsConfig parent, String name, String className, Class checkInterface)
  {
    this.parent = parent;
    this.name = name;
    this.className = className;
    this.status = STATUS_NOT_LOADED;
    statusString = "";
    description = "";
    this.checkInterface = checkInterface;
  }


  /**
   * Static method to validate a plugin name.
   * @param name   The name to be validated.
   * @return  true if the name is valid.
   */
  public static boolean isValidName(String name)
  {
    return ServerConfig.isValidName(name);
  }


  /**
   * Static method to validate a plugin name.
   * @param name   The name to be validated.
   * @exception IllegalArgumentException if the name is invalid.
   */
  public static void validateName(String name)
  {
    ParameterCheck.isNotNull(name, "name");
    if (!isValidName(name)) {
      throw new IllegalArgumentException("Plugin name '" + name + "' contains invalid characters");
    }
    // The trimmed value is used only for this check. A name that passes the character check but is
    // all blanks is still rejected.
    name = name.trim();
    if (name.equals("")) {
      throw new IllegalArgumentException("Plugin name cannot be empty");
    }
  }


  /**
   * Returns the name of this plugin.
   */
  public synchronized String getName()
  {
    return name;
  }


  /**
   * Returns the name of the class for this plugin.
   */
  public synchronized String getClassName()
  {
    return className;
  }


  /**
   * Returns the status (not loaded, error or OK) of this plugin.
   */
  public synchronized int getStatus()
  {
    return status;
  }


  /**
   * Returns a human readable string for the current status.
   */
  public synchronized String getStatusString()
  {
    switch (status) {
    case STATUS_NOT_LOADED:
      return "Not loaded.";
    case STATUS_OK:
      return "OK";
    case STATUS_ERROR:
      return "Error: " + statusString;
    default:
      // Covers status values outside the three constants.
      return (statusString != null) ? statusString : "";
    }
  }


  public synchronized String getDescription()
  {
    return description;
  }


  public synchronized void setDescription(String s)
  {
    description = (s != null) ? s : "";
  }


  /**
   * Creates and returns a new instance of this plugin.
   * 
   * @exception PluginInstantiationException If the plugin could not be constructed at all, or if 
   * the class constructor throws an instantiation exception. To get access to the original exception 
   * (if from the class constructor) use getCause().
   * @exception PluginLoaderException If the class wasn't found or could not be loaded.
   */
  public synchronized Object newPluginInstance() throws PluginInstantiationException, PluginLoaderException
  {
    try {
      // Only the first call, or the first after a reset, loads and validates the class. Later
      // calls reuse the cached constructor.
      if (pluginCtor == null) {
        loadAndValidatePlugin();
        // Status becomes OK only after validation has passed.
        setStatus(STATUS_OK);
      }
      try {
        return pluginCtor.newInstance();
      } catch (IllegalAccessException e) {
        //Will not happen - checked in loadAndValidatePlugin().
        throw new PluginLoaderException("Unvalidated IllegalAccessException", e);
      } catch (IllegalArgumentException e) {
        //Will not happen - checked in loadAndValidatePlugin().
        throw new PluginLoaderException("Unvalidated IllegalArgumentException", e);
      } catch (InstantiationException e) {
        //Will not happen - checked in loadAndValidatePlugin().
        throw new PluginLoaderException("Unvalidated InstantiationException", e);
      } catch (InvocationTargetException e) {
        // Failures inside the plugin's own constructor are not loader failures. Status stays OK
        // and the cached constructor is kept for the next call.
        throw new PluginInstantiationException("Class constructor failed for "
            + pluginCtor.getDeclaringClass().getName(), e);
      } catch (ExceptionInInitializerError e) {
        throw new PluginInstantiationException("Class initialization failed for "
            + pluginCtor.getDeclaringClass().getName(), e);
      } catch (Throwable t) {
        throw new PluginInstantiationException("Unexpected exception instantiating "
            + pluginCtor.getDeclaringClass().getName(), t);
      }
    } catch (PluginLoaderException e) {
      // Only loader failures mark the plugin as in error. Clearing the constructor makes the next
      // call reload from scratch.
      setStatus(STATUS_ERROR, e.getMessage());
      pluginCtor = null;
      throw e;
    }
  }


  //-----------------------------------------------------------------------------
  // package-private methods used by PluginsConfig:

  synchronized Element save()
  {
    Element objectElement = new Element(OBJECT_ELEMENT_NAME);
    List children = new ArrayList();

    objectElement.setAttribute(PLUGIN_NAME_ATTR, name);
    objectElement.setAttribute(PLUGIN_CLASS_ATTR, className);
    // An empty description is left out of the XML, and load() maps a missing one back to "".
    if (!description.equals("")) {
      Element child = new Element(DESCRIPTION_ELEM);
      child.setText(description);
      children.add(child);
    }
    // Replaces any children the element already had.
    objectElement.setChildren(children);
    return objectElement;
  }


  synchronized void load(Element objectElement) throws ConfigFormatException
  {
    String s = objectElement.getName();
    if (!OBJECT_ELEMENT_NAME.equals(s)) {
      throw new ConfigFormatException("Plugin load expected to find element " + OBJECT_ELEMENT_NAME
          + " but found " + s);
    }

    s = objectElement.getAttributeValue(PLUGIN_NAME_ATTR);
    if ((s == null) || s.equals("")) {
      throw new ConfigFormatException("Plugin is missing a value for its " + PLUGIN_NAME_ATTR + " attribute");
    }
    //Ok, valid name
    name = s;

    s = objectElement.getAttributeValue(PLUGIN_CLASS_ATTR);
    if ((s == null) || s.equals("")) {
      throw new ConfigFormatException("Plugin is missing a value for its " + PLUGIN_CLASS_ATTR + " attribute");
    }
    //Ok, valid class name
    className = s;
    // A newly loaded class name discards the cached constructor and status, so the next
    // newPluginInstance loads the new class.
    pluginCtor = null;
    setStatus(STATUS_NOT_LOADED);

    List children = objectElement.getChildren(DESCRIPTION_ELEM);
    if (children.size() <= 0) {
      //description missing
      s = null;
    }
    else {
      //Take the first encountered <description> element
      Element child = (Element)children.get(0);
      // Only the first description is used. JDOM's normalized text trims it and collapses internal
      // whitespace.
      s = child.getTextNormalize();
    }
    description = (s != null) ? s : "";
  }


  //-----------------------------------------------------------------------------
  // non-public methods for internal use:

  private void setStatus(int s, String msg)
  {
    status = s;
    statusString = (msg != null) ? msg : "";
  }


  private void setStatus(int s)
  {
    setStatus(s, null);
  }


  private void loadAndValidatePlugin() throws PluginLoaderException
  {
    // Cleared first, so any failure below leaves no constructor behind.
    pluginCtor = null;

    Class cls;
    try {
      // Class.forName also initializes the class. Errors from static initialization are
      // LinkageErrors and so become loader exceptions here.
      cls = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new PluginLoaderException("The class could not be found", e);
    } catch (LinkageError e) {
      throw new PluginLoaderException("There was a linkage error loading the class", e);
    }

    // These checks reject types that have no instances to construct.
    if (cls.isInterface()) {
      throw new PluginLoaderException("The class " + className + " is an interface");
    }
    if (cls.isArray()) {
      throw new PluginLoaderException("The class " + className + " is an array");
    }
    if (cls.isPrimitive()) {
      throw new PluginLoaderException("The class " + className + " is a primitive type");
    }
    int mods = cls.getModifiers();
    if (Modifier.isAbstract(mods)) {
      throw new PluginLoaderException("The class " + className + " is abstract");
    }
    if (checkInterface != null) {
      //Search the class and its superclasses for the required interface
      Class scan = cls;
      // Checks the interfaces listed directly on the class or on a superclass. An interface that
      // extends the required interface also matches.
      while (true) {
        Class[] ifaces = scan.getInterfaces();
        int i = 0;
        while ((i < ifaces.length) && !(checkInterface.isAssignableFrom(ifaces[i])))
          i++;
        // A match ends the search with scan non-null. Scan becomes null only after passing the top
        // of the class hierarchy.
        if (i != ifaces.length) {
          break;
        }
        scan = scan.getSuperclass();
        if (scan == null) {
          break;
        }
      }
      if (scan == null) {
        throw new PluginLoaderException("The class " + className + " does not implement the required interface "
            + checkInterface.getName());
      }
    }

    Constructor ctor = null;

    try {
      // Requires a public constructor that takes no arguments.
      ctor = cls.getConstructor(ctorSignature);
    } catch (NoSuchMethodException e) {
      throw new PluginLoaderException("The class " + className + " does not have a suitable public constructor", e);
    } catch (SecurityException e) {
      throw new PluginLoaderException("A security error ocurred getting the constructor for class " + className, e);
    }

    mods = ctor.getModifiers();

    if (!Modifier.isPublic(mods)) {
      throw new PluginLoaderException("The constructor for class " + className + " is not publicly accessible");
    }
    if (Modifier.isAbstract(mods)) {
      throw new PluginLoaderException("The constructor for class " + className + " is abstract");
    }

    // Assigned only after every check has passed.
    pluginCtor = ctor;
  }
}
