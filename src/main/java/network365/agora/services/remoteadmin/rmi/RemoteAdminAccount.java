/*
 * Declares the RMI contract for administering one account: the password and display text, the
 * enable and persistence switches, queue management, access to the pre- and post-routing filter
 * chains, and generic attributes. Every method declares RemoteException, as RMI requires of a
 * Remote interface.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import network365.agora.api.admin.AdminAttributeInfo;

/**
 * Queue and filter-chain results are declared as Remote interface types, so they can be handed
 * back as stubs for further remote calls.
 */
public interface RemoteAdminAccount extends Remote {
  /**
   * The password can only be set; the contract offers no way to read it back.
   */
  public void setPassword(java.lang.String password) throws RemoteException;

  public java.lang.String getDisplayName() throws RemoteException;

  public void setDisplayName(java.lang.String displayName)
      throws RemoteException;

  public java.lang.String getDescription() throws RemoteException;

  public void setDescription(java.lang.String description)
      throws RemoteException;

  public void enable() throws RemoteException;

  public void disable() throws RemoteException;

  public boolean isEnabled() throws RemoteException;

  public void enableMessagePersistence() throws RemoteException;

  public void disableMessagePersistence() throws RemoteException;

  public boolean isMessagePersistenceEnabled() throws RemoteException;

  public void setBaseMessagePersistenceLevel(int persistLevel)
      throws RemoteException;

  public int getBaseMessagePersistenceLevel() throws RemoteException;

  public RemoteAdminQueue createQueue(java.lang.String queueName)
      throws RemoteException;

  public RemoteAdminQueue openQueue(java.lang.String queueName)
      throws RemoteException;

  public void deleteQueue(java.lang.String queueName) throws RemoteException;

  /**
   * Names are returned as a String array, which RMI can serialize; no Iterator appears anywhere in
   * this contract.
   */
  public java.lang.String[] enumerateQueues() throws RemoteException;

  public RemoteAdminMessageFilterChain openPreRoutingMessageFilterChain()
      throws RemoteException;

  public RemoteAdminMessageFilterChain openPostRoutingMessageFilterChain()
      throws RemoteException;

  public java.lang.String[] enumerateAttributes() throws RemoteException;

  public AdminAttributeInfo getAttributeInfo(java.lang.String attributeName)
      throws RemoteException;

  public java.lang.Object getAttribute(java.lang.String attributeName)
      throws RemoteException;

  public void setAttribute(java.lang.String attributeName,
      java.lang.Object attributeValue) throws RemoteException;
}
