/*
 * Registers the list node for installed message filters and tells Plugins which class and node
 * type to use for each child entry.
 */
package network365.agora.management.configuration;

import network365.agora.server.InstalledMessageFiltersConfig;

public final class InstalledMessageFilters extends Plugins
{
	public static final String TREE_NODETYPE = "InstalledMessageFilters";
	public static final String TREE_PARENTTYPE = "InstalledComponents";

	public InstalledMessageFilters(InstalledMessageFiltersConfig config) throws Exception
	{
		// The child class is loaded on the first construction and cached in the static field;
		// later instances reuse it.
		super(config, TREE_NODETYPE, TREE_PARENTTYPE,
				installedMessageFilterClass == null ?
					(installedMessageFilterClass = loadClass("network365.agora.management.configuration.InstalledMessageFilter")).getName() :
					installedMessageFilterClass.getName(),
				InstalledMessageFilter.TREE_NODETYPE);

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

	static Class installedMessageFilterClass;
}
