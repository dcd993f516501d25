package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.server.EventLogContext;
import network365.agora.server.MessageFilterConfig;

/** A RemoteAdminMessageFilterImpl provides a remoting interface for a RemoteAdminMessageFilter.
 */
public class RemoteAdminMessageFilterImpl
    extends UnicastRemoteObject
    implements RemoteAdminMessageFilter
{
    /** The event log for MDP. */
    private static final EventLogContext        eventLog = new EventLogContext("RemAdmin RemoteAdminMessageFilterImpl");

    /** The port to use for Remote objects. */
    private int                                 filterPort;

    /** The message filter configuration to proxy. */
    private MessageFilterConfig                 messageFilterConfig;

    /** Construct the RMI adapter object for the specified message filter.
     * @param   port                the port to use for remote objects.
     * @param   config              the message filter to proxy.
     */
    public RemoteAdminMessageFilterImpl(int port, MessageFilterConfig config)
        throws RemoteException
    {
        super(port);
        this.filterPort   = port;
        this.messageFilterConfig  = config;
    }

    // RemoteAdminMessageFilter implementation

    /** Get the name of the message filter. This name is used to reference the message filter.
     * @return                          the message filter name.
     * @exception RemoteException       if the name could not be retrieved.
     */
    public String getName()
        throws RemoteException
    {
        eventLog.info("getName()");
        if (this.messageFilterConfig != null)
        {
            try
            {
                return this.messageFilterConfig.getName();
            }
            catch (Throwable th)
            {
                throw new RemoteException("getName() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Get the message filter type (i.e. the configuration plug-in type).
     * @return                          the message filter type.
     * @exception RemoteException       if the type could not be retrieved.
     */
    public String getType()
        throws RemoteException
    {
        eventLog.info("getType()");
        if (this.messageFilterConfig != null)
        {
            try
            {
                return this.messageFilterConfig.getPluginName();
            }
            catch (Throwable th)
            {
                throw new RemoteException("getType() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Set this message filter's description.
     * @param   desc                    the description to assign to the message filter.
     * @exception RemoteException       if the description could not be assigned.
     */
    public void setDescription(String desc)
        throws RemoteException
    {
        eventLog.info("setDescription()");
        if (this.messageFilterConfig != null)
        {
            try
            {
                this.messageFilterConfig.setDescription(desc);
            }
            catch (Throwable th)
            {
                throw new RemoteException("setDescription() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Get this message filter's description.
     * @return                          the message filter description.
     * @exception RemoteException       if the description could not be retrieved.
     */
    public String getDescription()
        throws RemoteException
    {
        eventLog.info("getDescription()");
        if (this.messageFilterConfig != null)
        {
            try
            {
                return this.messageFilterConfig.getDescription();
            }
            catch (Throwable th)
            {
                throw new RemoteException("getDescription() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Enumerate the admin object's attribute names.
     * @return                          a String array of attribute names.
     * @exception RemoteException       if the attribute names could not be enumerated.
     */
    public String[] enumerateAttributes()
        throws RemoteException
    {
        eventLog.info("enumerateAttributes()");
        if (this.messageFilterConfig != null)
        {
            try
            {
                return this.messageFilterConfig.enumerateAttributes();
            }
            catch (Throwable th)
            {
                throw new RemoteException("enumerateAttributes() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Get information about the specified attribute.
     * @param   name                    the name of the attribute to return the information about.
     * @return                          the AdminAttributeInfo object describing the attribute.
     * @exception RemoteException       if the attribute info could not be found.
     */
    public AdminAttributeInfo getAttributeInfo(String name)
        throws RemoteException
    {
        eventLog.info("getAttributeInfo()");
        if (this.messageFilterConfig != null)
        {
            try
            {
                AdminAttributeInfo attributeInfo = this.messageFilterConfig.getAttributeInfo(name);
                return new AdminAttributeInfoImpl(attributeInfo.getAttributeType(), attributeInfo.getAttributeDescription(),
                                                            attributeInfo.isReadable(), attributeInfo.isWritable());
            }
            catch (Throwable th)
            {
                throw new RemoteException("getAttributeInfo() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Get the named attribute's value.
     * @param   name                    the name of the attribute to retrieve the value for.
     * @return                          the named attribute's value.
     * @exception RemoteException       if the attribute value could not be retrieved.
     */
    public Object getAttribute(String name)
        throws RemoteException
    {
        eventLog.info("getAttribute()");
        if (this.messageFilterConfig != null)
        {
            try
            {
                return this.messageFilterConfig.getAttribute(name);
            }
            catch (Throwable th)
            {
                throw new RemoteException("getAttribute() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }

    /** Set the value of the named attribute.
     * @param   name                    the name of the attribute to set the value for.
     * @param   obj                     the value to set the named attribute to.
     * @exception RemoteException       if the attribute value could not be set.
     */
    public void setAttribute(String name, Object obj)
        throws RemoteException
    {
        eventLog.info("setAttribute()");
        if (this.messageFilterConfig != null)
        {
            try
            {
                this.messageFilterConfig.setAttribute(name, obj);
            }
            catch (Throwable th)
            {
                throw new RemoteException("setAttribute() failed.", th);
            }
        }
        else
            throw new RemoteException("Object closed by the user");
    }
}
