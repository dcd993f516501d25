/*
 * Declares the RMI contract for one address acceptor: its name, type and description, plus generic
 * attribute access. Each method declares RemoteException, as RMI requires.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import network365.agora.api.admin.AdminAttributeInfo;

public interface RemoteAdminAddressAcceptor extends Remote {

  public java.lang.String getName() throws RemoteException;

  public void setDescription(java.lang.String description)
      throws RemoteException;

  public java.lang.String getDescription() throws RemoteException;

  /**
   * No setter for the type is declared, so it can only be read.
   */
  public java.lang.String getType() throws RemoteException;

  public java.lang.String[] enumerateAttributes() throws RemoteException;

  public AdminAttributeInfo getAttributeInfo(java.lang.String attributeName)
      throws RemoteException;

  public java.lang.Object getAttribute(java.lang.String attributeName)
      throws RemoteException;

  public void setAttribute(java.lang.String attributeName,
      java.lang.Object attributeValue) throws RemoteException;
}
