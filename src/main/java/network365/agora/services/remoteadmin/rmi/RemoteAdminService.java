package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;

/** A RemoteAdminService is the MDP Remote Administration Service.
 */
public final class RemoteAdminService
    extends RemoteAdminConnectionFactoryImpl
{
    /** Construct a RemoteAdminService instance.
     */
    public RemoteAdminService()
        throws RemoteException
    {
        super();
    }

    /** Get the service description of the running RemoteAdminService.
     * @return                          the current service description.
     */
    public synchronized String getDescription()
    {
        return super.getDescription();
    }

    /** Set the service description of the running RemoteAdminService.
     * @param   s                       the new service description.
     */
    public synchronized void setDescription(String s)
    {
        super.setDescription(s);
    }

    /** Get the port of the registry used by the running RemoteAdminService.
     * @return                          the port of the RMI registry.
     */
    public synchronized Integer getRegistryPort()
    {
        return super.getRegistryPort();
    }

    /** Set the port of the registry used by the running RemoteAdminService.
     * @param   o                       the port of the RMI registry.
     */
    public synchronized void setRegistryPort(Integer o)
    {
        super.setRegistryPort(o);
    }

    /** Get the port of the connection used by the running RemoteAdminService.
     * @return                          the port of the connection.
     */
    public synchronized Integer getConnectionPort()
    {
        return super.getConnectionPort();
    }

    /** Set the port of the connection used by the running RemoteAdminService.
     * @param   o                       the port of the connection.
     */
    public synchronized void setConnectionPort(Integer o)
    {
        super.setConnectionPort(o);
    }

    /** Get the administrator's login username.
     * @return                          the administrator's login username.
     */
    public synchronized String getAdminUsername()
    {
        return super.getAdminUsername();
    }

    /** Set the administrator's login username.
     * @param   s                       the administrator's login username.
     */
    public synchronized void setAdminUsername(String s)
    {
        super.setAdminUsername(s);
    }

    /** Get the administrator's login password.
     * @return                          the administrator's login password.
     */
    public synchronized String getAdminPassword()
    {
        return super.getAdminPassword();
    }

    /** Set the administrator's login password.
     * @param   s                       the administrator's login password.
     */
    public synchronized void setAdminPassword(String s)
    {
        super.setAdminPassword(s);
    }

    /** Get the current startup mode of the service.
     * @return                          the current startup mode of the service.
     */
    public final synchronized Integer getStartupMode()
    {
        return super.getStartupMode();
    }

    /** Set the startup mode of the service.
     * @param   startupMode             the startup mode of the service.
     */
    public synchronized void setStartupMode(Integer startupMode)
    {
        super.setStartupMode(startupMode);
    }

    /** Get the state of the running service as a human readable string.
     * @return                          the service state as a human readable string.
     */
    public String getServiceStateString()
    {
        return super.getServiceStateString();
    }


    /** Start the MDP Service.
     * @exception Exception             the exception thrown if the service cannot be started.
     */
    public synchronized void start() throws Exception
    {
        super.start();
    }

    /** Stop the MDP Service.
     */
    public synchronized void stop()
    {
        super.stop();
    }
}
