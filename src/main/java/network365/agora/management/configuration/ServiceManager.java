/*
 * Exposes the service manager node of the management tree as a JMX model MBean that manages
 * itself. Registration is accepted only for an ObjectName that the tree validation accepts as a
 * ServiceManager node under the domain root, and the name is returned unchanged.
 */
package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

public class ServiceManager extends XMLModelMBean {

    /**
     * Node type and required parent type that preRegister checks the ObjectName against.
     */
    public final static String TREE_NODETYPE = "ServiceManager";
    public final static String TREE_PARENTTYPE = "DomainRoot";

    /***********************************************************************************************
     * ServiceManager
     *
     * @throws Exception
     **********************************************************************************************/

    public ServiceManager() throws Exception {
        super();
        Object resource = this;
        // Metadata is loaded for this class before the MBean is set as its own managed resource.
        setXMLModelMBeanInfoForClass(this.getClass());
        setManagedResource(resource);
    }   // end ServiceManager()


    /***********************************************************************************************
     * preRegister
     *
     * @param server
     * @param name
     *
     * @return ObjectName
     *
     * @throws Exception
     **********************************************************************************************/

    public synchronized ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
        ton.validate(TREE_NODETYPE, TREE_PARENTTYPE);
        return name;
    }   // end preRegister


}
