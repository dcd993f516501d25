package network365.agora.connector.appsdk.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A client's connection in the server, reached over RMI.
 */
public interface ServerConnection extends Remote {

    public ServerSession openSession (int mode, String qname)
        throws RemoteException;

    public void close () throws RemoteException;
}
