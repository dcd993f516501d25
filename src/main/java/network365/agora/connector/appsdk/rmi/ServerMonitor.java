package network365.agora.connector.appsdk.rmi;

/**
 * Server monitor interface
 */
public interface ServerMonitor 
{
	/**
	 * Listen for new RMI servers coming online
	 */
	public void addServerListener (ServerListener listener);
	
	/**
	 * Remove a server listener
	 */
	public void removeServerListener (ServerListener listener);
	
} // ServerMonitor
