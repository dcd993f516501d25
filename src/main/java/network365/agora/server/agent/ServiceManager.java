package network365.agora.server.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.management.AttributeList;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.server.EventLogContext;
import network365.agora.server.ServerConfig;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The agency service manager, which loads the
 * configuration file describing all the services that are
 * to be registered with the agency and instantiates them.
 */

public final class ServiceManager implements ServiceManagerMBean, MBeanRegistration {
  /**
   * The name of the configuration file's root element.
   */
  private static final String ROOT_ELEMENT_TAG = "objects";
  
  /**
   * The name of the agency configuration file.
   */
  private final static String SERVICES_CONFIG_FILE_NAME = "agent.xml";
  
  /**
   * Set by preRegister and cleared when registration fails or after deregistration. start and stop
   * refuse to run while it is null.
   */
  private MBeanServer mbeanServer;
  private EventLogContext eventLog;
  /**
   * Empty until start loads the configuration; the file order is the start order.
   */
  private ServiceInfo [] services;

  /**
   * Constructs a ServiceManager object.
   */
  public ServiceManager() {
    eventLog = new EventLogContext( "Agent" );
    services = new ServiceInfo [] {};
  }

  /**
   * Called by the MBean server the first time this MBean instance
   * is registered.
   * @param server The MBeanServer.
   * @param name The <code>ObjectName</code> used to register this MBean.
   */
  public synchronized ObjectName preRegister( MBeanServer server, ObjectName name ) throws Exception {
    this.mbeanServer = server;

    return ( name );
  }

  /**
   * Called by the MBean server immediately after the call to <code>register()</code>.
   * @param registrationDone <code>true</code> if the MBean was successfully
   * registered; <code>false</code> if the registration failed.
   */
  public synchronized void postRegister( Boolean registrationDone ) {
    if ( !registrationDone ) {
      this.mbeanServer = null;
    }
  }

  /**
   * Called by the MBean server before the MBean instance is unregistered.
   */
  public synchronized void preDeregister() throws Exception {
    // nothing to do
  }

  /**
   * Called by the MBean server immediately after the MBean instance
   * is unregistered.
   */
  public synchronized void postDeregister() {
    this.mbeanServer = null;
  }

  /**
   * Starts the agency services.
   */
  public synchronized void start() throws Exception {
		if ( mbeanServer == null ) {
			String msg = "The Service Manager is not registered with the mbeanServer!";
			eventLog.error( msg );
      throw new Exception( msg );
    }
    else {
      eventLog.info( "Starting agent services..." );

      // get the list of configured services and start them
      loadConfiguration();
      registerMBeans();
      setMBeanAttrs();
      startMBeans();
      eventLog.info( "Agent services started" );
    }
  }
  
  /**
   * Stops the agency services.
   */
  public synchronized void stop() throws Exception {
    if ( mbeanServer == null ) {
      String msg = "The Service Manager is not registered with the mbeanServer!";
			eventLog.error( msg );
      throw new Exception( msg );
    }
    else {
      eventLog.info( "Stopping agent services..." );
      // This reverses start. Services stop in reverse file order, and attributes are read after
      // stopping but before unregistering, because reading them needs a registered instance.
      stopMBeans();
			getMBeanAttrs();
      unregisterMBeans();
      eventLog.info( "Agent services stopped" );
    }
  }

	/**
	 * Loads and parses the configuration file.
	 */
	private void loadConfiguration() throws Exception {
		// get a valid server configuration
		ServerConfig serverConfig = ServerConfig.getServerConfig();
		if ( serverConfig == null ) {
			throw new Exception("No server configuration object found");
		}

		// load the configuration file
		File file = new File(serverConfig.getConfigDir(), SERVICES_CONFIG_FILE_NAME);
		if ( !file.exists() ) {
			String msg = "The configuration file " + file.toString() + " does not exist";
			eventLog.error( msg );
			throw new Exception( msg );
		}
		if ( !file.canRead() ) {
			String msg = "The configuration file " + file.toString() + " is not readable";
			eventLog.error( msg );
			throw new Exception( msg );
		}
		
		// parse the file without resolving external entities
		ArrayList newList = new ArrayList();
		SAXBuilder saxBuilder = new SAXBuilder();
		// Turning off external general and parameter entities keeps the parse from pulling in
		// content that entity references point at outside this file.
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = saxBuilder.build( file );

		// process the root Element
		Element element = doc.getRootElement();
		// Only direct "object" children of the root are read; the root's name is not checked and
		// other children are ignored.
		List list = element.getChildren( ServiceInfo.OBJECT_TAG );
		Iterator iter = list.iterator();
		while ( iter.hasNext() ) {
			element = (Element) iter.next();
			ServiceInfo info = new ServiceInfo();
			info.decode( element );
			newList.add(info);
		}
		// Replaced only after every entry decodes. A decode exception leaves the previous array in
		// place.
		services = (ServiceInfo []) newList.toArray( new ServiceInfo [] {} );
	}
	
