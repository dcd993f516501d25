/*
 * Keeps MBeans of one class registered on an MBean server, indexed by a string key, with creation
 * order recorded in keyList next to the key-to-ObjectName map. create registers a bean once per
 * key and returns the stored name on later calls. unregister and clear remove beans from both
 * structures and from the server, ignoring server errors. Subclasses change how a key becomes an
 * ObjectName by overriding makeObjectName.
 */
package network365.agora.management.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

class KeyedMBeanCollection
{
    private MBeanServer mbeanServer;
    private String className;

    private Map objectNameMap;  // of String key to ObjectName obj
    /**
     * Holds keys in the order their beans were created and is returned by getKeys; a key whose
     * bean already existed on the server is mapped but not listed here.
     */
    private List keyList;       // of String key

    
    KeyedMBeanCollection(MBeanServer server, String clsName)
    {
        this.mbeanServer = server;
        this.className = clsName;

        this.objectNameMap = new HashMap();
        this.keyList = new ArrayList();
    }

    final ObjectName create(String key, String displayName)
	throws ReflectionException, MBeanRegistrationException,
	    MBeanException, NotCompliantMBeanException,
	    MalformedObjectNameException
    {
	return create(key, displayName, new Object[0], new String[0]);
    }

    final synchronized ObjectName create(String key, String displayName,
		Object[] ctorParams, String[] ctorSigs)
	throws ReflectionException, MBeanRegistrationException,
	    MBeanException, NotCompliantMBeanException,
	    MalformedObjectNameException
    {
	// check if already have key
	ObjectName on= (ObjectName)this.objectNameMap.get(key);
	// A repeated key returns the first name without touching the server, so the constructor
	// arguments of later calls are ignored.
	if (on != null)
	    return on;

	// build objectname
	on= makeObjectName(key, displayName);

	// create mbean
	try
	{
	    // If a bean with this name is already registered, the exception is swallowed. The computed
	    // name is still mapped to the key, the key is left out of keyList, and a later unregister
	    // or clear removes that existing bean.
	    ObjectInstance oi= (ObjectInstance)this.mbeanServer.createMBean(
			this.className, on, ctorParams, ctorSigs);

	    // actual object name might be different
	    on= oi.getObjectName();

	    this.keyList.add(key);
	}
	catch (InstanceAlreadyExistsException e)
	{
	}

	// map key to object name
	this.objectNameMap.put(key, on);

	return on;
    }

    final synchronized void unregister(String key)
    {
	ObjectName on= (ObjectName)this.objectNameMap.remove(key);
	if (on == null)
	    return;

	// remove from position list
	int i= this.keyList.indexOf(key);
	// The guard covers keys mapped after an InstanceAlreadyExistsException, which were never added
	// to the list.
	if (i >= 0)
	    this.keyList.remove(i);

	// destroy the bean
	try
	{
	    this.mbeanServer.unregisterMBean(on);
	}
	catch (Exception e)
	{
	}
    }

    final synchronized void clear()
    {
	// Unregisters every mapped bean and then empties both structures; a failure on one bean does
	// not stop the loop.
	if (!this.objectNameMap.isEmpty())
	{
	    String key;
	    Iterator iter= this.objectNameMap.keySet().iterator();
	    while (iter.hasNext())
	    {
		key= (String)iter.next();

		ObjectName on= (ObjectName)this.objectNameMap.get(key);
		if (on == null)
		    continue;

		// destroy the bean
		try
		{
		    this.mbeanServer.unregisterMBean(on);
		}
		catch (Exception e)
		{
		}
	    }

	    this.objectNameMap.clear();
	    this.keyList.clear();
	}
    }

    final synchronized String[] getKeys()
    {
	return (String[])this.keyList.toArray(new String[0]);
    }

    /**
     * The default uses the key itself as the ObjectName string, so keys must be valid JMX names
     * unless a subclass overrides this; displayName is unused here.
     */
    ObjectName makeObjectName(String key, String displayName)
	throws MalformedObjectNameException
    {
	return new ObjectName(key);
    }

}
