package network365.agora.services.remoteadmin.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import network365.agora.api.admin.AdminAttributeInfo;

/** A RemoteAdminQueue is the interface to a Forwarding MDP Queue.
 */
public interface RemoteAdminQueue
    extends Remote
{
    /** Get the name of the queue. This name is used to reference the queue.
     * @return                          the queue name.
     * @exception RemoteException       if the name could not be retrieved.
     */
    public String getName()
        throws RemoteException;

    /** Set this queue's description.
     * @param   desc                    the description to assign to the queue.
     * @exception RemoteException       if the description could not be assigned.
     */
    public void setDescription(String desc)
        throws RemoteException;

    /** Get this queue's description.
     * @return                          the queue description.
     * @exception RemoteException       if the description could not be retrieved.
     */
    public String getDescription()
        throws RemoteException;

    /** Create an address acceptor with the specified name and type in the queue.
     * @param   acceptorName            the name of the acceptor to create.
     * @param   acceptorType            the type of acceptor to be configured.
     * @return                          the RemoteAdminAddressAcceptor object for the configured acceptor.
     * @exception RemoteException       if the acceptor could not be created.
     */
    public RemoteAdminAddressAcceptor createAcceptor(String acceptorName, String acceptorType)
        throws RemoteException;

    /** Open address acceptor with the specified name in the queue.
     * @param   acceptorName            the name of the acceptor to open.
     * @return                          the RemoteAdminAddressAcceptor object for the opened acceptor.
     * @exception RemoteException       if the acceptor could not be found.
     */
    public RemoteAdminAddressAcceptor openAcceptor(String acceptorName)
        throws RemoteException;

    /** Delete address acceptor with the specified name.
     * @param   acceptorName            the name of the acceptor to delete.
     * @exception RemoteException       if the acceptor could not be deleted.
     */
    public void deleteAcceptor(String acceptorName)
        throws RemoteException;

    /** Enumerate the address acceptors configured in the queue.
     * @return                          a String array of address acceptor names.
     * @exception RemoteException       if the acceptor names could not be enumerated.
     */
    public String[] enumerateAcceptors()
        throws RemoteException;

    /** Enumerate the admin object's attribute names.
     * @return                          a String array of attribute names.
     * @exception RemoteException       if the attribute names could not be enumerated.
     */
    public String[] enumerateAttributes()
        throws RemoteException;

    /** Get information about the specified attribute.
     * @param   name                    the name of the attribute to return the information about.
     * @return                          the AdminAttributeInfo object describing the attribute.
     * @exception RemoteException       if the attribute info could not be found.
     */
    public AdminAttributeInfo getAttributeInfo(String name)
        throws RemoteException;

    /** Get the named attribute's value.
     * @param   name                    the name of the attribute to retrieve the value for.
     * @return                          the named attribute's value.
     * @exception RemoteException       if the attribute value could not be retrieved.
     */
    public Object getAttribute(String name)
        throws RemoteException;

    /** Set the value of the named attribute.
     * @param   name                    the name of the attribute to set the value for.
     * @param   obj                     the value to set the named attribute to.
     * @exception RemoteException       if the attribute value could not be set.
     */
    public void setAttribute(String name, Object obj)
        throws RemoteException;
}
