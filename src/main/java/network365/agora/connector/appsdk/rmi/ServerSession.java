package network365.agora.connector.appsdk.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A client's session in the server, reached over RMI. Messages cross as
 * PropertySetEncDec bytes.
 */
public interface ServerSession extends Remote {

    public byte[] send (byte[] serializedMsg) throws RemoteException;

    public byte[] receive () throws RemoteException;

    public void commit () throws RemoteException;

    public void rollback () throws RemoteException;

    public void close () throws RemoteException;
}
