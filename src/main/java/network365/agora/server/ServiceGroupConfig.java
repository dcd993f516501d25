package network365.agora.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import network365.agora.api.admin.AdminAlreadyExistsException;
import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.utils.ReadOnlyIterator;

import org.jdom.Element;

/** 
 *  Server configuration data that describes a service group. Instances
 *  of this class are accessed via
 *  {@link network365.agora.server.ServiceManagerConfig#openServiceGroup}.
 */
public final class ServiceGroupConfig {

    private ServerConfig serverConfig;
    private ServiceManagerConfig parent;
    private String name;
    /**
     * Maps names to their ServiceConfig. It must hold exactly the names in serviceList.
     */
    private HashMap serviceMap;
    /**
     * Names in registration order. save() writes services in this order, and the manager starts
     * them in it.
     */
    private List serviceList;

    static final String OBJECT_ELEMENT_NAME = "group";
    private static final String SERVICEGROUP_NAME_ATTR = "name";


    ServiceGroupConfig(ServerConfig serverConfig, 
		       ServiceManagerConfig parent,
		       String name) {
	this.serverConfig = serverConfig;
	this.parent = parent;
	this.name = name;
	serviceMap = new HashMap();
	serviceList = Collections.synchronizedList(new ArrayList());
    }


    /** 
     *  Return the name of this service group.
     */
    public final synchronized String getName() {
	return name;
    }


    /** 
     *  Open an existing service for administration. Modifications to
     *  the returned ServiceConfig will also modify the configuration
     *  held by this ServiceGroupConfig.
     *
     *  @param name the name of the service to open.
     *
     *  @return an object for administering the service.
     *
     *  @throws AdminNotFoundException if no service exists with the
     *  given name.
     */
    public synchronized ServiceConfig openService(String name) 
	throws AdminNotFoundException {
	ServiceConfig.validateName(name);

	ServiceConfig service = (ServiceConfig) serviceMap.get(name);

	if(service == null)
	    throw new AdminNotFoundException("Service " + name + 
					     " does not exist");

	return service;
    }


    /** 
     *  Create a new service and add it to this service group.
     *
     *  @param name the name of the new service
     *  @param pluginName the plugin that defines the behaviour of this service.
     *
     *  @return an object for administering the new service.
     *
     *  @throws AdminAlreadyExistsException if a service already exists
     *  with the specified name.
     */
    public synchronized ServiceConfig createService(String name, 
						    String pluginName) 
	throws AdminAlreadyExistsException {
	ServiceConfig.validateName(name);
	PluginConfig.validateName(pluginName);

	ServiceConfig service = null;
	
        // Create the new service and validate it's plugin.
	service = new ServiceConfig(serverConfig, this, name, pluginName);
	// The plugin is checked before registering. If the check throws, the group is left unchanged.
	service.validatePluginAccessible(); 

	// Add the service to our directory
	registerService(service);

	return service;
    }


    /** 
     *  Delete an existing service from this service group.
     *
     *  @param name the name of the service to be deleted.
     *
     *  @throws AdminNotFoundException if no service exists with the
     *  specified name.
     */
    public synchronized void deleteService(String name) 
	throws AdminNotFoundException {
	ServiceConfig.validateName(name);
        
	ServiceConfig service = (ServiceConfig) serviceMap.get(name);

	if(service == null) 
	    throw new AdminNotFoundException("Service " + name + 
					     " does not exist");

	// stop the service

	service.stop();

	// remove the service from the directory

	serviceMap.remove(service.getName());
	// Relies on the list holding every name in the map. A missing name would give index -1 here.
	serviceList.remove(serviceList.indexOf(service.getName()));
    }


    /** 
     *  Return an Iterator containing the name of every service
     *  in this service group. The names are strings, and the iterator
     *  is read-only.
     *
     *  @return a read-only Iterator containing one entry for each
     *  service.
     */
    public synchronized Iterator getServiceNameIterator() {
	return new ReadOnlyIterator(new ArrayList(serviceList).iterator());
    }


    /**
     * Service groups follow the same naming rules as services.
     */
    static boolean isValidName(String aName) {
	return ServiceConfig.isValidName(aName);
    }


