package network365.agora.services.rmiregistry;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;
import network365.agora.snmp.TrapOids;
import network365.agora.utils.ContextLogger;

/** A RMIRegistryService is the MDP service that hosts a private RMI registry.
 */
public final class RMIRegistryService
    implements Service
{
    /** The default port for the RMI Registry. */
    private static final int    DEFAULT_RMI_PORT = 1099;

    /** The state of the running service: 0 stopped, 1 starting, 2 started, 3 stopping. */
    private int                     serviceState = 0;

    /** The startup mode of the service. */
    private int                     startupMode;

    /** The service context. */
    private ServiceContext          serviceContext;

    /** The self-aware logging object. */
    private ContextLogger           log;

    /** The RMI registry being used for Remote Admin pipes. */
    private Registry                registry;

    /** The port on which the registry is listening. */
    private int                     rmiPort = DEFAULT_RMI_PORT;

    /** Construct a RMIRegistryService instance.
     */
    public RMIRegistryService()
        throws RemoteException
    {
    }

    /** Get the current startup mode of the service.
     * @return                          the current startup mode of the service.
     */
    public final synchronized Integer getStartupMode()
    {
        return new Integer(startupMode);
    }

    /** Set the startup mode of the service.
     * @param   startupMode             the startup mode of the service.
     */
    public final synchronized void setStartupMode(Integer startupMode)
    {
        this.startupMode = startupMode.intValue();
    }

    /** Set the service context for the service.
     * The service context interface is used by the service to communicate with
     * the hosting MDP service container.
     * @param   serviceContext          the service context.
     */
    public synchronized void setServiceContext(ServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
        this.log = new ContextLogger(this.serviceContext);
    }

    /** Get the state of the running service.
     * @return                          the service state.
     */
    public synchronized int getServiceState()
    {
        return serviceState;
    }

    /** Get the state of the running service as a human readable string.
     * @return                          the service state as a human readable string.
     */
    public String getServiceStateString()
    {
        int s = getServiceState();

        switch (s)
        {
            case    0:
                return "Stopped";
            case    1:
                return "Starting";
            case    2:
                return "Started";
            case    3:
                return "Stopping";
            default:
            { // should never happen
                return new String("Unknown state " + s);
            }
        }
    }

    /** Start the MDP Service.
     * @exception Exception             the exception thrown if the service cannot be started.
     */
    public synchronized void start()
        throws Exception
    {
        if (serviceState == 0)
        {
            try
            {
                serviceState = 1;
                this.onStart();
                serviceState = 2;
            }
            catch (Exception ex)
            {
                // Some error occurred - set state back to 'Stopped' and rethrow.
                serviceState = 0;
                throw ex;
            }
        }
    }

    /** Stop the MDP Service.
     */
    public synchronized void stop()
    {
        if (serviceState == 2)
        {
            try
            {
                serviceState = 3;
                this.onStop();
            }
            catch (Exception ex)
            {}
            // Postcondition
            serviceState = 0;
        }
    }

    /** Code to be executed while the service is starting.
     * @exception Exception             the exception thrown if the code cannot be executed.
     */
    private void onStart()
        throws Exception
    {
        try
        {
            log.info("Creating the RMI Registry...");
            this.registry = LocateRegistry.createRegistry(rmiPort);
            log.info("Registry created. Port [" + rmiPort + "].");
        }
        catch (Exception ex)
        {
            log.error(new StringBuffer(128).
                append("Internal error : RMI server error ").
                append("Failed to create MDP RMI Registry on port '").
                append(rmiPort).
                append(". ").
                append(ex.toString()).
                toString());
            log.alert(TrapOids.RMI_REGISTRY_FAILED, "Example Delivery Platform failed to create private RMI registry.");
            throw ex;
        }
    }

    /** Code to be executed while the service is stopping.
     */
    private void onStop()
    {
        try
        {
            log.info("Shutting the connection factory down...");
            UnicastRemoteObject.unexportObject(this.registry, true);
            this.registry = null;
            log.info("RMI Registry shut down. ");
        }
        catch (Exception ex)
        {
            log.info("Problems shutting down RMI Registry. Exception [" + ex.toString() + "]");
        }
    }

    /** Get the port of the registry used by the running RMIRegistryService.
     * @return                          the port of the RMI registry.
     */
    public synchronized Integer getPort()
    {
        return new Integer(this.rmiPort);
    }

    /** Set the port of the registry used by the running RMIRegistryService.
     * @param   o                       the port of the RMI registry.
     */
    public synchronized void setPort(Integer o)
    {
        int i = o.intValue();
        if (i < 1 || i > 65535)
            throw new IllegalArgumentException("The port number must be in the range 1..65535");
        this.rmiPort = i;
    }
}
