/*
 * Remote interface for an authenticated admin session: it creates, opens, deletes and lists
 * accounts by name, and lists plugin names of installed message filters and address acceptors.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteAdminConnection
	extends Remote
{
	RemoteAdminAccount createAccount(String name)
		throws RemoteException;

	RemoteAdminAccount openAccount(String name)
		throws RemoteException;

	void deleteAccount(String name)
		throws RemoteException;

	String[] enumerateAccounts()
		throws RemoteException;

	String[] getInstalledMessageFilters()
		throws RemoteException;

	String[] getInstalledAddressAcceptors()
		throws RemoteException;
}
