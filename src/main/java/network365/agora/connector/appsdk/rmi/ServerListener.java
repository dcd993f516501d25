package network365.agora.connector.appsdk.rmi;

/**
 * Implementations are registered through ServerMonitor.addServerListener and told when a new
 * server comes online.
 */
public interface ServerListener 
{
	/**
	 * Callback for new server found
	 */
	public void onNewServerFound ();
	
} // ServerListener
