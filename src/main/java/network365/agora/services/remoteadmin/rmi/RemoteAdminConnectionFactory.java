/*
 * Remote entry point a client looks up to trade a username and password for a
 * RemoteAdminConnection.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteAdminConnectionFactory
	extends Remote
{
	RemoteAdminConnection openAdminConnection(String username, String password)
		throws RemoteException;
}
