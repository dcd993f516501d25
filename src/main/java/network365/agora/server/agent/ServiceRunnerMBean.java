package network365.agora.server.agent;

/**
 * This is the MBean interface implemented by the ServiceRunner
 * For information about each method see the implementation
 */
public interface ServiceRunnerMBean
{
	/**
	 * These are the strings getState returns. The stopped state reads "OFFLINE", not "Stopped".
	 */
	public static final String STATE_STOPPED = "OFFLINE";
	public static final String STATE_STARTING = "Starting";
	public static final String STATE_STARTED = "Started";
	public static final String STATE_STOPPING = "Stopping";

	public void start() throws Exception;
	public void stop();

	public String getState();
	
	public String getServiceName();
	
	public String getServiceClassName();
	public void setServiceClassName(String s) throws Exception;
	
	public String getServiceProperties();
	public void setServiceProperties(String s) throws Exception;	
	
	public String getDescription();
	public void setDescription(String s);
}