	/**
	 * Saves the agency object configuration to a flat file
	 */
	private void saveConfiguration() throws Exception {
		// get a valid server configuration
		ServerConfig serverConfig = ServerConfig.getServerConfig();
		if ( serverConfig == null ) {
			throw new Exception("No server configuration object found");
		}

		// we need to save files into our configuration directory
		File file = new File(serverConfig.getConfigDir(), SERVICES_CONFIG_FILE_NAME);
		// A missing file is allowed and is created. An existing file that is not writable only
		// logs a warning and returns without throwing.
		if ( file.exists() ) {
			// an existing file must be writable
			if ( !file.canWrite() ) {
				String msg = "The configuration file " + file.toString() + " is not writable.  Configuration changes will NOT be saved.";
				eventLog.warn( msg );
				return;
			}
		}

		// get the parent directory
		File dir = file.getParentFile();
		// With no parent component the temporary file is created in the current directory.
		if ( dir == null ) {
			dir = new File("." + File.separatorChar);
		}

		// create a temporary file for writing
		File tmpFile = null;
		try {
			// The temporary file goes in the same directory as the target so that the later
			// renameTo stays within one directory.
			tmpFile = File.createTempFile( "svc", ".tmp", dir );
		}
		catch ( IOException ex ) {
			String msg = "A temporary file could not be created in " + file.getPath().toString() + " in order to save " +
				file.toString() + "  Configuration changes will NOT be saved.";
			eventLog.error( msg );
			throw new Exception( msg );
		}
			
		// save our configuration
		Element rootElement = new Element(ROOT_ELEMENT_TAG);
		List rootList = new ArrayList();

		// prepare a Comment header
		String [] comments = {
			"*****************************************************************",
			"THIS IS A GENERATED FILE THAT IS AUTOMATICALLY MAINTAINED BY     ",
			"THE SERVER WHEN CONFIGURATION CHANGES ARE MADE.  ANY CHANGES     ",
			"THAT ARE MADE BY HAND AFTER THE SERVER HAS STARTED WILL BE LOST! ",
			"*****************************************************************"
		};
		int i;
		for ( i=0; i < comments.length; ++i ) {
			Comment comment = new Comment(comments[i]);
			rootList.add(comment);
		}
		
		// output the time this file was last written
		rootList.add(new Comment("LAST WRITTEN ON: " + (new Date()).toString()));
		
		// add the start-up services and their configurations
		for ( i=0; i < services.length; ++i ) {
			Element element = new Element(ServiceInfo.OBJECT_TAG);
			services[i].encode(element);
			rootList.add(element);
		}
		
		// create our temporary file
		rootElement.setChildren(rootList);
		Document document = new Document( rootElement );
		// Indents with two spaces and writes line breaks.
		XMLOutputter outputter = new XMLOutputter("  ", true);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tmpFile);
			outputter.output( document, out );
			// Setting out to null after close marks success, so the catch block does not close the
			// stream a second time.
			out.flush();
			out.close();
			out = null;
		}
		catch ( IOException ex ) {
			// close/delete the temporary file if necessary
			if ( out != null ) {
				try {
					out.close();
				}
				catch ( IOException ioEx) {
					// ignore it, just thought it was a good idea to close the thing
				}
				out = null;
			}
			// The existing configuration file is untouched at this point.
			tmpFile.delete();
		
			String msg = "An I/O error occurred writing to temporary file " + tmpFile.toString() + " in order to save configuration file " +
				file.toString() + "; Configuration changes will NOT be saved.";
			eventLog.error(msg);
			throw new Exception( msg );
		}
			
		// rename the existing configuration file as a "-old" file
		File save = new File(file.toString() + "-old");
		if (  save.exists() ) {
			eventLog.warn("Found old temporary config file " + save.toString() + "; deleting");
			if ( !save.delete() ) {
				// couldn't delete it; delete tempfile and get out of here
				tmpFile.delete();
				String msg = "Failed to delete old temporary config file " + save.toString() + "; Configuration changes will NOT be saved.";
				eventLog.error(msg);
				throw new Exception( msg );
			}
		}
		// On a first save there is no existing file to back up.
		if ( file.exists() && !file.renameTo(save) ) {
			// rename failed; delete tempfile and get out of here
			tmpFile.delete();
			String msg = "Failed to rename existing config file " + file.toString() + " to " +
				save.toString() + "; Configuration changes will NOT be saved.";
			eventLog.error(msg);
			throw new Exception( msg );
		}

		// Rename the temporary file to the configuration file
		if (!tmpFile.renameTo(file)) {
			// rename failed; restore the old config file and get out of here
			save.renameTo(file);
			String msg = "Failed to rename new config file " + tmpFile.toString() + " to " +
				file.toString() + "; Configuration changes will NOT be saved.";
			eventLog.error(msg);
			throw new Exception( msg );
		}
		
		// remove the "-old" copy of the previous configuration
		save.delete();
	}

	/**
	 * Registers each service with the MBean Server.
	 */
	private void registerMBeans() throws Exception {
		ServiceInfo serviceInfo;
		eventLog.verbose( "Registering agent services..." );
		for (int i=0; i < services.length; ++i ) {
			serviceInfo = services[i];
			eventLog.trace("Registering " + serviceInfo.getObjectName().toString());
			// An already-registered name is logged and skipped. Any other exception leaves start,
			// and services registered earlier in this loop stay registered.
			try {
				mbeanServer.createMBean(
					serviceInfo.getClassName(),
					serviceInfo.getObjectName(),
					serviceInfo.getConstructorValues(),
					serviceInfo.getConstructorTypes());
			}
			catch ( InstanceAlreadyExistsException ex ) {
				eventLog.warn( "Object " + serviceInfo.getObjectName() + " already registered; can't register it again; ignoring" );
        	}
		}
		eventLog.verbose( "Agent services registered" );
	}
	
	/**
	 * Unregisters each service with the MBean Server.
	 */
	private void unregisterMBeans() throws Exception {
		ServiceInfo serviceInfo;
		eventLog.verbose( "Unregistering agent services..." );
		// Unregisters in reverse registration order.
		for (int i=services.length-1; i >= 0; --i ) {
			serviceInfo = services[i];
			eventLog.trace("Unregistering " + serviceInfo.getObjectName().toString());
			try {
      	mbeanServer.unregisterMBean(serviceInfo.getObjectName());
			}
			catch ( InstanceNotFoundException ex ) {
				eventLog.warn( "Object " + serviceInfo.getObjectName() + " not registered; can't unregister it; ignoring" );
			}
		}
		eventLog.verbose( "Agent services unregistered" );
	}

	/**
	 * Sets each service's attributes.
	 */
	private void setMBeanAttrs() throws Exception {
		ServiceInfo serviceInfo;
		eventLog.verbose( "Configuring agent services..." );
		for (int i=0; i < services.length; ++i ) {
			serviceInfo = services[i];
			eventLog.trace("Configuring " + serviceInfo.getObjectName().toString());
			try {
				// An attribute that cannot be set raises no exception here; setAttributes just
				// leaves it out of the list it returns.
				mbeanServer.setAttributes(
					serviceInfo.getObjectName(),
					serviceInfo.getAttributeList());
			}
			catch ( InstanceNotFoundException ex ) {
				eventLog.warn( "Object " + serviceInfo.getObjectName() + " not registered; can't set its configuration; ignoring" );
			}
		}
		eventLog.verbose( "Agent services configured" );
	}
	
	/**
	 * Records the current values of each service's readable and writable attributes.
	 */
	private void getMBeanAttrs() throws Exception {
		ServiceInfo serviceInfo;
		eventLog.verbose( "Recording agent service configuration..." );
		for (int i=0; i < services.length; ++i ) {
			serviceInfo = services[i];
			eventLog.trace("Recording " + serviceInfo.getObjectName().toString());
			try {
				// get the object's info and attribute list
				MBeanInfo mbeanInfo = mbeanServer.getMBeanInfo(serviceInfo.getObjectName());
				MBeanAttributeInfo [] attributes = mbeanInfo.getAttributes();
				ArrayList list = new ArrayList();
				for ( int j=0; j < attributes.length; ++j ) {
					MBeanAttributeInfo attr = attributes[j];
					// Only attributes that are both readable and writable are recorded, because
					// only those can be applied again with setAttributes on the next start.
					if ( attr.isReadable() && attr.isWritable() ) {
						list.add(attr.getName());
					}
				}
				String [] attrNames = (String []) list.toArray( new String [] {} );
				AttributeList attrList;
				// Skips the server call when there is nothing to read.
				if ( attrNames.length == 0 ) {
					// no readable and writable attributes
					attrList = new AttributeList();
				}
				else {
					attrList = mbeanServer.getAttributes(serviceInfo.getObjectName(), attrNames);
				}
				// Replaces the list decoded from the file with the values read from the running
				// instance.
				serviceInfo.setAttributeList(attrList);
			}
			catch ( InstanceNotFoundException ex ) {
				eventLog.warn( "Object " + serviceInfo.getObjectName() + " not registered; can't set its configuration; ignoring" );
			}
		}
		eventLog.verbose( "Agent service configuration recorded" );
	}

  /**
  * Starts each service.
  */
  private void startMBeans() throws Exception {
    ServiceInfo serviceInfo;
    for (int i=0; i < services.length; ++i ) {
      serviceInfo = services[i];
      eventLog.verbose(
      	"Starting agent service "
        + serviceInfo.getObjectName().toString() );

      try {
        // start is invoked only when the MBean exposes a no-argument operation named "start"
        // returning "void". Otherwise the service is skipped without a log entry.
        if ( objectHasMethod(serviceInfo.getObjectName(), "void", "start", null) ) {
          mbeanServer.invoke( serviceInfo.getObjectName(), "start", null, null );
        }
      }
      catch ( InstanceNotFoundException ex ) {
        eventLog.warn( "Object " + serviceInfo.getObjectName() + " not registered; can't start it; ignoring" );
      }
    }
  }

  /**
   * Stops each service.
   */
  private void stopMBeans() throws Exception {
    ServiceInfo serviceInfo;
    // Stops in reverse start order.
    for (int i=services.length-1; i >= 0; --i ) {
      serviceInfo = services[i];
      eventLog.verbose(
      	"Stopping agent service "
        + serviceInfo.getObjectName().toString() );
      try {
        if ( objectHasMethod(serviceInfo.getObjectName(), "void", "stop", null) ) {
          mbeanServer.invoke( serviceInfo.getObjectName(), "stop", null, null );
        }
      }
      catch ( InstanceNotFoundException ex ) {
        eventLog.warn( "Object " + serviceInfo.getObjectName() + " not registered; can't stop it; ignoring" );
      }
    }
  }

	/**
	 * Determines whether the specified registered object has the operation.
	 * @param on The registered object's name.
	 * @param retType The operation's return type.
	 * @param methodName The operation's name.
	 * @param signature The name of each argument passed to the operation.
	 * @return <code>true</code> if the object has a matching operation.
	 */
  private boolean objectHasMethod( ObjectName on, String retType, String methodName, String [] signature ) throws Exception {
  	// The return type and parameter types are compared as exact strings. A null signature matches
  	// only operations with no parameters. For example, {"java.lang.String"} matches only an
  	// operation with exactly one parameter of that type.
  	MBeanOperationInfo [] ops = mbeanServer.getMBeanInfo( on ).getOperations();
  	for ( int i=0; i < ops.length; ++i ) {
  		MBeanOperationInfo op = ops[i];
  		if ( retType.equals( op.getReturnType() ) && methodName.equals( op.getName() ) ) {
			MBeanParameterInfo [] params = op.getSignature();
			if ( signature == null ) {
				if ( params.length == 0 ) {
					return ( true );
				}
			}
			else if ( params.length == signature.length ) {
				int j;
				for ( j=0; j < params.length; ++j ) {
					if ( !signature[j].equals( params[j].getType() ) ) {
						break;
					}
				}
				// j equals params.length only when the loop ran without a break, meaning every
				// type matched. An empty signature array also matches a no-parameter operation.
				if ( j == params.length ) {
					return ( true );
				}
			}
		}
	}
	return ( false );
	}
	
}
