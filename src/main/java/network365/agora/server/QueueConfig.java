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
 * Configuration of one queue within an account: its description, routing priority and address
 * acceptors keyed by name. Mutating methods lock on this object.
 */
public final class QueueConfig extends NotifyingConfig {
	
	//==========================================================================
	// PUBLIC CONSTANTS AND ENUMS
	//==========================================================================
	
	/**
	 * Default value for routing priority
	 */
	public static final int ROUTING_PRIORITY_DEFAULT = 50;

	
	
	//==========================================================================
	// INSTANCE DATA
	//==========================================================================
	
	//Reference to the Server Configuration
	private ServerConfig serverConfig;
	
	/** reference to the AccountConfig object that owns this object */
	private AccountConfig parent;
	
	//Name of this Queue
	private String name;
	
	//Description text for this Queue
	private String description;
	
	//routing priority
	private int routingPriority;
	
	//Map of Address Acceptors
	private HashMap acceptorMap;
	
	//Sorted Set of Address Acceptor names
	private SortedSet sortedAcceptorNameSet;
	

	
	//==========================================================================
	// XML CONSTANTS
	//==========================================================================
	
	/**
	 * XML object element name
	 */
	static final String OBJECT_ELEMENT_NAME		= "queue";
	
	/**
	 * XML constant for the name attribute of a queue element
	 */
	private static final String QUEUE_NAME_ATTR	= "name";
	
	/**
	 * XML constant for the routing priority attribute of a queue element
	 */
	private static final String QUEUE_PRIORITY_ATTR = "priority";
	
	/**
	 * XML constant for the description child element of a queue element
	 */
	private static final String DESCRIPTION_ELEM = "description";
	
	

	//==========================================================================
	// CONSTRUCTOR
	//==========================================================================
	
	QueueConfig(ServerConfig serverConfig, AccountConfig parent, String name) {
		this.serverConfig = serverConfig;
		this.parent = parent;
		this.name = name;
		
		this.description = "";

		this.routingPriority = ROUTING_PRIORITY_DEFAULT;

		this.acceptorMap = new HashMap();
		// acceptorMap and sortedAcceptorNameSet must always hold the same names. The set gives
		// name-ordered listing and save order.
		this.sortedAcceptorNameSet = Collections.synchronizedSortedSet(new TreeSet());
	}
	
	

	//==========================================================================
	// PUBLIC STATIC METHODS
	//==========================================================================
	
	
	
	/**
	 * Check whether the specified name can be used for a Queue.
	 * @return true if the supplied name is valid
	 */
	public static boolean isValidName(final String name) {
		//ask the AccountManagerConfig if a name is valid, we use it in this case because
		//both managers and queues use this
		return AccountManagerConfig.isValidName(name);
	}




	/**
	 * Check specified Queue name and throw an exception if it is not valid. We consider
	 * a name to be valid if it can be used for a Queue.
	 * @throws IllegalArgumentException if the supplied name is not valid
	 */
	public static void validateName(String name) {
		//check it is not null
		ParameterCheck.isNotNull(name, "name");
		
		//check for invalid characters
		if (!isValidName(name)) {
			throw new IllegalArgumentException("Queue name '" + name + "' contains invalid characters");
		}
		
		//ensure that it contains something
		name = name.trim();
		// The name is trimmed only for this check. A name of only whitespace is rejected if
		// isValidName() lets it through, and the caller's value is not altered.
		if (name.equals("")) {
			throw new IllegalArgumentException("Queue name cannot be empty");
		}
	}
	
	
	
	//==========================================================================
	// PUBLIC INSTANCE METHODS
	//==========================================================================
	
	public String getName() {
		return name;
	}





	public synchronized String getDescription() {
		return description;
	}





	public synchronized void setDescription(final String description) {
		// null is stored as "" so that save() can call equals() on the description without a null
		// check.
		this.description = description != null ? description : "";
	}
	
	
	

	public synchronized int getRoutingPriority() {
		return routingPriority;
	}




	public synchronized void setRoutingPriority(final int priority) {
		// The routing registry is refreshed only when the value really changes. Setting the same
		// priority again costs nothing.
		boolean changed = this.routingPriority != priority;
		this.routingPriority = priority;
		//if routing priority has changed, then update the routing registry
		if (changed) {
			RoutingRegistry.update();
		}
	}




