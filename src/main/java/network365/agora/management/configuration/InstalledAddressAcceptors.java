/*
 * Registers the list node for installed address acceptors and tells Plugins which class and node
 * type to use for each child entry.
 */
package network365.agora.management.configuration;

import network365.agora.server.InstalledAddressAcceptorsConfig;

public final class InstalledAddressAcceptors extends Plugins
{
	public static final String TREE_NODETYPE = "InstalledAddressAcceptors";
	public static final String TREE_PARENTTYPE = "InstalledComponents";

	public InstalledAddressAcceptors(InstalledAddressAcceptorsConfig config) throws Exception
	{
		// The child class is loaded on the first construction and cached in the static field;
		// later instances reuse it.
		super(config, TREE_NODETYPE, TREE_PARENTTYPE,
				installedAddressAcceptorClass == null ?
						(installedAddressAcceptorClass = loadClass("network365.agora.management.configuration.InstalledAddressAcceptor")).getName() :
						installedAddressAcceptorClass.getName(),
				InstalledAddressAcceptor.TREE_NODETYPE);

		setXMLModelMBeanInfoForClass(getClass());
		setManagedResource(this);
	}

	/**
	 * A missing class becomes NoClassDefFoundError, so the constructor fails without a checked
	 * exception for it.
	 */
	static Class loadClass(String className)
	{
		try
		{ return Class.forName(className); }
		catch (ClassNotFoundException e)
		{ throw new NoClassDefFoundError(e.getMessage()); }
	}

	static Class installedAddressAcceptorClass;
}
