package network365.agora.api.server;

/**
 * States run stopped, starting, started, stopping; startup mode is a boxed Integer, so callers
 * must allow for null.
 */
public interface Service
{
	// Service states
	public static final int SERVICE_STATE_STOPPED = 0;
	public static final int SERVICE_STATE_STARTING = 1;
	public static final int SERVICE_STATE_STARTED = 2;
	public static final int SERVICE_STATE_STOPPING = 3;

	// Service startup modes
	public static final int SERVICE_STARTUP_AUTOMATIC = 0;
	public static final int SERVICE_STARTUP_MANUAL = 1;

	// Service context
	public void setServiceContext(ServiceContext context);

	// State queries
	public int getServiceState();
	public String getServiceStateString();

	// Startup mode queries
	public Integer getStartupMode();

	// Startup mode updates
	public void setStartupMode(Integer newMode);

	// State updates
	public void start() throws Exception;
	/**
	 * Unlike start, stop declares no checked exception.
	 */
	public void stop();
}
