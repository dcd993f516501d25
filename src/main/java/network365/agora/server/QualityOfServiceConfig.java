package network365.agora.server;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Holds the message persistence settings. Every accessor is synchronized, so
 * getQualityOfServiceInfo() sees the flag and the level as a consistent pair.
 */
final class QualityOfServiceConfig {

	private static final boolean DEFAULT_PERSISTENCE_ENABLED = true;
	/**
	 * Level codes are 0 = "low", 1 = "normal", 2 = "high" in the XML. The default of 1 is
	 * "normal".
	 */
	private static final int DEFAULT_BASE_PERSIST_LEVEL = 1;
	
	private boolean persistenceEnabled = DEFAULT_PERSISTENCE_ENABLED;
	private int basePersistLevel = DEFAULT_BASE_PERSIST_LEVEL;
	
	
	
	/**
	 * XML object element name
	 */
	static final String OBJECT_ELEMENT_NAME			= "qosconfig";
	
	private static final String PERSISTMSG_ELEM			= "persistmsg";
	private static final String 	PERSISTMSG_ENABLE_ATTR				= "enable";	//boolean default: true
	private static final String 	PERSISTMSG_BASEQOSLEVEL_ATTR	= "baseqoslevel";		//enum = "low", "normal", "high": default: "normal"
	private static final String PERSISTMSG_ENABLE_TRUE 				= "true";
	private static final String PERSISTMSG_ENABLE_FALSE 			= "false"; 
	private static final String PERSISTMSG_BASEQOSLEVEL_HIGH  	= "high";
	private static final String PERSISTMSG_BASEQOSLEVEL_NORMAL	= "normal";
	private static final String PERSISTMSG_BASEQOSLEVEL_LOW		= "low";
	
	
	//==========================================================================
	// CONSTRUCTORS
	//==========================================================================
	

	QualityOfServiceConfig() {}
	
	

	/**
	 * Returns a snapshot. Later setter calls do not change an object that was already returned.
	 */
	synchronized QualityOfServiceInfo getQualityOfServiceInfo() {
		return new QualityOfServiceInfo(persistenceEnabled, basePersistLevel);
	}
	
	synchronized boolean getPersistenceEnabled() {
		return persistenceEnabled;
	}

	synchronized void setPersistenceEnabled(boolean value) {
		persistenceEnabled = value;
	}

	synchronized int getBasePersistLevel() {
		return basePersistLevel;
	}

	/**
	 * Only codes 0, 1 and 2 are accepted, the same ones save() and load() map to XML names. Any
	 * other value throws and leaves the current level unchanged.
	 */
	synchronized void setBasePersistLevel(int value) {
		//check we have a valid value
		switch(value) {
		case 0:
		case 1:
		case 2:
			//we have a valid value, so set it
			basePersistLevel = value;
			break;
		default:
			//not a valid value, so reject it
			throw new IllegalArgumentException("Invalid value for base persistence level '" + value + "'");
		}
	}


	
	/**
	 * Saves this configuration to an XML element.
	 */
	synchronized Element save() {
		//create an element for this object
		Element objectElement = new Element(OBJECT_ELEMENT_NAME);
		
		//list of elements, used to hold the children of this element
		List children = new ArrayList();
		
		//create and add the persistmsg element
		Element child = new Element(PERSISTMSG_ELEM);

		child.setAttribute(PERSISTMSG_ENABLE_ATTR, (persistenceEnabled) ? PERSISTMSG_ENABLE_TRUE : PERSISTMSG_ENABLE_FALSE);

		// This mapping must stay the inverse of load(). The setter keeps the level within 0..2, so
		// one case always writes the attribute.
		switch(basePersistLevel) {
		case 0:
			child.setAttribute(PERSISTMSG_BASEQOSLEVEL_ATTR, PERSISTMSG_BASEQOSLEVEL_LOW);
			break;
		case 1:
			child.setAttribute(PERSISTMSG_BASEQOSLEVEL_ATTR, PERSISTMSG_BASEQOSLEVEL_NORMAL);
			break;
		case 2:
			child.setAttribute(PERSISTMSG_BASEQOSLEVEL_ATTR, PERSISTMSG_BASEQOSLEVEL_HIGH);
		}
		children.add(child);
			
		//add the children to this element
		objectElement.setChildren(children);
		
		return objectElement;
	}
	

	
	/**
	 * Loads this configuration from an XML element.
	 */
	synchronized void load(Element objectElement) throws ConfigFormatException {
		String elementName = objectElement.getName();
		if (!OBJECT_ELEMENT_NAME.equals(elementName)) {
			throw new ConfigFormatException("QOS info load expected to find element " + OBJECT_ELEMENT_NAME + " but found " + elementName);
		}
		
		List children;
		String value;
		
		//look for the persistmsg element
		children = objectElement.getChildren(PERSISTMSG_ELEM);
		// A missing persistmsg element leaves both fields as they are. Loading into a new object
		// therefore yields the defaults.
		if (children.size()<=0) {
			//NOP: if no persistmsg element just keep the current settings
			return;
		}

		// Only the first persistmsg element is read. Any further ones are ignored.
		Element temp = (Element) children.get(0);
		value = temp.getAttributeValue(PERSISTMSG_ENABLE_ATTR);
		// An absent attribute keeps the current value. Matching is case-sensitive, so "TRUE" is
		// rejected.
		if (value!=null) {
			//found the setting, lets see what it is...
			if (value.equals(PERSISTMSG_ENABLE_TRUE)) {
				persistenceEnabled = true;
			} else if (value.equals(PERSISTMSG_ENABLE_FALSE)) {
				persistenceEnabled = false;
			} else {
				//unknown value, throw a config format exception
				throw new ConfigFormatException("QOS config has unknown value '" + value + "' for its '" + PERSISTMSG_ENABLE_ATTR + "' attribute");
			}
		}
		
		// The enable flag has already been applied when this attribute throws. A failed load can
		// therefore leave the object partly updated.
		value = temp.getAttributeValue(PERSISTMSG_BASEQOSLEVEL_ATTR);
		if (value!=null) {
			//found the setting, lets see what it is...
			if (value.equals(PERSISTMSG_BASEQOSLEVEL_HIGH)) {
				basePersistLevel = 2;
			} else if (value.equals(PERSISTMSG_BASEQOSLEVEL_NORMAL)) {
				basePersistLevel = 1;
			} else if (value.equals(PERSISTMSG_BASEQOSLEVEL_LOW)) {
				basePersistLevel = 0;
			} else
				throw new ConfigFormatException("QOS config has unknown value '" + value + "' for its '" + PERSISTMSG_BASEQOSLEVEL_ATTR + "' attribute");
		}
	
	}

}
