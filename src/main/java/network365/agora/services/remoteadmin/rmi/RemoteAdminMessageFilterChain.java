/*
 * Remote view of a message filter chain: filters in it are created from a plugin, opened, deleted
 * and listed by name, their order is read and replaced as a whole, and chain-level attributes are
 * accessed by name.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import network365.agora.api.admin.AdminAttributeInfo;

public interface RemoteAdminMessageFilterChain
	extends Remote
{
	RemoteAdminMessageFilter createRoutingMessageFilter(String filterName, String pluginName)
		throws RemoteException;

	RemoteAdminMessageFilter openRoutingMessageFilter(String filterName)
		throws RemoteException;

	void deleteRoutingMessageFilter(String filterName)
		throws RemoteException;

	String[] enumerateRoutingMessageFilters()
		throws RemoteException;

	String[] getOrdering()
		throws RemoteException;

	void setOrdering(String[] filterNames)
		throws RemoteException;

	String[] enumerateAttributes()
		throws RemoteException;

	AdminAttributeInfo getAttributeInfo(String attributeName)
		throws RemoteException;

	Object getAttribute(String attributeName)
		throws RemoteException;

	void setAttribute(String attributeName, Object value)
		throws RemoteException;
}
