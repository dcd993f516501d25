package network365.agora.connector.appsdk.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server's RMI entry point for the application SDK.
 */
public interface ServerConnectionFactory extends Remote {

	public ServerConnection openConnection(String username, String password)
			throws RemoteException;
}
