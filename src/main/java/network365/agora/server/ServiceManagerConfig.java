package network365.agora.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import network365.agora.api.admin.AdminAlreadyExistsException;
import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.utils.ParameterCheck;
import network365.agora.utils.ReadOnlyIterator;

import org.jdom.Element;

/** 
 *  The object used to administer all the services configured for the
 *  server.
 */
public final class ServiceManagerConfig {

    private ServerConfig serverConfig;
    private HashMap serviceGroupMap;
    /**
     * Group names in registration order. This fixes the save order and the start and stop order.
     */
    private List serviceGroupList;

    static final String OBJECT_ELEMENT_NAME = "services";
    private static final String FORMAT_VERSION_ATTR = "version";
    /**
     * Written as "1.0" by save(). load() does not read the version.
     */
    private static final int FORMAT_VERSION_MAJOR = 1;
    private static final int FORMAT_VERSION_MINOR = 0;


    ServiceManagerConfig(ServerConfig serverConfig) {
	this.serverConfig = serverConfig;
	serviceGroupMap = new HashMap();
        serviceGroupList = Collections.synchronizedList(new ArrayList());
    }


    /** 
     *  Open an existing service group for administration.
     *  Modifications to the returned ServiceGroupConfig
     *  will also modify the configuration
     *  held by this ServiceManagerConfig.
     *
     *  @param name the name of the service group to open.
     *
     *  @throws AdminNotFoundException if no service group exists with
     *  the given name.
     */
    public synchronized ServiceGroupConfig openServiceGroup(String name) 
	throws AdminNotFoundException {
	ParameterCheck.isNotNull(name, "name");
	ServiceGroupConfig serviceGroup = (ServiceGroupConfig) serviceGroupMap.get(name);

	if(serviceGroup == null)
	    throw new AdminNotFoundException("Service Group " + name + 
					     " does not exist");

	return serviceGroup;
    }


    /** 
     *  Create a new service group and add it to this
     *  ServiceManagerConfig.
     *
     *  @param name the name of the new service group
     *
     *  @throws AdminAlreadyExistsException if a service group already exists
     *  with the specified name.
     */
    public synchronized ServiceGroupConfig createServiceGroup(String name) 
	throws AdminAlreadyExistsException {
	ParameterCheck.isNotNull(name, "name");

	// A new group starts with no services.
	ServiceGroupConfig serviceGroup = new ServiceGroupConfig(serverConfig,
								 this,
								 name);

	// Add the service group to our directory
	registerServiceGroup(serviceGroup);
	return serviceGroup;
    }


    /** 
     *  Delete an existing service group from the ServiceManagerConfig.
     *
     *  @param name the name of the service group to be deleted.
     *
     *  @throws AdminNotFoundException if no service group exists with
     *  the specified name.
     */
    public synchronized void deleteServiceGroup(String name) 
	throws AdminNotFoundException {
	ParameterCheck.isNotNull(name, "name");
        
	ServiceGroupConfig serviceGroup = (ServiceGroupConfig) serviceGroupMap.get(name);

	if(serviceGroup == null) 
	    throw new AdminNotFoundException("Service Group " + name + 
					     " does not exist");

	// stop the services in the service group
	for(Iterator serviceIter = serviceGroup.getServiceNameIterator(); 
	    serviceIter.hasNext(); ) {
	    String serviceName = (String) serviceIter.next();
	    // A name without an entry is skipped, so the remaining services still get stopped.
	    try {
		ServiceConfig service = serviceGroup.openService(serviceName);
		service.stop();
	    } catch(AdminNotFoundException ex) {
		continue;
	    }
	}

	// remove the service group from the directory

	serviceGroupMap.remove(serviceGroup.getName());
	// The group's services are stopped but stay inside the removed group object.
	serviceGroupList.remove(serviceGroupList.indexOf(serviceGroup.getName()));
    }


    /** 
     *  Return an Iterator containing the name of every service group
     *  on this server. The names are strings, and the iterator is
     *  read-only.
     *
     *  @return a read-only Iterator containing one entry for each
     *  service group.
     */
    public synchronized Iterator getServiceGroupNameIterator() {
	return new ReadOnlyIterator(new ArrayList(serviceGroupList).iterator());
    }


    /** 
     *  Start all the services that are configured for autostart.
     */
    public synchronized void startAllServices() {
	// Snapshot in group order, then service order within each group.
	ServiceConfig[] services = getAllServices();

	for(int i = 0; i < services.length; i++) {
	    ServiceConfig s = services[i];
	    // Failures are ignored so that one service cannot keep the rest from starting. start() has
	    // already logged them.
	    try {
		// startup mode 0 is automatic
		if(s.getStartupMode() == 0)
		    s.start();
	    } catch(Exception e) {
	    }
	}
    }



    /** 
     *  Stop all the running services.
     */
    public synchronized void stopAllServices() {
	ServiceConfig[] services = getAllServices();
	// Runs in reverse, so services stop in the opposite order to startAllServices().
	for(int i = services.length - 1; i >= 0; i--) {
	    ServiceConfig s = services[i];
	    try {
		// One failing stop does not keep the others from stopping.
		s.stop();
	    } catch(Exception e) {
	    }
	}
    }