	/**
	 * opens and returns the named Address Acceptor contained in this object
	 * @param acceptorName name of the Address Acceptor to open
	 * @return the Address Acceptor config object
	 * @throws AdminNotFoundException if the Address Acceptor name does't exist
	 */
	public synchronized AddressAcceptorConfig openAddressAcceptor(final String acceptorName) throws AdminNotFoundException {
		network365.agora.server.AddressAcceptorConfig.validateName(acceptorName);
		AddressAcceptorConfig acceptor = (AddressAcceptorConfig) acceptorMap.get(acceptorName);
		if (acceptor == null) {
			throw new AdminNotFoundException("Address Acceptor " + acceptorName + " does not exist");
		} else {
			return acceptor;
		}
	}




	/**
	 * Create a new Address Acceptor within this Queue
	 * @param acceptorName Name of Address Acceptor to create
	 * @param pluginName plugin that this Address Acceptor will use
	 * @throws AdminAlreadyExistsException if the Address Acceptor name is already taken
	 */
	public synchronized AddressAcceptorConfig createAddressAcceptor(final String acceptorName, final String pluginName) throws AdminAlreadyExistsException {
		//validate the name of the Address Acceptor
		network365.agora.server.AddressAcceptorConfig.validateName(acceptorName);
		
		//validate the plugin name
		network365.agora.server.PluginConfig.validateName(pluginName);
		
		// The acceptor is registered only after the plugin check. A failure there leaves both
		// collections untouched.
		AddressAcceptorConfig acceptor = new AddressAcceptorConfig(serverConfig, this, acceptorName, pluginName);
		
		//validate the plugin
		acceptor.validatePluginAccessible();
		
		//add to the maps
		registerAddressAcceptor(acceptor);

		//update routing registry
		RoutingRegistry.update();
		
		//notify the event listener
		try {
			// If a listener throws, the acceptor is deleted again and the error is passed on to
			// the caller. The deletion also updates the registry and sends a delete notification.
			notifyChildCreated(acceptorName);
		} catch (Exception e) {
			//not much we can do here, except to remove what we just created
			try {
				deleteAddressAcceptor(acceptorName);
			} catch (AdminNotFoundException anfe) {}
			throw new RuntimeException("Unexpected error creating " +
					"Address Acceptor name '" + acceptorName + "': " + e.toString());
		}
		
		//return the config object
		return acceptor;
	}
	
	
	
	
	
	/**
	 * deletes the specified Address Acceptor from this Queue
	 * @param acceptorName name of Address Acceptor to delete
	 * @throws AdminNotFoundException if the specified Address Acceptor does't exist
	 */
	public synchronized void deleteAddressAcceptor(final String acceptorName) throws AdminNotFoundException { 
		//ensure the name is safe
		network365.agora.server.AddressAcceptorConfig.validateName(acceptorName);
		
		//open the Address Acceptor object
		AddressAcceptorConfig acceptor = (AddressAcceptorConfig) acceptorMap.get(acceptorName);
		if (acceptor == null) {
			throw new AdminNotFoundException("Address Acceptor " + acceptorName + " does not exist");
		}
		
		//remove from the Collections
		acceptorMap.remove(acceptor.getName());
		// Remove from both collections to keep them in step.
		sortedAcceptorNameSet.remove(acceptor.getName());		
		
		//update the Routing Registry
		RoutingRegistry.update();
		
		//notify the event listener
		notifyChildDeleted(acceptorName);
	}
	



	/**
	 * Get an iterator of Address Acceptor names
	 * @return a read only iterator of Address Acceptor names
	 */
	public synchronized Iterator getAddressAcceptorNameIterator() {
		// The wrapper keeps callers from removing names from the set behind acceptorMap's back.
		return new ReadOnlyIterator(new ArrayList(sortedAcceptorNameSet).iterator());
	}
	
	
			
		

