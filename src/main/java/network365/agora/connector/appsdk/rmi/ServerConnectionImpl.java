package network365.agora.connector.appsdk.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.ConnectionException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.Session;

/**
 * The server connection implementation. This is an RMI remote object
 */
public class ServerConnectionImpl extends UnicastRemoteObject
	implements ServerConnection
{
    /**
     * The encapsulated {@link Connection} to which all calls will be
     * delegated
     */
    private Connection connection;
    
    /**
     * The port where the owning {@link ServerConnectionFactoryImpl} was 
     * exporting itself
     */
    private int connectionPort;
    
    
    /**
     * Constructor
     */
    public ServerConnectionImpl (Connection serverConnection, int port)
        throws RemoteException
    {
        // The object is exported as soon as it is constructed, on the port passed in, normally the
        // factory's port.
        super(port);
        
        // save the 'backend' connection instance
        connection = serverConnection;
        
        // save the connection factory export port number
        connectionPort = port;
    } // Constructor
    
    
	/*
	 * ServerConnection REMOTE METHODS
	 */

    /**
     * Open a session
     */
    public ServerSession openSession (int mode, String qname) 
  		throws RemoteException
    {
        // After close the backend is null, so every later call fails with RemoteException.
        if (connection != null) {
			try {
				Session backendSession = connection.openSession(mode, qname);
				// Sessions are exported on the same port as this connection.
				ServerSession ss = new ServerSessionImpl(backendSession,
					connectionPort);
				return ss;
			} catch (ConnectionException ex) {
				throw new RemoteException("Failed to open session", ex);
			}
        } else
            throw new RemoteException("No backend connection");
        
    } // openSession
    
    /**
     * Close the connection
     */
    public void close () throws RemoteException {
        
        // A second close throws, because the backend was cleared by the first.
        if (connection != null) {
            connection.close();
            connection = null;
        } else
            throw new RemoteException("No backend connection");
        
    } // close
    
    /**
     * Cleanup
     * 
     * @see java.lang.Object#finalize()
     */
    protected void finalize () throws Throwable {
        // Closes the backend only if the client never called close, e.g. it dropped its stub.
        if (connection != null) {
            connection.close();
            connection = null;
        }
           
        super.finalize();
    } // finalize
    
} // ServerConnectionImpl
