package network365.agora.connector.appsdk.rmi;

import java.rmi.RemoteException;

/**
 * Provides remote access to Agora.
 */
public final class RMIResponder extends ServerConnectionFactoryImpl {

    /**
     * These overrides add synchronized to the inherited accessors, start and stop, so they are
     * serialized on this instance. getServiceStateString stays unsynchronized.
     */
    public RMIResponder() throws RemoteException {}

    /** Get the service description */
    public synchronized String getDescription() { return super.getDescription(); }

    /** Set the service description */
    public synchronized void setDescription(String s) { super.setDescription(s); }

    /** Get the port to be used for the RMI registry (rmiregistry usually uses 1099) */
    public synchronized Integer getRegistryPort() { return super.getRegistryPort(); }

    /** Set the port to be used for the RMI registry */
    public synchronized void setRegistryPort(Integer o) { super.setRegistryPort(o); }

    /** Get the port used for RMI connections */
    public synchronized Integer getConnectionPort() { return super.getConnectionPort(); }

    /** Set the port used for RMI connections */
    public synchronized void setConnectionPort(Integer o) { super.setConnectionPort(o); }

    /** Get the service state as a string */
    public String getServiceStateString() { return super.getServiceStateString(); }

    /** Get the service startup mode */
    public final synchronized Integer getStartupMode() { return super.getStartupMode(); }

    /** Set the service startup mode */
    public synchronized void setStartupMode(Integer startupMode) { super.setStartupMode(startupMode); }

    /** Start the service running */
    public synchronized void start() throws Exception { super.start(); }

    /** Stop the service */
    public synchronized void stop() { super.stop(); }
}
