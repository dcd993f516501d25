/*
 * Reads a string property, giving null instead of an exception when the property is absent or
 * unreadable.
 */
package network365.agora.connector.smtp;

import network365.agora.api.PropertySet;

class PropertySetUtil {
	
    static String getString(PropertySet propertySet, int tag) {
    	String result = null;
    	if (propertySet.containsProperty(tag)) {
	        try {
	        	result = propertySet.getString(tag);
	        } catch (Exception e) {}
	    }
    	return result;
    }
}
