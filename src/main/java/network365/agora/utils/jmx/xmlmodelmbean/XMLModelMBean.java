package network365.agora.utils.jmx.xmlmodelmbean;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.RequiredModelMBean;

/** <p>A <CODE>XMLModelMBean</CODE> is a subclass of class 
  * <CODE>javax.management.modelmbean.RequiredModelMBean</CODE> that 
  * takes its MBean creation information from a <CODE>XMLModelMBeanInfo</CODE>
  * instance for the class of the managed resource. Registration callbacks
  * are passed on to the managed resource when it implements
  * <CODE>MBeanRegistration</CODE>.</p>
  */
public class XMLModelMBean
  extends RequiredModelMBean
  implements MBeanRegistration {

    /**
     * Kept so getXMLModelMBeanInfo can return the XML form. It stays null until
     * setXMLModelMBeanInfo succeeds, and is set only after the superclass has accepted the
     * converted info.
     */
    private XMLModelMBeanInfo xmlInfo;
    /**
     * Local copy of the resource that the registration callbacks forward to. It is assigned only
     * after the superclass has accepted it, and is null while none is set.
     */
    private Object managedResource;

    /**
     * Leaves both the info and the resource unset for a subclass to supply. Until a resource is
     * set, the registration callbacks forward nothing.
     */
    protected XMLModelMBean()
    throws MBeanException, RuntimeOperationsException {
	}

    /**
     * The info is looked up from the resource's runtime class before the resource is set, so a
     * descriptor error leaves no resource attached. A null resource fails with
     * NullPointerException before anything is set.
     */
    public XMLModelMBean(Object resource)
      throws MBeanException,
             RuntimeOperationsException,
             InstanceNotFoundException,
             DescriptorNotFoundException,
             DescriptorFormatException {

        // create information class
		setXMLModelMBeanInfoForClass(resource.getClass());

		// set resource object.
		setManagedResource(resource);
    }

    /**
     * The class is loaded by name and needs an accessible no-argument constructor. Both the
     * resource and the info come from that same class.
     */
    public XMLModelMBean(String clsName)
      throws MBeanException,
    		 RuntimeOperationsException,
    		 InstanceNotFoundException,
    		 DescriptorNotFoundException,
    		 DescriptorFormatException,
    		 ClassNotFoundException,
    		 InstantiationException,
    		 IllegalAccessException {

    	// loads the class and create an instance
    	Class cls = Class.forName(clsName);
    	// The instance is created before the descriptor lookup, so its constructor runs even when
    	// no descriptor is found for the class.
    	Object resource = cls.newInstance();

        // create information class
    	setXMLModelMBeanInfoForClass(cls);

		// set resource object.
		setManagedResource(resource);
    }
    
    /** <p>the mbean will be registered with the MBeanServer instance provided.
      * This method is invoked just before the MBean is registered with the 
      * MBeanServer.</p>
      * <P>
      * This method is part of the {@link javax.management.MBeanRegistration} 
      * interface.
      * 
      * @param server The MBeanServer in which the MBean will be registered.
      * 
      * @param name The object name of the MBean. This name is null if the name 
      * parameter to one of the createMBean or registerMBean methods in the MBeanServer 
      * interface is null. In that case, this method must return a non-null ObjectName 
      * for the new MBean.
      * 
      * @return The name under which the MBean is to be registered. This value must not 
      * be null. If the name parameter is not null, it will usually but not necessarily 
      * be the returned value.
      * 
      * @exception java.lang.Exception This exception will result in the MBean not being 
      * registered.
      */
    public ObjectName preRegister(MBeanServer server,ObjectName name)
        throws Exception {
            
        // if we have a managed resource
        if(this.managedResource != null &&
           !equals(this.managedResource)) {
            
            // The equals test skips a resource equal to this MBean, so a subclass acting as its
            // own resource does not call back into itself without end. A resource that does not
            // implement MBeanRegistration is passed over. Any exception from its preRegister is
            // rethrown and stops the registration. The name it returns replaces the given one, and
            // must not be null when the given name was null.
            try {
                // attempt the cast
                MBeanRegistration reg = (MBeanRegistration) this.managedResource;
                
                // have it do it's thing
                name = reg.preRegister(server,name);
            }
            catch(ClassCastException e) {
                // doesn't matter ... do nothing
            }
            catch(Exception e) {
                // problem, scream about it
                throw e;
            }
        }
        
        // perform the default action
        return name;
    }

    /** <p>Allows last minute MBean creation tasks to be performed. Then complete
      * this step. After this operation is complete the MBean will be available 
      * to external networks.</p>
      * <P>
      * This method is part of the {@link javax.management.MBeanRegistration} 
      * interface.
      */
    public void postRegister(Boolean registrationDone) {

        // if we have a managed resource
        if(this.managedResource != null &&
           !equals(this.managedResource)) {
            
            // Same forwarding as preRegister. This callback declares no checked exceptions, so
            // only the skipped cast is handled.
            try {
                // attempt the cast
                MBeanRegistration reg = (MBeanRegistration) this.managedResource;
                
                // have it do it's thing
                reg.postRegister(registrationDone);
            }
            catch(ClassCastException e) {
                // doesn't matter ... do nothing
            }
        }
        
        // perform the default action
        // nothing
    }
    
    /** <p>Allows the MBean to perform any operations it needs before being 
      * deregistered by the MBean server.</p>
      * <P>
      * This method is part of the {@link javax.management.MBeanRegistration} 
      * interface.
      *
      * @exception java.lang.Exception Trouble and MBean will remain active
      */
    public void preDeregister()
        throws Exception {
            
        // if we have a managed resource
        if(this.managedResource != null &&
           !equals(this.managedResource)) {
            
            // Exceptions from the resource's preDeregister are rethrown, and the MBean then stays
            // registered.
            try {
                // attempt the cast
                MBeanRegistration reg = (MBeanRegistration) this.managedResource;
                
                // have it do it's thing
                reg.preDeregister();
            }
            catch(ClassCastException e) {
                // doesn't matter ... do nothing
            }
            catch(Exception e) {
                // problem, scream about it
                throw e;
            }
        }
        
        // perform the default action
        // nothing
    } 

    /** <p>Allows the MBean to perform any operations needed after having been 
      * deregistered in the MBean server.</p>
      * <P>
      * This method is part of the {@link javax.management.MBeanRegistration} 
      * interface.
      */
    public void postDeregister() {
        
        // if we have a managed resource
        if(this.managedResource != null &&
           !equals(this.managedResource)) {
            
            // Forwarded only to a resource that implements MBeanRegistration and is not equal to
            // this MBean.
            try {
                // attempt the cast
                MBeanRegistration reg = (MBeanRegistration) this.managedResource;
                
                // have it do it's thing
                reg.postDeregister();
            }
            catch(ClassCastException e) {
                // doesn't matter ... do nothing
            }
        }
        
        // perform the default action
        // nothing
    }

	/** <p>Sets the resource object to a object.</p>
	  *
	  * @param mr the object reference.
	  * @param mr_type the type reference <CODE>ObjectReference</CODE> must be passed.
	  */
	public void setManagedResource(Object mr, String mr_type)
		throws MBeanException,
			   RuntimeOperationsException,
			   InstanceNotFoundException,
			   InvalidTargetObjectTypeException {

		// call through
		super.setManagedResource(mr, mr_type);

		// store
		this.managedResource = mr;
	}

	/** <p>Sets the resource object to a object using <CODE>ObjectReference</CODE>
	  * as the type.</p>
	  *
	  * @param resource the object reference.
	  */
	public void setManagedResource(Object resource)
		throws MBeanException,
			   RuntimeOperationsException,
			   InstanceNotFoundException {
		
		// ObjectReference is the one resource type every RequiredModelMBean must support, so this
		// exception is not expected. It is wrapped so that callers need not declare it.
		try {
			// Goes through the two-argument overload, so the field is stored only after the
			// superclass accepts the resource, and an override of that overload is used as well.
			this.setManagedResource(resource, "ObjectReference");
		}
		catch(InvalidTargetObjectTypeException e) {
			throw new MBeanException(e, "RequiredModelMBean didn't like ObjectReference!");
		}
	}
		

    /** <p>Will setup MBean creation information in the form of a <CODE>XMLModelMBeanInfo</CODE>
      * instance as opposed to a <CODE>ModelMBeanInfo</CODE> instance.</p>
      *
      * @param info the instance containing the <CODE>XMLModelMBeanInfo</CODE> information to 
      * be used.
      * 
      * @throws MBeanException
      * @throws RuntimeOperationsException
      */
    public void setXMLModelMBeanInfo(XMLModelMBeanInfo info)
        throws MBeanException,
               RuntimeOperationsException {

		// skip to model mbean info
		this.setModelMBeanInfo(info.getModelMBeanInfo());
    
		// store
		this.xmlInfo = info;
	}			
        
    /** <p>Retrieves the <CODE>XMLModelMBeanInfo</CODE> information for the class.</p>
      * 
      * @return the instance containing the <CODE>XMLModelMBeanInfo</CODE> information to 
      * be used.
      */
    public XMLModelMBeanInfo getXMLModelMBeanInfo() {
		
		// return data
		return this.xmlInfo;
	}			
        
    /** <p>Will setup MBean creation information in the form of a <CODE>XMLModelMBeanInfo</CODE>
      * instance for the class.</p>
      *
      * @param cls the class that implemented the management interface.
      * 
      * @throws DescriptorNotFoundException
      * @throws DescriptorFormatException
      * @throws MBeanException
      * @throws RuntimeOperationsException
      */
    public void setXMLModelMBeanInfoForClass(Class cls)
    	throws DescriptorNotFoundException,
    		   DescriptorFormatException,
               MBeanException,
               RuntimeOperationsException {

		// create the data
    	XMLModelMBeanInfo info = XMLModelMBeanInfo.getInfoForClass(cls);

    	// set the data
    	this.setXMLModelMBeanInfo(info);
	}
	
    /** <p>Will setup MBean creation information in the form of a <CODE>XMLModelMBeanInfo</CODE>
      * instance for the class.</p>
      *
      * @param className the name of the class that implemented the management interface.
      * @param classLoader the classloader to use
      * 
      * @throws DescriptorNotFoundException
      * @throws DescriptorFormatException
      * @throws MBeanException
      * @throws RuntimeOperationsException
      */
    public void setXMLModelMBeanInfoForClass(String className, ClassLoader classLoader)
    	throws DescriptorNotFoundException,
    		   DescriptorFormatException,
               MBeanException,
               RuntimeOperationsException {

		// create the data
    	XMLModelMBeanInfo info = XMLModelMBeanInfo.getInfoForClass(className, classLoader);

    	// set the data
    	this.setXMLModelMBeanInfo(info);
	}
	
}
