package network365.agora.connector.appsdk.rmi;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;

import network365.agora.api.ConnectionException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.Session;

/**
 * An RMI Connection object for Agora 2.0.
 * 
 * Sessions opened from this connection use RMI.
 */
public class ConnectorConnection implements Connection, ServerListener {
    
    private ServerConnection serverConnection;
    private ConnectorConnectionFactory connectorConnectionFactory;
    private String connectionUsername;
    private String connectionPassword;
    private boolean connectionClosed;

    /**
     * Keyed by String.valueOf(server index). Created only in load-balance mode and null in every
     * other mode.
     */
    private Hashtable serverConnectionPool;
    private int currentRunningServerConnectionIndex;
    /**
     * Transactions run on the current server since the last switch. Compared with that server's
     * weight.
     */
    private int noOfTransactionsHandled = 0;
    
    /** Create a new instance.
      * @param connection The RMI connection to the Agora server 
    */
    public ConnectorConnection(ServerConnection connection
                             , ConnectorConnectionFactory factory
                             , String username
                             , String password) {

        this.serverConnection = connection;
        this.connectorConnectionFactory = factory;
        this.connectionUsername = username;
        this.connectionPassword = password;

        // Create Connection Pool if load balancing
        if (ConnectorConnectionFactory.mode == ConnectorConnectionFactory.LOADBALANCE_MODE) {
            // Seeds the pool with the connection the factory has just opened, stored under the
            // index of the factory's most recent lookup.
            currentRunningServerConnectionIndex = this.connectorConnectionFactory.getCurrentServerFactoryIndex();
            serverConnectionPool = new Hashtable();
            serverConnectionPool.put(String.valueOf(currentRunningServerConnectionIndex)
                                   , serverConnection);
        } else {
            //register listener for fail-back
            //if server found then inform ConnectorSession 
            this.connectorConnectionFactory.addServerListener(this);
        }
    }
    
    /** 
     * Open a new session. Multiple sessions may be active, but a session can only be used by one thread at a time.
     * This method will also create a new server connection if the existing one are closed 
     */
    public synchronized Session openSession(int mode, String qname) throws ConnectionException {
        if (!connectionClosed) {

            ServerSession ss = getServerSession(mode, qname);
            ConnectorSession cs = new ConnectorSession(ss, this, mode, qname);
            return cs;
            
        } else throw new ConnectionException("Connection closed.");
    }
    
    /** 
     * Close the connection. 
     */
    public synchronized void close() {
        // The listener is removed before the connection is closed. Close errors are ignored, and
        // the closed flag makes later calls throw.
        connectorConnectionFactory.removeServerListener(this);
        if (serverConnection != null) {
            try { serverConnection.close(); } catch (RemoteException re) { /* ignore */ }
            serverConnection = null;
        }
        if (serverConnectionPool != null) {
            for (Enumeration e = serverConnectionPool.elements(); e.hasMoreElements();) {
                ServerConnection pooled = (ServerConnection) e.nextElement();
                try { pooled.close(); } catch (RemoteException re) { /* ignore */ }
            }
            serverConnectionPool.clear();
        }
        connectionClosed = true;
    }

    protected synchronized ServerSession getServerSession(int mode, String qname)
                                                         throws ConnectionException {
        if (!connectionClosed) {

            // updateRequired is set by the fail-back monitor. It forces a fresh connection even
            // when the current one still works.
            if (serverConnection != null && !updateRequired) {
                // There is a connection, try to use it
                try {
                    ServerSession ss = serverConnection.openSession(mode, qname);
                    return ss;
                }

                catch (RemoteException ex) {
                    // If opening a session fails, discard the connection and go below
                    serverConnection = null;
                }
            }

            // There is no connection, connect now
            ServerConnection previousConnection = serverConnection;
            serverConnection =
               connectorConnectionFactory.getServerConnection(connectionUsername
                                                             , connectionPassword);
            if (previousConnection != null && previousConnection != serverConnection) {
                try { previousConnection.close(); } catch (RemoteException re) { /* ignore */ }
            }
            // Cleared only after a new connection is obtained. If getServerConnection throws, the
            // flag stays set.
            updateRequired = false;

            try {
                ServerSession ss = serverConnection.openSession(mode, qname);
                return ss;
            }
            catch (RemoteException ex) {
                // If opening a session fails, then we have a serious problem
                serverConnection = null;
                // rethrowAsConnectionException always throws, so the final throw is reached only
                // when the connection is closed.
                RmiException.rethrowAsConnectionException(ex);
            }
        }
        throw new ConnectionException("Connection closed.");
    }


