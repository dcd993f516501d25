/*
 * Represents one installed service as a leaf node under the services list, taking all of its MBean
 * behaviour from its configuration through Plugin.
 */
package network365.agora.management.configuration;

import network365.agora.server.InstalledServiceConfig;

public final class InstalledService extends Plugin
{
	public static final String TREE_NODETYPE = "InstalledService";
	public static final String TREE_PARENTTYPE = "InstalledServices";

	public InstalledService(InstalledServiceConfig config) throws Exception
	{ super(config, TREE_NODETYPE, TREE_PARENTTYPE); }

	/**
	 * Each override adds only a lock on this object around the inherited getter.
	 */
	public synchronized String getName()
    { return super.getName(); }

    public synchronized String getClassName()
    { return super.getClassName(); }

	public synchronized String getStatus()
	{ return super.getStatus(); }

	public synchronized String getDescription()
    { return super.getDescription(); }
}
