/*
 * Registers a connector manager node directly under the domain root of the management tree; it
 * holds no state of its own and only checks its placement when registered.
 */
package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

public class ConnectorManager extends XMLModelMBean
{
	public static final String TREE_NODETYPE = "ConnectorManager";
	public static final String TREE_PARENTTYPE = "DomainRoot";

	public ConnectorManager() throws Exception
	{
		super();

		setXMLModelMBeanInfoForClass(getClass());
		setManagedResource(this);
	}

	/**
	 * A bad name makes validate throw, which stops the registration.
	 */
	public synchronized ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
	{
		AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
		ton.validate(TREE_NODETYPE, TREE_PARENTTYPE);
		return name;
	}
}
