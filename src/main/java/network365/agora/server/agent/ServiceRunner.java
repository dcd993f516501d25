package network365.agora.server.agent;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.api.server.ConfigurationSupport;
import network365.agora.api.server.Service;

/**
 * The ServiceRunner manages the start/stop of a single Service.  It is a
 * simple JMX-manageable object with a String (the state), a
 * String (the class name of the service) and a String (the service's own
 * properties, encoded as comma separated name=value pairs).  In addition to
 * this, there is a method start() and stop().
 */
public final class ServiceRunner
implements ServiceRunnerMBean
{
	/** Property key in the object name for the Service name */
	public static final String OBJECTNAME_KEY = "ServiceRunner";
	
	/** Convenience reference to the MBeanServer containing this mbean */
	protected MBeanServer mbeanServer;
	
	/** The objectname for this mbean */
	protected ObjectName objectName;
	
	/** The state string */
	protected String state = STATE_STOPPED;
	
	/** The service name */
	private String serviceName = "";

	/** The name of the class to instantiate */	
	private String serviceClassName = "";

	/** The configuration of the service to start */	
	private Properties serviceProperties = null;

	/** The current description of this Service */	
	private String serviceDescription = "";

	/** The actual instance of the service - if it is running. */	
	private Service service = null;


	/**
	 * Keeps the server and name, and takes the service name from the OBJECTNAME_KEY property of
	 * the ObjectName. A missing or empty key throws, so registration is refused.
	 */
	public synchronized ObjectName preRegister(MBeanServer server, 
		ObjectName name) throws Exception 
	{
		this.mbeanServer = server;
		this.objectName = name;
		
		// Register it all, but only with the correct keys
		String s = name.getKeyProperty(OBJECTNAME_KEY);
		if (s == null || s.equals("")) 
			throw new Exception("Cannot register a service without "+
				   OBJECTNAME_KEY+" object name key");
		this.serviceName = s;

		return name;
	}

	public synchronized void postRegister(Boolean registrationDone)
	{
		// If registration failed, drop the references set in preRegister so this object does not
		// point at a server it is not registered in.
		if (!registrationDone.booleanValue()) {
			this.mbeanServer = null;
			this.objectName = null;
		}
	}
	
	public synchronized void preDeregister() throws Exception
	{
	}
	
	public synchronized void postDeregister() {
		this.mbeanServer = null;
		this.objectName = null;
	}
	

	// ---------- ServiceRunnerMBean Implementation 

	public synchronized void start() throws Exception
	{
		// Only a stopped runner starts, and calls in any other state do nothing. If onStart
		// throws, the state returns to STATE_STOPPED and the exception is passed on, so start can
		// be retried.
		if (this.state.equals(STATE_STOPPED)) {
			try {
				this.state = STATE_STARTING;
				onStart();
				this.state = STATE_STARTED;
			} catch(Exception e) {
				this.state = STATE_STOPPED;
				throw e;
			}
		}
	}

	public synchronized void stop()
	{
		// Only a started runner stops. Exceptions from onStop are swallowed, and the state always
		// ends as STATE_STOPPED.
		if (this.state.equals(STATE_STARTED)) {
			try {
				this.state = STATE_STOPPING;
				onStop();
			} catch(Exception e) { /* ignore exceptions on stop() */ }
			this.state = STATE_STOPPED;
		}
	}

	public synchronized String getState()
	{ return this.state; }


	public synchronized String getServiceName()
	{
		return this.serviceName;
	}

	public synchronized String getServiceClassName()
	{
		return this.serviceClassName;
	}
	
	public synchronized void setServiceClassName(String s) throws Exception
	{
		if (s == null) s = "";
		this.serviceClassName = s;
	}


	public synchronized String getServiceProperties()
	{
		// While running, the live configuration is read back from the service and cached, so the
		// last values stay readable after stop.
		if (service != null) {
			this.serviceProperties = (
				(ConfigurationSupport)this.service).getConfiguration();
		}
		
		if (this.serviceProperties == null) return "";
	
		return encodeProperties(this.serviceProperties);
	}
	
	public synchronized void setServiceProperties(String s) throws Exception
	{
		// Decoding comes first, so a malformed string throws before the running service or the
		// cached copy changes. The cached copy is what the next start hands to the new instance.
		Properties props = decodeProperties(s);
		if (this.service != null) {
			((ConfigurationSupport)this.service).setConfiguration(props);
		}
		this.serviceProperties = props;
	}


	public synchronized String getDescription() 
	{
		return this.serviceDescription;
	}
	
	public synchronized void setDescription(String s) 
	{
		this.serviceDescription = s != null ? s : "";
	}


	// ---------- Private Helper Methods 

	private String encodeProperties(Properties props) 
	{
		// Produces "a=1,b=2". The pair order follows the Properties enumeration and is not fixed.
		// Commas and '=' inside names or values are not escaped.
		StringBuffer sb = new StringBuffer();
		Enumeration enumeration = props.propertyNames();
		boolean separator = false;
		while (enumeration.hasMoreElements()) {
			if (separator) sb.append(',');
			else separator = true;
			String name = (String)enumeration.nextElement();
			sb.append(name);
			sb.append('=');
			sb.append(props.getProperty(name));
		}
		return sb.toString();
	}

	private Properties decodeProperties(String encoded) throws Exception
	{
		StringTokenizer tok = new StringTokenizer(encoded, ",");
		Properties props = new Properties();
		while (tok.hasMoreTokens()) {
			int i, s;
			String name, value, nvPair = tok.nextToken();
			// s is the index just past the first '=', so later '=' signs stay in the value: "a =
			// b=c" gives name "a" and value "b=c". StringTokenizer skips empty tokens, so ",,"
			// adds nothing.
			s = (i = nvPair.indexOf('=')) + 1;
			if (i < 0) 
				throw new Exception("Missing '=' in property "+nvPair+
					" in '"+encoded+"'");
			name = nvPair.substring(0, i).trim();
			// A pair ending in '=' ("a=") gets the empty string as its value.
			value = (s < nvPair.length()) ? nvPair.substring(s).trim() : "";
			props.setProperty(name, value);
		}
		return props;
	}

	private synchronized void onStart() throws Exception
	{
		// Lets create the instance and set its properties.
		Service svc;
		try {
			// Instantiates through the no-argument constructor. The second cast only checks for
			// ConfigurationSupport, so an instance without it fails here, before anything is
			// stored.
			svc = (Service)Class.forName(this.serviceClassName).newInstance();
			ConfigurationSupport tmp = (ConfigurationSupport)svc;
		} catch(ClassCastException e) {
			System.out.println("Service '"+this.serviceName+"' (class "+
					this.serviceClassName+") doesn't have a Service or "+
					"ConfigurationSupport interface");
			throw new Exception("Service '"+this.serviceName+"' (class "+
					this.serviceClassName+") doesn't have a Service or "+
					"ConfigurationSupport interface");
		} catch(NoClassDefFoundError e) {
			System.out.println("Service '"+this.serviceName+"' (class "+
					this.serviceClassName+") could not load a required class "+
					"- "+e.getMessage());
			throw new Exception("Service '"+this.serviceName+"' (class "+
					this.serviceClassName+") could not load a required class "+
					"- "+e.getMessage());
		} catch (Throwable e) {
			// Any other failure, including errors thrown by the constructor, becomes a checked
			// Exception so that start() can reset the state.
			System.out.println("Service '"+this.serviceName+"' (class "+
					this.serviceClassName+") caused an unexpected exception "+
					"during creation");
			e.printStackTrace();
			throw new Exception("Service '"+this.serviceName+"' (class "+
					this.serviceClassName+") caused an unexpected exception "+
					"during creation");
		}

		// The instance is stored before it is configured. If configuring or starting throws, the
		// field is cleared again, so service is null whenever this runner is stopped.
		this.service = svc;
		try {
			// With no properties set, the service keeps its own defaults.
			if (this.serviceProperties != null) {
				((ConfigurationSupport)this.service).setConfiguration(
					this.serviceProperties);
			}
			this.service.start();
		} catch (Exception e) {
			System.out.println("Service '"+this.serviceName+"' (class "+
				this.serviceClassName+") threw an exception when being "+
				"configured or started");
			e.printStackTrace();
			this.service = null;
			throw e;
		}
	}

	private synchronized void onStop() throws Exception
	{
		try {
			this.service.stop();
		} catch(Exception e) {
			throw e;
		} finally {
			// Cleared even when stop throws, so the next start always creates a new instance.
			this.service = null;
		}
	}

}