    /**
     * The naming rules for services and groups come from ServerConfig.
     */
    static boolean isValidName(String name) {
	return ServerConfig.isValidName(name);
    }


    /** 
     *  Return an XML element (JDOM Element object) with the same name
     *  as the OBJECT_ELEMENT_NAME constant, which contains all the
     *  state for this configuration. Successfully loading the element
     *  in a new ServiceManagerConfig object will result in an
     *  identical object.
     */
    synchronized Element save() {
	Element e = new Element(OBJECT_ELEMENT_NAME);
	List objectElements = new ArrayList();

	// Set version attribute for this element

	StringBuffer sb = new StringBuffer(64);
	// With major 1 and minor 0, the attribute is "1.0".
	sb.append(FORMAT_VERSION_MAJOR);
	sb.append('.');
	sb.append(FORMAT_VERSION_MINOR);
	e.setAttribute(FORMAT_VERSION_ATTR, sb.toString());

	// Construct and link children of this element

	Iterator iter = serviceGroupList.iterator();
	while(iter.hasNext()) {
	    String serviceGroupName = (String) iter.next();
	    ServiceGroupConfig serviceGroup = null;
	    try {
		// Calls back into a synchronized method on this object. The lock is re-entrant, so this
		// does not block.
		serviceGroup = openServiceGroup(serviceGroupName);
	    } catch(AdminNotFoundException ex) {
		continue;
	    }
	    Element child = serviceGroup.save();
	    objectElements.add(child);
	}
	e.setChildren(objectElements);

	return e;
    }


    /** 
     *  This method will load this object with the same state as the
     *  object that was previously saved.  Service groups that already
     *  exist or have invalid names are ignored.
     *
     *  @throws ConfigFormatException if the element does not
     *  represent a valid state.
     */
    synchronized void load(Element element) throws ConfigFormatException {
	String elementName = element.getName();
        if(!OBJECT_ELEMENT_NAME.equals(elementName))
            throw new ConfigFormatException("Service manager load expected" +
                " to find element " + OBJECT_ELEMENT_NAME + " but found" + 
                " " + elementName);
        
	// Load any children of this object
        List children = element.getChildren(ServiceGroupConfig.OBJECT_ELEMENT_NAME);
        Iterator iter = children.iterator();
	while(iter.hasNext()) {
	    Element child = (Element) iter.next();
	    // The empty name is a placeholder. A ConfigFormatException from the child ends the load,
	    // and groups registered earlier stay.
	    ServiceGroupConfig serviceGroup = new ServiceGroupConfig(serverConfig, this, "");
            serviceGroup.load(child);

	    try {
		// The first group with a given name wins; duplicates and invalid names are dropped
		// silently.
		registerServiceGroup(serviceGroup);
	    } catch(AdminAlreadyExistsException ex) {
		// ignore child service group
	    } catch(IllegalArgumentException ex) {
		// ignore service group with illegal name
	    }
	}
    }


    private void registerServiceGroup(ServiceGroupConfig serviceGroup)
	throws AdminAlreadyExistsException {

	// Is it's name valid      
	String name = serviceGroup.getName();
	// Unchecked, so load() catches it separately from AdminAlreadyExistsException.
	if(!ServiceGroupConfig.isValidName(name))
	    throw new IllegalArgumentException("Service Group name '" + name +
					       "' contains invalid characters");

	// Does an object with the same name already exist
	if(((ServiceGroupConfig)serviceGroupMap.get(name)) != null)
	    // This object already exists
	    throw new AdminAlreadyExistsException("Service Group name '" + 
						  name + "' already exists");

	// The rollback keeps serviceGroupMap and serviceGroupList holding the same names if either
	// insert fails.
	try {
	    // Add to data structures
	    serviceGroupMap.put(name, serviceGroup);
	    serviceGroupList.add(name);
	} catch(Throwable t) {
	    // Some kind of unexpected error 
	    // # Remove mapping from maps and lists if it exists
	    // # Throw an exception of type RuntimeException
            int index = serviceGroupList.indexOf(name);
            if(index >= 0) {
                serviceGroupList.remove(index);
            }
	    serviceGroupMap.remove(name);
	    throw new RuntimeException("Unexpected error registering Service"+
				       " Group name '" + name + "': " + 
				       t.toString());
        }
    }



   /**
    * Collects every service into an array so callers can loop over it, even in reverse. Names with
    * no entry are skipped.
    */
   private ServiceConfig[] getAllServices() {
	ArrayList list = new ArrayList();

	for(Iterator groupIter = getServiceGroupNameIterator(); 
	    groupIter.hasNext(); ) {
	    String groupName = (String) groupIter.next();

	    try {
		ServiceGroupConfig serviceGroup = openServiceGroup(groupName);
		for(Iterator serviceIter = serviceGroup.getServiceNameIterator(); 
		    serviceIter.hasNext(); ) {
		    String serviceName = (String) serviceIter.next();
		    try {
			ServiceConfig service = serviceGroup.openService(serviceName);
			list.add(service);
		    } catch(AdminNotFoundException ex) {
			continue;
		    }
		}
	    } catch(AdminNotFoundException ex) {
		continue;
	    }
	}

	// Returns an empty array, not null, when there are no services.
	return (ServiceConfig[])list.toArray(new ServiceConfig[0]);
    }

}
