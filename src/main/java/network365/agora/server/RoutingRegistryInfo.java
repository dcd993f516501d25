/*
 * Holds a name fixed at construction, readable only within this package.
 */
package network365.agora.server;

class RoutingRegistryInfo {
	private String name;

	protected RoutingRegistryInfo(String name) {
		super();
		this.name = name;
	}

	/**
	 * Final, so subclasses cannot change how the name is returned.
	 */
	final String getName() {
		return name;
	}
}
