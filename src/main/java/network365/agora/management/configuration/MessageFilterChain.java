/*
 * MBean for an account's message filter chain. It exposes the chain's name, description and filter
 * order, and creates one MessageFilter MBean per filter as a child tree node. On registration it
 * creates a FilterMBeanCollection, subscribes to the chain config as a ConfigListener, and
 * registers a bean for each existing filter. childCreated and childDeleted then keep the beans in
 * step with later config changes, and preDeregister unsubscribes and clears them. createFilter and
 * deleteFilter change the config first and then the beans, and createFilter undoes the config
 * change if registration fails.
 */
package network365.agora.management.configuration;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.server.ConfigListener;
import network365.agora.server.MessageFilterChainConfig;
import network365.agora.server.MessageFilterConfig;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

/**
 * This bean manages the message filter chain associated with an account.
 */
public final class MessageFilterChain
    extends XMLModelMBean
    implements ConfigListener
{
    public static final String TREE_NODETYPE= "MessageFilterChain";
    public static final String TREE_PARENTTYPE= "Account";

    /**
     * The config must be non-null; every getter and setter reads or writes through it.
     */
    private MessageFilterChainConfig chainCfg;
    /**
     * Created in registerChildren and set to null by unregisterChildren, so filter beans can only
     * be registered between preRegister and preDeregister.
     */
    private FilterMBeanCollection filterMBeans;

    
    /**
     * Class constructor.
     *
     * @exception Exception
     *      if the class is not properly configured or there is a problem
     *      registering the associated mbean meta data,
     */
    public MessageFilterChain(MessageFilterChainConfig config) // <---- must throw an exception to allow errors to propagate
        throws Exception
    {
        setXMLModelMBeanInfoForClass(getClass());
        setManagedResource(this);

        if (config == null)
            throw new IllegalArgumentException("MessageFilterChain configuration cannot be null");
        this.chainCfg= config;
    }
    
    public synchronized ObjectName preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        // this bean is only supposed to exist in the tree the parent node that is of a specific type
        final AgoraTreeObjectName ton= new AgoraTreeObjectName(name);
        // Rejects names not under an Account node before any listener is attached or child
        // created.
        ton.validate(TREE_NODETYPE,TREE_PARENTTYPE);        

        try
        {
            registerChildren(server, ton);
        }
        catch (Exception e)
        {
            // Undoes partial work by detaching the listener and unregistering the filter beans
            // created so far.
            unregisterChildren();
            throw e;
        }
        
        return name;
    }
 
    public synchronized void preDeregister()
    {
        unregisterChildren();
    }
    

    public synchronized String getName()
    {
        return this.chainCfg.getName();
    }

    public synchronized String getDescription()
    {
        return this.chainCfg.getDescription();
    }
    
    public synchronized void setDescription(String description)
    {
        this.chainCfg.setDescription(description);
    }
    
    public synchronized String getFilterOrder()
    {
        final String order[]= this.chainCfg.getMessageFilterOrder();
        // Joins the order with commas and no spaces, for example {"a","b"} gives "a,b"; an empty
        // order gives "".
        final StringBuffer sb= new StringBuffer(order.length*10);
        for (int i= 0; i < order.length; i++)
        {
            sb.append(order[i]);
            if ((i+1)<order.length)
                sb.append(',');
        }
        return sb.toString();
    }
    
    public synchronized void setFilterOrder(String filterOrder)
        throws Exception
    {
        // A null value is treated as empty, which sets an empty order.
        if (filterOrder == null)
            filterOrder= "";

        final List list= new ArrayList();
        final StringTokenizer tok= new StringTokenizer(filterOrder,",");
        // Each token is trimmed and runs of commas are skipped, so " a ,,b" gives {"a","b"}; a
        // token of only spaces becomes an empty name.
        while (tok.hasMoreTokens())
        {
            final String name= tok.nextToken().trim();
            list.add(name);
        }
        
        final String order[]= (String[])list.toArray(new String[0]);
        this.chainCfg.setMessageFilterOrder(order);        
    }

    public synchronized ObjectName createFilter(String name, String pluginName)
        throws Exception
    {
        // The config creates the filter first; its bean is registered only after that succeeds.
        final MessageFilterConfig filterCfg=
                this.chainCfg.createMessageFilter(name, pluginName);

        // if we can't register the bean delete the filter from the chain
        try
        {
            ObjectName on=
                registerFilter(name, filterCfg);
            return on;
        }
        catch (Exception e)
        {
            // Keeps config and beans consistent: a filter that got no bean is removed again before
            // the error is rethrown.
            this.chainCfg.deleteMessageFilter(name);
            throw e;
        }
    }
    
    public synchronized void deleteFilter(String name)
        throws Exception
    {
        // If deleting from the config throws, the bean stays registered.
        this.chainCfg.deleteMessageFilter(name);
        
        unregisterFilter(name);
    }
    
    private void registerChildren(MBeanServer server,AgoraTreeObjectName ton)
        throws Exception 
    {
        this.filterMBeans= new FilterMBeanCollection(server, ton);
        
        // The listener is attached before the initial scan. A filter seen both here and through
        // childCreated causes no harm, because the collection returns the existing name for a key
        // it already holds.
        this.chainCfg.registerConfigListener(this);
        
        // retry loop in case backing map is concurrently updated
        while (true)
        {
            // A ConcurrentModificationException from the iterator restarts the whole scan; filters
            // registered in the earlier pass are found again by key and not created twice.
            try
            {
                final Iterator iter= this.chainCfg.getMessageFilterNameIterator();
                while (iter.hasNext())
                {
                    final String name= (String)iter.next();
                    try
                    {
                        // A filter that fails is logged as a warning and skipped, so the other
                        // filters still get beans.
                        registerFilter(name);
                    }
                    catch (Exception e)
                    {
                        network365.agora.server.EventLog.getEventLog().warn(
                            "Cannot register MBean for filter " + name + ": " + e);
                    }
                }
                break;
            }
            catch (ConcurrentModificationException e)
            {
                ; // ignore, just retry
            }
        }
    }
    
    private void unregisterChildren()
    {
        // The listener is removed first so that no config callback registers beans while they are
        // being cleared.
        this.chainCfg.unregisterConfigListener(this);
        
        if (this.filterMBeans != null)
        {
            this.filterMBeans.clear();
            this.filterMBeans= null;
        }
    }

    private ObjectName registerFilter(String name)
            throws ReflectionException, MBeanRegistrationException,
               MBeanException, NotCompliantMBeanException,
               MalformedObjectNameException, AdminNotFoundException
    {
        // Looks up the existing filter's config; used for filters already in the chain and for
        // those reported by childCreated.
        final MessageFilterConfig filterCfg= this.chainCfg.openMessageFilter(name);
        return registerFilter(name,filterCfg);
    }
    
    private ObjectName registerFilter(String name, MessageFilterConfig filterCfg)
        throws ReflectionException, MBeanRegistrationException,
                MBeanException, NotCompliantMBeanException,
                MalformedObjectNameException
    {
        // The config object is the only constructor argument, and its runtime class name is the
        // signature the server uses to pick MessageFilter's constructor. The null display name
        // makes the filter name appear in the tree.
        return this.filterMBeans.create(name, null,
                new Object[] {filterCfg},
                new String[] {filterCfg.getClass().getName()});
    }
    
    private void unregisterFilter(String name)
    {
        this.filterMBeans.unregister(name);
    }
    
    // ConfigListener interface
    public synchronized void childCreated(String childName)
        throws Exception
    {
        registerFilter(childName);
    }

    public synchronized void childDeleted(String childName)
    {
        unregisterFilter(childName);
    }

    /**
     * Cached on first use by FilterMBeanCollection so the class lookup runs only once.
     */
    static Class messageFilterClass;
    /**
     * Turns a missing class into an unchecked NoClassDefFoundError, so callers, including the
     * super(...) call below, need no try block.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static final class FilterMBeanCollection
	    extends KeyedMBeanCollection
    {
	private AgoraTreeObjectName tonParent;

	FilterMBeanCollection(MBeanServer server, AgoraTreeObjectName ton)
	{
	    // Passes MessageFilter's class name to the collection, loading and caching the class on
	    // the first construction.
	    super(server, ((messageFilterClass != null) ? messageFilterClass :
	       (messageFilterClass= MessageFilterChain.classForName("network365.agora.management.configuration.MessageFilter"))).getName() );
	    this.tonParent= ton;
	}

        // override
        ObjectName makeObjectName(String name, String displayName)
	    throws MalformedObjectNameException
        {
	    // registerFilter always passes a null display name, so the filter name doubles as the
	    // display name; each bean becomes a MessageFilter-type child of the chain's node.
	    if (displayName == null)
	        displayName= name;

            final AgoraTreeObjectName ton=
	        tonParent.createChild(MessageFilter.TREE_NODETYPE, name, displayName, null);
            return ton.toObjectName();
        }

    }
}
