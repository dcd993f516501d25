/*
 * Remote view of one configured message filter: its name, its type, an editable description, and
 * named attributes that can be listed, described, read and written.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import network365.agora.api.admin.AdminAttributeInfo;

public interface RemoteAdminMessageFilter
	extends Remote
{
	String getName()
		throws RemoteException;

	String getType()
		throws RemoteException;

	void setDescription(String description)
		throws RemoteException;

	String getDescription()
		throws RemoteException;

	String[] enumerateAttributes()
		throws RemoteException;

	AdminAttributeInfo getAttributeInfo(String attributeName)
		throws RemoteException;

	/**
	 * Values cross RMI by copy, so an attribute value must be serializable.
	 */
	Object getAttribute(String attributeName)
		throws RemoteException;

	void setAttribute(String attributeName, Object value)
		throws RemoteException;
}