	//==========================================================================
	// XML METHODS
	//==========================================================================
	

	
	/**
	 * Saves this Queue to an XML element.
	 */
	synchronized Element save() {
		//create an element for this object
		Element objectElement = new Element(OBJECT_ELEMENT_NAME);
		
		//list of elements, used to hold the children of this element
		List children = new ArrayList();
		
		//add the name as an attribute
		objectElement.setAttribute(QUEUE_NAME_ATTR, this.name);

		//don't write the routing priority, if it is set to the default value
		if (this.routingPriority!=ROUTING_PRIORITY_DEFAULT) {
			objectElement.setAttribute(QUEUE_PRIORITY_ATTR, Integer.toString(this.routingPriority));
		}
		
		//create and add the description element
		if (!this.description.equals("")) {
			Element child = new Element(DESCRIPTION_ELEM);
			child.setText(this.description);
			children.add(child);
		}

		//add all Address Acceptors to the element
		Iterator iter = getAddressAcceptorNameIterator();
		while (iter.hasNext()) {
			AddressAcceptorConfig acceptor;
			String name = (String) iter.next();
			try { 
				acceptor = openAddressAcceptor(name);
			} catch (AdminNotFoundException e) {
				continue;
			}
			
			//save the Address Acceptor to an element
			Element child = acceptor.save();
			
			//add the Address Acceptor to children
			children.add(child);
		}
		
		//add the children to this element
		objectElement.setChildren(children);
		
		return objectElement;
	}
	
	

	
	/**
	 * Loads this Queue from an XML element.
	 */
	synchronized void load(Element objectElement) throws ConfigFormatException {
		String elementName = objectElement.getName();
		if (!OBJECT_ELEMENT_NAME.equals(elementName)) {
			throw new ConfigFormatException("Queue load expected to find element " + OBJECT_ELEMENT_NAME + " but found " + elementName);
		}
		
		//get the name attribute value from the XML element
		String value;
		// The name from the XML replaces the one given to the constructor.
		value = objectElement.getAttributeValue(QUEUE_NAME_ATTR);
		if (value==null || value.equals("")) {
			throw new ConfigFormatException("Queue is missing a value for its " + QUEUE_NAME_ATTR + " attribute");
		} else {
			this.name = value;
		}
		
		//get the priority attribute value from the XML element
		value = objectElement.getAttributeValue(QUEUE_PRIORITY_ATTR);
		if (value==null || value.equals("")) {
			this.routingPriority = ROUTING_PRIORITY_DEFAULT;
		} else {
			try {
				// Any int is accepted, including negative values.
				this.routingPriority = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new ConfigFormatException("Queue has an illegal value '" + value + "' for its " + QUEUE_PRIORITY_ATTR + " attribute");
			}
		}

		//look for the description element, if not found, then set the description to ""
		List children = objectElement.getChildren(DESCRIPTION_ELEM);
		if (children.size()<=0) {
			value = null;
		} else {
			//found a description element, so get its content
			Element child = (Element) children.get(0);
			// getTextNormalize() trims and collapses inner whitespace. For example, " a  b " is
			// loaded as "a b".
			value = child.getTextNormalize();
		}
		this.description = (value!=null) ? value : "";

		//load all of the address acceptor child elements
		children = objectElement.getChildren("addressacceptor");
		Iterator iter = children.iterator();
		while (iter.hasNext()) {
			Element child = (Element) iter.next();

			//create the config object
			AddressAcceptorConfig acceptor = new AddressAcceptorConfig(serverConfig, this, "", "");
			acceptor.load(child);
			
			//register the address acceptor, skipping it if it can't be registered
			try {
				// Duplicate or invalid names are dropped so one bad entry does not fail the whole
				// load. Existing acceptors are not cleared, and load raises no routing update or
				// notification.
				registerAddressAcceptor(acceptor);
			} catch (AdminAlreadyExistsException e) {
				//ignored
			} catch (IllegalArgumentException e) {
				//ignored
			}
		}
	}
	
	

	/**
	 * The caller must hold this object's lock. On any failure during the insert, both collections
	 * are rolled back together.
	 */
	private void registerAddressAcceptor(final AddressAcceptorConfig acceptor) throws AdminAlreadyExistsException {
		String n = acceptor.getName();
		
		if (!network365.agora.server.AddressAcceptorConfig.isValidName(n)) {
			throw new IllegalArgumentException("Address Acceptor name '" + n + "' contains invalid characters");
		} else if ((AddressAcceptorConfig) acceptorMap.get(n) != null) {
			throw new AdminAlreadyExistsException("Address Acceptor name '" + n + "' already exists");
		}
		
		//now write the object to our registry
		try {
			acceptorMap.put(n, acceptor);
			sortedAcceptorNameSet.add(n);
		} catch (Throwable t) {
			//oops, tidy up
			sortedAcceptorNameSet.remove(n);
			acceptorMap.remove(n);
			throw new RuntimeException("Unexpected error registering Address Acceptor name '" + n + "': " + t.toString());
		}
	}

	
	
}
