package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

/**
 * Tree node that may only sit under a Server node. It keeps the server and its own name for
 * subclasses.
 */
public class ManagementConnectors
    extends XMLModelMBean
{
    public static final String TREE_NODETYPE= "ManagementConnectors";
    public static final String TREE_PARENTTYPE= "Server";

    protected AgoraTreeObjectName treeObjectName;
    protected MBeanServer mbeanServer;


    /**
     * Class constructor.
     *
     * @exception Exception    if the class is not properly configured or there is a problem
     *      registering the associated mbean meta data,
     */
    public ManagementConnectors() // <---- must throw an exception to allow errors to propagate
        throws Exception
    {
	setXMLModelMBeanInfoForClass(getClass());
	setManagedResource(this);
    }

    public synchronized ObjectName preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        // this bean is only supposed to exist in the tree the parent node that is of a specific type
        final AgoraTreeObjectName ton= new AgoraTreeObjectName(name);
        // Fields are set only after validation passes.
        ton.validate(TREE_NODETYPE,TREE_PARENTTYPE);

        this.mbeanServer= server;
        this.treeObjectName = ton;

        return name;
    }
}