    /** 
     *  Return an XML element (JDOM Element object) with the same name
     *  as the OBJECT_ELEMENT_NAME constant, which contains all the
     *  state for this configuration. Successfully loading the element
     *  in a new ServiceGroupConfig object will result in an identical
     *  object.
     */
    synchronized Element save() {
	Element e = new Element(OBJECT_ELEMENT_NAME);
	List objectElements = new ArrayList();

	// Set name attribute for this element

	e.setAttribute(SERVICEGROUP_NAME_ATTR, name);

	// Construct and link children of this element

	Iterator iter = serviceList.iterator();
	while(iter.hasNext()) {
	    String serviceName = (String) iter.next();
	    ServiceConfig service = null;
	    try {
		// Names come from serviceList. One with no map entry is skipped rather than failing the
		// whole save.
		service = openService(serviceName);
	    } catch(AdminNotFoundException ex) {
		continue;
	    }
	    Element child = service.save();
	    objectElements.add(child);
	}
	e.setChildren(objectElements);

	return e;
    }


    /** 
     *  This method will load this object with the same state as the
     *  object that was previously saved.  Loading is only successful
     *  if the object's name attribute is successfully loaded.
     *  Services that already exist or have invalid names are ignored.
     *
     *  @throws ConfigFormatException if the element does not
     *  represent a valid state.
     */
    synchronized void load(Element element) throws ConfigFormatException {
        // element should be of type OBJECT_ELEMENT_NAME
        String elementName = element.getName();
        if(!OBJECT_ELEMENT_NAME.equals(elementName))
            throw new ConfigFormatException("Service Group load expected" +
                " to find element " + OBJECT_ELEMENT_NAME + " but found" + 
                " " + elementName);
        
	// Load the name of object
        String aName = element.getAttributeValue(SERVICEGROUP_NAME_ATTR);
        if((aName == null) || aName.equals(""))
            throw new ConfigFormatException("Service Group is missing a" + 
                " value for its " + SERVICEGROUP_NAME_ATTR + " attribute");
	// The name is replaced only after both checks pass, so a rejected element leaves the old name.
	name = aName;

	// Load any children of this object
        List children = element.getChildren(ServiceConfig.OBJECT_ELEMENT_NAME);
        Iterator iter = children.iterator();
	while(iter.hasNext()) {
	    Element child = (Element) iter.next();
	    // Empty name and plugin are placeholders that load() fills in from the child element.
	    ServiceConfig service = new ServiceConfig(serverConfig, this, "", "");
            // A ConfigFormatException here ends the group's load. Services registered from earlier
            // children stay registered.
            service.load(child);

	    // The first service with a given name wins; later duplicates and invalid names are dropped
	    // silently.
	    try {
		registerService(service);
	    } catch(AdminAlreadyExistsException ex) {
		// ignore child service
	    } catch(IllegalArgumentException ex) {
		// ignore service with illegal name
	    }
	}
    }


    private void registerService(ServiceConfig service) 
	throws AdminAlreadyExistsException {

	// Is it's name valid      
	String name = service.getName();
	// Unchecked, so load() has to catch it separately from AdminAlreadyExistsException.
	if(!ServiceConfig.isValidName(name))
	    throw new IllegalArgumentException("Service name '"+name+
					       "' contains invalid characters");

	// Does an object with the same name already exist
	if(((ServiceConfig)serviceMap.get(name)) != null)
	    // This object already exists
	    throw new AdminAlreadyExistsException("Service name '" + name + 
						  "' already exists");

	// The rollback keeps serviceMap and serviceList holding the same names if either insert fails.
	try {
	    // Add to data structures
	    serviceMap.put(name, service);
	    serviceList.add(name);
	} catch(Throwable t) {
	    // Some kind of unexpected error 
	    // # Remove mapping from maps and lists if it exists
	    // # Throw an exception of type RuntimeException
            int index = serviceList.indexOf(name);
            if(index >= 0) {
                serviceList.remove(index);
            }
	    serviceMap.remove(name);
	    throw new RuntimeException("Unexpected error registering Service"+
				       " name '" + name + "': " + 
				       t.toString());
        }
    }

}
