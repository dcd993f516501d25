/*
 * Registers the list node for installed services and tells Plugins which class and node type to
 * use for each child entry.
 */
package network365.agora.management.configuration;

import network365.agora.server.InstalledServicesConfig;

public final class InstalledServices extends Plugins
{
	public static final String TREE_NODETYPE = "InstalledServices";
	public static final String TREE_PARENTTYPE = "InstalledComponents";

	public InstalledServices(InstalledServicesConfig config) throws Exception
	{
		// The child class is loaded on the first construction and cached in the static field;
		// later instances reuse it.
		super(config, TREE_NODETYPE, TREE_PARENTTYPE,
				installedServiceClass == null ?
					(installedServiceClass = loadClass("network365.agora.management.configuration.InstalledService")).getName() :
					installedServiceClass.getName(),
				InstalledService.TREE_NODETYPE);

		setXMLModelMBeanInfoForClass(getClass());
		setManagedResource(this);
	}

	/**
	 * A missing class becomes NoClassDefFoundError rather than a checked exception.
	 */
	static Class loadClass(String className)
	{
		try
		{ return Class.forName(className); }
		catch (ClassNotFoundException e)
		{ throw new NoClassDefFoundError(e.getMessage()); }
	}

	static Class installedServiceClass;
}
