/*
 * Serves one admin session over RMI: account requests go to the AccountManagerConfig it was
 * created with, and each created or opened account is returned as a new RemoteAdminAccountImpl
 * exported on the same port as this connection. The plugin-listing methods instead read the
 * server-wide configuration again on every call. Each method logs its own name first; with a null
 * account manager config, the account methods fail with "Object closed by the user".
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.admin.AdminAlreadyExistsException;
import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.server.AccountConfig;
import network365.agora.server.AccountManagerConfig;
import network365.agora.server.EventLogContext;
import network365.agora.server.InstalledAddressAcceptorsConfig;
import network365.agora.server.InstalledComponentsConfig;
import network365.agora.server.InstalledMessageFiltersConfig;
import network365.agora.server.ServerConfig;
import network365.agora.utils.IteratorArrayEncDec;

public class RemoteAdminConnectionImpl
	extends UnicastRemoteObject
	implements RemoteAdminConnection
{
	private static final EventLogContext eventLog = 
		new EventLogContext("RemAdmin RemoteAdminConnectionImpl");

	private AccountManagerConfig accountManagerConfig;
    private int connectionPort;

	public RemoteAdminConnectionImpl(int connectionPort, AccountManagerConfig accountManagerConfig)
		throws RemoteException
	{
		// Exports this connection on connectionPort during construction; the port is kept so
		// account objects can be exported on it too.
		super(connectionPort);
		this.accountManagerConfig = accountManagerConfig;
		this.connectionPort = connectionPort;
	}

	public RemoteAdminAccount createAccount(String name)
		throws RemoteException
	{
		eventLog.info("createAccount()");

		RemoteAdminAccount remoteAdminAccount;
		AccountConfig accountConfig;

		if (accountManagerConfig != null) {
			try {
				// Only AdminAlreadyExistsException is wrapped below; other exceptions from the
				// config or from exporting the account object leave this method unwrapped.
				accountConfig = accountManagerConfig.createAccount(name);
				remoteAdminAccount = new RemoteAdminAccountImpl(connectionPort, accountConfig);
			}
			catch (AdminAlreadyExistsException aaee) {
				throw new RemoteException("createAccount("+name+") failed.", aaee);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
		return remoteAdminAccount;
	}

	public RemoteAdminAccount openAccount(String name)
		throws RemoteException
	{
		eventLog.info("openAccount()");

		RemoteAdminAccount remoteAdminAccount;
		AccountConfig accountConfig;

		if (accountManagerConfig != null) {
			try {
				// A name with no account raises AdminNotFoundException, which reaches the client
				// as the cause of a RemoteException naming the account.
				accountConfig = accountManagerConfig.openAccount(name);
				remoteAdminAccount = new RemoteAdminAccountImpl(connectionPort, accountConfig);
			}
			catch (AdminNotFoundException anfe) {
				throw new RemoteException("openAccount("+name+") failed.", anfe);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
		return remoteAdminAccount;
	}

	public void deleteAccount(String name)
		throws RemoteException
	{
		eventLog.info("deleteAccount()");

		if (accountManagerConfig != null) {
			try {
				// As with opening, only AdminNotFoundException is wrapped, so deleting an unknown
				// name fails with the name in the message.
				accountManagerConfig.deleteAccount(name);
			}
			catch (AdminNotFoundException anfe) {
				throw new RemoteException("deleteAccount("+name+") failed.", anfe);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public String[] enumerateAccounts()
		throws RemoteException
	{
		eventLog.info("enumerateAccounts()");

		if (accountManagerConfig != null) {
			try {
				// The config's name iterator is drained into a String[] so the client receives a
				// plain array.
				return IteratorArrayEncDec.toStringArray(accountManagerConfig.getAccountNameIterator());
			}
			catch (Throwable ex) {
				throw new RemoteException("enumerateAccounts() failed.", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public String[] getInstalledMessageFilters()
		throws RemoteException
	{
		eventLog.info("getInstalledMessageFilters()");

		try {
			// Looked up on each call rather than stored, so the listing reflects the current
			// server configuration.
			ServerConfig serverConfig = ServerConfig.getServerConfig();
			if (serverConfig != null) {
				InstalledComponentsConfig installedComponentsConfig = serverConfig.getInstalledComponentsConfig();
				InstalledMessageFiltersConfig installedMessageFiltersConfig =
					installedComponentsConfig.getInstalledMessageFiltersConfig();
				// Any failure along this chain of lookups, including a null part, is wrapped by
				// the catch below.
				return IteratorArrayEncDec.toStringArray(installedMessageFiltersConfig.getPluginNameIterator());
			}
		}
		catch (Throwable ex) {
			throw new RemoteException("getInstalledMessageFilters() failed.", ex);
		}
		// Reached only when getServerConfig() returned null; it sits outside the try, so it is not
		// wrapped a second time.
		throw new RemoteException("Server configuration can not be obtained");
	}

	public String[] getInstalledAddressAcceptors()
		throws RemoteException
	{
		eventLog.info("getInstalledAddressAcceptors()");

		try {
			ServerConfig serverConfig = ServerConfig.getServerConfig();
			if (serverConfig != null) {
				InstalledComponentsConfig installedComponentsConfig = serverConfig.getInstalledComponentsConfig();
				InstalledAddressAcceptorsConfig installedAddressAcceptorsConfig = 
					installedComponentsConfig.getInstalledAddressAcceptorsConfig();
				// Same shape as the message filter listing, but reads the installed address
				// acceptor plugin names.
				return IteratorArrayEncDec.toStringArray(installedAddressAcceptorsConfig.getPluginNameIterator());
			}
		}
		catch (Throwable ex) {
			throw new RemoteException("getInstalledAddressAcceptors() failed.", ex);
		}
		throw new RemoteException("Server configuration can not be obtained");
	}
}
