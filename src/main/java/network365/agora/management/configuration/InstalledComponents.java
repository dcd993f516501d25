/*
 * Registers the installed components node under the domain root and, while it is being registered,
 * creates the child list MBeans for address acceptors and message filters from the server
 * configuration. The constructor fails early if either configuration level is missing. preRegister
 * records the server and the tree name, which registerChildren and makeObjectName then rely on.
 * preDeregister removes the children again, and a failure while creating them undoes those already
 * created.
 */
package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import network365.agora.server.InstalledComponentsConfig;
import network365.agora.server.PluginsConfig;
import network365.agora.server.ServerConfig;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

public final class InstalledComponents extends XMLModelMBean
{
	private static final boolean SHOW_ADDRESS_ACCEPTORS = true;
	private static final boolean SHOW_MESSAGE_FILTERS = true;
	private static final boolean SHOW_SERVICES = false;

	public static final String TREE_NODETYPE = "InstalledComponents";
	public static final String TREE_PARENTTYPE = "DomainRoot";

	public InstalledComponents() throws Exception
	{
		super();

		setXMLModelMBeanInfoForClass(getClass());
		setManagedResource(this);

		// Both lookups must succeed here, because registerChildren later reads the stored
		// configuration without null checks.
		ServerConfig serverCfg = ServerConfig.getServerConfig();
		if (serverCfg == null)
			throw new Exception("Could not locate the server configuration");
		installedComponentsCfg = serverCfg.getInstalledComponentsConfig();
		if (installedComponentsCfg == null)
			throw new Exception("Could not locate the installed components configuration");
	}

	public synchronized ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
	{
		AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
		ton.validate(TREE_NODETYPE, TREE_PARENTTYPE);
		// Both fields must be set before registerChildren, which uses them to name and create the
		// children.
		mbeanServer = server;
		treeObjectName = ton;
		// If creating a child fails, the children already made are removed and the exception is
		// rethrown, so this MBean is not registered either.
		try
		{
			registerChildren();
			return name;
		}
		catch (Exception e)
		{ unregisterChildren(); throw e; }
	}

	/**
	 * Removes the children before this node goes away, so none are left under a missing parent.
	 */
	public synchronized void preDeregister()
	{ unregisterChildren(); }

	/**
	 * The MBean server builds each child with its configuration as the only constructor argument;
	 * the signature uses the runtime class name of the configuration, so the child needs a
	 * constructor that accepts that type.
	 */
	private void registerChildren() throws Exception
	{
		PluginsConfig cfg ;
		ObjectName on ;

		cfg = installedComponentsCfg.getInstalledAddressAcceptorsConfig();
		on = makeObjectName(InstalledAddressAcceptors.TREE_NODETYPE, "addressacceptors", "Address Acceptors");
		oiAddressAcceptors = mbeanServer.createMBean(
				installedAddressAcceptorsClass == null ? (installedAddressAcceptorsClass = loadClass("network365.agora.management.configuration.InstalledAddressAcceptors")).getName() : installedAddressAcceptorsClass.getName(),
				on, new Object[] {cfg}, new String[] {cfg.getClass().getName()});

		cfg = installedComponentsCfg.getInstalledMessageFiltersConfig();
		on = makeObjectName(InstalledMessageFilters.TREE_NODETYPE, "messagefilters", "Message Filters");
		oiMessageFilters = mbeanServer.createMBean(
				installedMessageFiltersClass == null ? (installedMessageFiltersClass = loadClass("network365.agora.management.configuration.InstalledMessageFilters")).getName() : installedMessageFiltersClass.getName(),
				on, new Object[] {cfg}, new String[] {cfg.getClass().getName()});

	}

	/**
	 * Each child is removed on its own, with errors ignored and its reference cleared, so a second
	 * call does nothing and one failure does not keep the others registered.
	 */
	private void unregisterChildren()
    {
		if (oiAddressAcceptors != null)
		{
			try
			{ mbeanServer.unregisterMBean(oiAddressAcceptors.getObjectName()); }
			catch (Exception e) {}
			oiAddressAcceptors = null;
		}
		if (oiMessageFilters != null)
		{
			try
			{ mbeanServer.unregisterMBean(oiMessageFilters.getObjectName()); }
			catch (Exception e) {}
			oiMessageFilters = null;
		}
		if (oiServices != null)
		{
			try
			{ mbeanServer.unregisterMBean(oiServices.getObjectName()); }
			catch (Exception e) {}
			oiServices = null;
		}
	}

	/**
	 * The child name joins this node's name, a dash and the short name, so a node named root gives
	 * root-addressacceptors; a null display name falls back to the short name.
	 */
	private ObjectName makeObjectName(String type, String name, String displayName) throws MalformedObjectNameException
    {
		if (displayName == null)
			displayName = name;
		String childName = new StringBuffer().append(treeObjectName.getName()).append("-").append(name).toString();
		AgoraTreeObjectName ton = treeObjectName.createChild(type, childName, displayName, null);
		return ton.toObjectName();
	}

	static Class loadClass(String className)
	{
		try
		{ return Class.forName(className); }
		catch (ClassNotFoundException e)
		{ throw new NoClassDefFoundError(e.getMessage()); }
	}

	private MBeanServer mbeanServer;
	private AgoraTreeObjectName treeObjectName;

	private InstalledComponentsConfig installedComponentsCfg;

	private ObjectInstance oiAddressAcceptors;
	private ObjectInstance oiMessageFilters;
	private ObjectInstance oiServices;

	static Class installedAddressAcceptorsClass;
	static Class installedMessageFiltersClass;
}
