package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.admin.AdminAlreadyExistsException;
import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.server.AddressAcceptorConfig;
import network365.agora.server.EventLogContext;
import network365.agora.server.QueueConfig;
import network365.agora.utils.IteratorArrayEncDec;

/** A RemoteAdminQueueImpl provides a remoting interface for a QueueConfig.
 */
public class RemoteAdminQueueImpl
    extends UnicastRemoteObject
    implements RemoteAdminQueue
{
    /** The event log for MDP. */
    private static final EventLogContext        eventLog = new EventLogContext("RemAdmin RemoteAdminQueueImpl");

    /** The port to use for Remote objects. */
    private int                                 queuePort;

    /** The queue configuration to proxy. */
    private QueueConfig                         queueConfig;

    /** Construct the RMI adapter object for the specified queue.
     * @param   port                the port to use for remote objects.
     * @param   config              the queue to proxy.
     */
    public RemoteAdminQueueImpl(int port, QueueConfig config)
        throws RemoteException
    {
        super(port);
        this.queuePort  = port;
        this.queueConfig = config;
    }

    // RemoteAdminQueue implementation

    /** Get the name of the queue. This name is used to reference the queue.
     * @return                          the queue name.
     * @exception RemoteException       if the name could not be retrieved.
     */
    public String getName()
        throws RemoteException
    {
        eventLog.info("getName()");
        if (this.queueConfig != null)
        {
            try
            {
                return this.queueConfig.getName();
            }
            catch (Throwable th)
            {
                throw new RemoteException("getName() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Set this queue's description.
     * @param   desc                    the description to assign to the queue.
     * @exception RemoteException       if the description could not be assigned.
     */
    public void setDescription(String desc)
        throws RemoteException
    {
        eventLog.info("setDescription()");
        if (this.queueConfig != null)
        {
            try
            {
                this.queueConfig.setDescription(desc);
            }
            catch (Throwable th)
            {
                throw new RemoteException("setDescription() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Get this queue's description.
     * @return                          the queue description.
     * @exception RemoteException       if the description could not be retrieved.
     */
    public String getDescription()
        throws RemoteException
    {
        eventLog.info("getDescription()");
        if (this.queueConfig != null)
        {
            try
            {
                return this.queueConfig.getDescription();
            }
            catch (Throwable th)
            {
                throw new RemoteException("getDescription() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Create an address acceptor with the specified name and type in the queue.
     * @param   acceptorName            the name of the acceptor to create.
     * @param   acceptorType            the type of acceptor to be configured.
     * @return                          the RemoteAdminAddressAcceptor object for the configured acceptor.
     * @exception RemoteException       if the acceptor could not be created.
     */
    public RemoteAdminAddressAcceptor createAcceptor(String acceptorName, String acceptorType)
        throws RemoteException
    {
        eventLog.info("createAcceptor()");
        if (this.queueConfig != null)
        {
            try
            {
                AddressAcceptorConfig acceptorConfig = this.queueConfig.createAddressAcceptor(acceptorName, acceptorType);
                RemoteAdminAddressAcceptor acceptor = new RemoteAdminAddressAcceptorImpl(this.queuePort, acceptorConfig);
                return acceptor;
            }
            catch (AdminAlreadyExistsException th)
            {
                throw new RemoteException("createAcceptor() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Open address acceptor with the specified name in the queue.
     * @param   acceptorName            the name of the acceptor to open.
     * @return                          the RemoteAdminAddressAcceptor object for the opened acceptor.
     * @exception RemoteException       if the acceptor could not be found.
     */
    public RemoteAdminAddressAcceptor openAcceptor(String acceptorName)
        throws RemoteException
    {
        eventLog.info("openAcceptor()");
        if (this.queueConfig != null)
        {
            try
            {
                AddressAcceptorConfig acceptorConfig = this.queueConfig.openAddressAcceptor(acceptorName);
                RemoteAdminAddressAcceptor acceptor = new RemoteAdminAddressAcceptorImpl(this.queuePort, acceptorConfig);
                return acceptor;
            }
            catch (Throwable th)
            {
                throw new RemoteException("openAcceptor() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Delete address acceptor with the specified name.
     * @param   acceptorName            the name of the acceptor to delete.
     * @exception RemoteException       if the acceptor could not be deleted.
     */
    public void deleteAcceptor(String acceptorName)
        throws RemoteException
    {
        eventLog.info("deleteAcceptor()");
        if (this.queueConfig != null)
        {
            try
            {
                this.queueConfig.deleteAddressAcceptor(acceptorName);
            }
            catch (Throwable th)
            {
                throw new RemoteException("deleteAcceptor() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Enumerate the address acceptors configured in the queue.
     * @return                          a String array of address acceptor names.
     * @exception RemoteException       if the acceptor names could not be enumerated.
     */
    public String[] enumerateAcceptors()
        throws RemoteException
    {
        eventLog.info("enumerateAcceptors()");
        if (this.queueConfig != null)
        {
            try
            {
                return IteratorArrayEncDec.toStringArray(this.queueConfig.getAddressAcceptorNameIterator());
            }
            catch (Throwable th)
            {
                throw new RemoteException("enumerateAcceptors() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Enumerate the admin object's attribute names. Queues expose no attributes.
     * @return                          an empty String array.
     * @exception RemoteException       if the attribute names could not be enumerated.
     */
    public String[] enumerateAttributes()
        throws RemoteException
    {
        eventLog.info("enumerateAttributes()");
        return new String[0];
    }

    /** Get information about the specified attribute.
     * @param   name                    the name of the attribute to return the information about.
     * @return                          never returns normally.
     * @exception RemoteException       always, as queues expose no attributes.
     */
    public AdminAttributeInfo getAttributeInfo(String name)
        throws RemoteException
    {
        eventLog.info("getAttributeInfo()");
        throw new RemoteException("Atribute with the name provided can not be retrieved.");
    }

    /** Get the named attribute's value.
     * @param   name                    the name of the attribute to retrieve the value for.
     * @return                          never returns normally.
     * @exception RemoteException       always, as queues expose no attributes.
     */
    public Object getAttribute(String name)
        throws RemoteException
    {
        eventLog.info("getAttribute()");
        throw new RemoteException("Atribute with the name provided can not be retrieved.");
    }

    /** Set the value of the named attribute.
     * @param   name                    the name of the attribute to set the value for.
     * @param   obj                     the value to set the named attribute to.
     * @exception RemoteException       always, as queues expose no attributes.
     */
    public void setAttribute(String name, Object obj)
        throws RemoteException
    {
        eventLog.info("setAttribute()");
        throw new RemoteException("Atribute with the name provided can not be set.");
    }
}