    /**
     * Load-balance variant. It stays on the current server until that server's weight is used up,
     * then moves round-robin. With weights {2,1} on index 0, calls 1 and 2 return currentSession
     * and call 3 moves to index 1. The switching call counts as that server's first transaction.
     */
    protected synchronized ServerSession getServerSession(int mode, String qname, ServerSession currentSession)
                                                                                      throws ConnectionException {
        if (!connectionClosed) {
            int nextSearchIndex = currentRunningServerConnectionIndex;

            if (serverConnection != null && currentSession != null) {
                // There is a connection, try to use it
                noOfTransactionsHandled += 1;
                if (noOfTransactionsHandled <= connectorConnectionFactory.getWeights()[currentRunningServerConnectionIndex]) {
                    return currentSession;
                }
            }
            // Weight used up or no connection, so find next server
            noOfTransactionsHandled = 1; // Reset transaction count for this new running server

            // Check if search for the next server needs to start at index zero
            if (currentRunningServerConnectionIndex == (connectorConnectionFactory.getWeights().length - 1)) {
                // Wrap to the first server after the last index.
                nextSearchIndex = 0;
            } else {
                nextSearchIndex += 1;
            }


            boolean foundServerConnection = false;
            
            // A pooled connection is tried first. If opening a session on it fails, the entry is
            // dropped and the factory looks up that same index.
            while (foundServerConnection == false) {
                //is connection is in pool
                if (serverConnectionPool.get(String.valueOf(nextSearchIndex)) != null) {
                    serverConnection = (ServerConnection)
                        serverConnectionPool.get(String.valueOf(nextSearchIndex));
                    foundServerConnection = true;
                    try {
                        ServerSession ss = serverConnection.openSession(mode, qname);
                        currentRunningServerConnectionIndex = nextSearchIndex;
                        return ss;
                    } catch (RemoteException e) {
                        foundServerConnection = false;
                        //pool need to adjusted
                        serverConnectionPool.remove(String.valueOf(nextSearchIndex));
                    }
                }

                // Get the next connection in list or look it up
                if (!foundServerConnection) {
                    // Returns null when the factory's lookup did not land on nextSearchIndex.
                    serverConnection =
                        connectorConnectionFactory.getServerConnection(connectionUsername
                              ,  connectionPassword, nextSearchIndex);
                    if (serverConnection != null) {
                        // Non-null only when the factory's index equals nextSearchIndex. After
                        // this, the loop exits to the session open below.
                        currentRunningServerConnectionIndex = 
                            connectorConnectionFactory.getCurrentServerFactoryIndex();

                        serverConnectionPool.put(String.valueOf(currentRunningServerConnectionIndex), serverConnection);
                        foundServerConnection = true;
                    } else {
                        if (nextSearchIndex == (connectorConnectionFactory.getWeights().length - 1)) {
                            nextSearchIndex = 0;
                        } else {
                            nextSearchIndex += 1;
                        }

                        // Every other server has been tried, so the caller keeps its previous
                        // session.
                        if (nextSearchIndex == currentRunningServerConnectionIndex) {
                            // Not successful in finding another connection so just return the
                            // previously used session
                            if (currentSession == null) {
                                throw new ConnectionException("No server available.");
                            }
                            return currentSession;
                        }
                    }
                }
            }

            // Reached only for a connection newly opened by the factory, not one taken from the
            // pool.
            try {
                ServerSession ss = serverConnection.openSession(mode, qname);
                currentRunningServerConnectionIndex = nextSearchIndex;
                return ss;
            }
            catch (RemoteException ex) {
                // If opening a session fails, then we have a serious problem
                serverConnection = null;
                RmiException.rethrowAsConnectionException(ex);
            }
        }
        throw new ConnectionException("Connection closed.");

    }
    /**
     * Set from the fail-back monitor thread and read in getServerSession.
     */
    private volatile boolean updateRequired = false;
    //from fail-back
    public void onNewServerFound() {
        updateRequired = true;
    }
    

    /**
     * No-op if there is no factory.
     */
    protected void removeServerListener(ServerListener listener) {
        if (connectorConnectionFactory != null) {
            connectorConnectionFactory.removeServerListener(listener);
        }
    }

    protected void addServerListener(ServerListener listener) {
        if (connectorConnectionFactory != null) {
            connectorConnectionFactory.addServerListener(listener);
        }
    }

}
