package network365.agora.server;

import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;

import org.jdom.Element;

/** 
 *  Server configuration data about a
 *  {@link network365.agora.api.server.Service}. Instances of this class
 *  should be accessed via
 *  {@link network365.agora.server.ServiceGroupConfig#openService}. 
 */
public final class ServiceConfig extends PluginInstanceConfig 
    implements ServiceContext {

    /**
     * Value of the "startup" attribute that load() maps to mode 1. save() writes it for mode 1.
     */
    public static final String SERVICE_STARTUP_VALUE_MANUAL = "manual";
    /**
     * Accepted by load() as mode 0. save() never writes it, because mode 0 is left out.
     */
    public static final String SERVICE_STARTUP_VALUE_AUTOMATIC = "automatic";

    private ServiceGroupConfig parent;
    private EventLogContext log;
    private Service service;
    /**
     * 0 means automatic and 1 means manual. These are the only values load() sets.
     */
    private int startupMode;

    static final String OBJECT_ELEMENT_NAME = "service";
    private static final String SERVICE_SERVICE_STARTUP_ATTR = "startup";


    ServiceConfig(ServerConfig serverConfig,
                  ServiceGroupConfig parent,
                  String name, String pluginName) {
	super(serverConfig, 
	      serverConfig.getInstalledComponentsConfig().getInstalledServicesConfig(),
	      name, pluginName);

	// Must be set before makeEventLogContext(), which reads the parent's name for the log label.
	this.parent = parent;
	makeEventLogContext();;
    }


    /** 
     *  {@inheritDoc}
     */
    public synchronized int getStartupMode() {
	return startupMode;
    }


    /** 
     *  {@inheritDoc}
     */
    public synchronized int getServiceState() {
	// no service loaded yet: report it as stopped
	if(service == null) 
	    return 0;

	// start() treats state 2 as running and stop() treats 0 as stopped. The state is 0 while no
	// plugin is loaded.
	return service.getServiceState();
    }


    /** 
     *  {@inheritDoc}
     */
    public String getServiceStateString() {
	if(service == null) 
	    return "Stopped";
	
	return service.getServiceStateString();
    }


    /** 
     *  {@inheritDoc}
     */
    public synchronized void start() throws Exception {

	// load the service

	if(service == null) {

	    try {
		Object plugin = getPlugin();

		service = (Service) plugin;

	    } catch(AdminNotFoundException e) {
		log.error("The service plugin " + getPluginName() + 
			  " could not be found");
		// Each load failure is logged and rethrown unchanged. The service field stays null, so a
		// later start() tries the load again.
		throw e;
	    } catch(PluginInstantiationException e) {
		log.error("The service plugin " + getPluginName() + 
			  " could not be instantiated");
		throw e;
	    } catch(PluginLoaderException e) {
		log.error("The service plugin " + getPluginName() + 
			  " could not be loaded");
		throw e;
	    }

	    // The context is attached before the service is ever started, so the service can log
	    // through this object from its first call.
	    service.setServiceContext(this);
	}

	// start the service unless it is already running

	if(getServiceState() != 2) {
	    
	    log.info("Starting...");

	    // This is skipped when the state is already 2, so calling start() twice does not restart
	    // the service.
	    try {
		service.start();
	    } catch(Exception e) {
		log.error("The service reported a startup error: " + e.toString());
		throw e;
	    } catch(Throwable e) {
		// Errors and other non-Exception throwables are rethrown as a plain Exception that carries
		// only their text, to fit the declared signature.
		log.error("The service reported a startup error: " + e.toString());
		throw new Exception(e.toString());
	    }

	    log.info("Started");
	}
    }


    /** 
     *  {@inheritDoc}
     */
    public synchronized void stop() {
	// stop() never loads the plugin. A service that was never loaded has nothing to stop.
	if(service == null) {
	    return;
	}

	// stop the service unless it is already stopped
	if(getServiceState() != 0) {
	    
	    log.info("Stopping...");

	    // Shutdown failures are logged and swallowed, so stop() lets callers go on removing or
	    // stopping other services.
	    try {
		service.stop();
	    } catch(Throwable e) {
		log.error("The service reported a shutdown error: " + 
			  e.toString());
	    }

	    log.info("Stopped");
	}
    }


    /** 
     *  {@inheritDoc}
     */
    public void logEvent(int severity, Object msg) {
	log.logEvent(severity, msg);
    }


    /** 
     *  {@inheritDoc}
     */
    public void logEvent(int severity, int category, Object msg) {
	// The category is not passed on; events are logged by severity alone.
	log.logEvent(severity, msg);
    }




    /** 
     *  Return an XML element (JDOM Element object) with the same name
     *  as the OBJECT_ELEMENT_NAME constant, which contains all the
     *  state for this configuration. Successfully loading the element
     *  in a new ServiceConfig object will result in an identical
     *  object.
     */
    synchronized Element save() {
	Element e = super.save(OBJECT_ELEMENT_NAME);

	// fix-up startup mode

	if(service != null) {
	    // A loaded service's own mode wins over the stored field, so changes made through the
	    // service are the ones written out.
	    startupMode = service.getStartupMode();
	}

	// automatic (0) is the default and is not written out
	String startup = null;
	// Only mode 1 writes an attribute. Mode 0 and any other value write nothing and so load back
	// as automatic.
	switch(startupMode) {
	case 0:
	    startup = null;
	    break;
	case 1:
	    startup = SERVICE_STARTUP_VALUE_MANUAL;
	    break;
	default:
	    break;
	}
	if(startup != null)
	    e.setAttribute(SERVICE_SERVICE_STARTUP_ATTR, startup);

	return e;
    }


    /** 
     *  This method will load this object with the same state as the
     *  object that was previously saved.  Loading is only successful
     *  if the object's name and plugin attributes are successfully
     *  loaded.
     *
     *  @throws ConfigFormatException if the element does not
     *  represent a valid state, or has an unrecognised startup value.
     */
    synchronized void load(Element element) throws ConfigFormatException {
	super.load(element, OBJECT_ELEMENT_NAME);

	// The real name is known only after super.load(). The constructor built the label from the
	// placeholder name, which shows as "unknown".
	makeEventLogContext();

	String v = element.getAttributeValue(SERVICE_SERVICE_STARTUP_ATTR);

	// A missing or empty attribute means automatic.
	if((v != null) && !v.equals("")) {
	    if(v.equals(SERVICE_STARTUP_VALUE_MANUAL)) {
		startupMode = 1;
	    } else if(v.equals(SERVICE_STARTUP_VALUE_AUTOMATIC)) {
		startupMode = 0;
	    } else {
		throw new ConfigFormatException("Service has an unrecognised value '" +
						v + "' for its "+
						SERVICE_SERVICE_STARTUP_ATTR +
						" attribute");
	    }
	} else {
	    startupMode = 0;
	}

	// This loads the plugin while the configuration is read, so the mode reaches the service
	// before any start().
	setStartupMode();
    }


    /**
     * Pushes startupMode into the service, loading the plugin if needed. Unlike start(), load
     * failures are only logged. The mode then stays only in the field.
     */
    private void setStartupMode() {
	if(service == null) {

	    try {
		Object plugin = getPlugin();

		service = (Service) plugin;

	    } catch(AdminNotFoundException e) {
		log.error("The service plugin " + getPluginName() + 
			  " could not be found");
	    } catch(PluginInstantiationException e) {
		log.error("The service plugin " + getPluginName() + 
			  " could not be instantiated");
	    } catch(PluginLoaderException e) {
		log.error("The service plugin " + getPluginName() + 
			  " could not be loaded");
	    }

	    if(service == null)
		return;

	    service.setServiceContext(this);
	}

	service.setStartupMode(new Integer(startupMode));
    }


    /**
     * For example, group "web" with the empty placeholder name gives "Service web/unknown".
     */
    private void makeEventLogContext() {
	String name = getName();
	if(name.equals("")) name = "unknown";
	log = new EventLogContext("Service " + parent.getName() + "/" + name);
    }

}
