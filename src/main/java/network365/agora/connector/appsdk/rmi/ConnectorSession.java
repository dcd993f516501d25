package network365.agora.connector.appsdk.rmi;

import java.rmi.RemoteException;

import network365.agora.api.Address;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.TransactionAbortedException;
import network365.agora.api.connector.Session;
import network365.agora.props.PropertySetEncDec;

/**
 * An RMI Session object for Agora 2.0.
 *
 * Sessions are proxies to a ServerSession.
 * 
 */
public class ConnectorSession implements Session, ServerListener {
    
    private ServerSession serverSession;
    private ConnectorConnection connectorConnection;
    private PropertySetEncDec propSetEncDec;
    private int sessionMode;
    private String sessionQName;
    private boolean sessionClosed;

    /**
     * True from the first send or receive until commit, rollback or close. Server switching
     * happens only on the inactive-to-active change.
     */
    private boolean activeState;
    /**
     * Set by the fail-back monitor and consumed at the next transaction start.
     */
    private volatile boolean newServerAvailable;
    
    /**
     * Create a new instance.
     * @param session The server session
     */
    public ConnectorSession(ServerSession session, ConnectorConnection connection
                                       , int mode, String qname) {
        this.serverSession = session;
        this.connectorConnection = connection;
        this.sessionMode = mode;
        this.sessionQName = qname;

        this.propSetEncDec = new PropertySetEncDec();

        //assume that the session is starting in an inactive state
        activeState = false;
        newServerAvailable = false;

        if (connectorConnection != null) {
            // Registered so fail-back can flag this session. close removes it.
            connectorConnection.addServerListener(this);
        }
    }
    
    /**
     * Send a message
     * @param msg The message to send
     * @return Addresses for which the message could not be routed (if any)
     * @exception IllegalArgumentException if <code>msg == null</code>
     */
    public Address[] send(Message msg) throws ConnectionException {

        // Runs before the null check, so even a rejected null message marks the session active.
        boolean stateChanged = setActive();
        if (msg == null) throw new IllegalArgumentException();
        
        if (!sessionClosed) {
            // The server session is replaced only at transaction start or after it was discarded.
            updateServerSession(stateChanged);
            try {
                byte[] serializedMsg = propSetEncDec.encode(msg);
                
                byte[] serializedAddresses = serverSession.send(serializedMsg);
                PropertySet deserializedAddresses = propSetEncDec.decode(serializedAddresses);
                // The address class is resolved on the first send and cached in a static field.
                return (Address[]) deserializedAddresses.getPropertySetArray(
                                                            RMIResponderProp.UNROUTABLE_RECIPIENTS,
                                                             addressImplClass == null
                                                             ? (addressImplClass = classForName("network365.agora.message.AddressImpl"))
                                                             : addressImplClass);
                
            } catch (IllegalArgumentException ex) {
                // Should never happen, but if it does discard the
                // session and throw an exception
                serverSession = null;
                // Discarding the session makes the next call obtain a fresh one.
                throw new ConnectionException("Invalid message", ex);
                
            } catch (PropertyNotFoundException ex) {
                // Should never happen, but if it does discard the
                // session and throw an exception
                serverSession = null;
                throw new ConnectionException("Required properties missing", ex);
                
            } catch (RemoteException ex) {
                // If opening a session fails, then we have
                // a serious problem
                serverSession = null;
                RmiException.rethrowAsConnectionException(ex);
            }
        }
        throw new ConnectionException("Session closed.");
    }
    
    /**
     * Receive a message
     * @return <code>Message</code> received
     * @throws TransactionAbortedException if no message was returned
     */
    public Message receive() throws ConnectionException {

        boolean stateChanged = setActive();

        if (!sessionClosed) {
            updateServerSession(stateChanged);
            try {
                byte[] serializedMsg = serverSession.receive();
                
                if (serializedMsg != null) {
                    Message message = 
                        (Message) propSetEncDec.decode(serializedMsg, MessageFactory.createMessage());

	                return message;
                }
                
                
            } catch (IllegalArgumentException ex) {
                // Should never happen, but if it does discard the
                // session and throw an exception
                serverSession = null;
                throw new ConnectionException("Invalid message", ex);
                
            } catch (RemoteException ex) {
                // If opening a session fails, then we have a serious
                // problem
                serverSession = null;
                RmiException.rethrowAsConnectionException(ex);
            }
            // If we get to here without returning then we got a
            // null message. We cannot expect to carry on communication
            // with the server so discard the session and throw
            // TransactionAbortedException
            serverSession = null;
            // A null payload ends the transaction, and the session is discarded.
            throw new TransactionAbortedException("Receive returned null");
        }
        throw new ConnectionException("Session closed.");
    }
    
    /**
      * Commit the current transaction.
      */
    public void commit() throws ConnectionException {
        // Marking the session inactive first makes the next send or receive start a new
        // transaction. A discarded session is reopened with the two-argument getServerSession in
        // every mode.
        setInactive();
        if (!sessionClosed) {
            if (serverSession == null) 
                serverSession = connectorConnection.getServerSession(sessionMode, sessionQName);
            try {
                serverSession.commit();
            } catch (RemoteException ex) {
                serverSession = null;
                RmiException.rethrowAsConnectionException(ex);
            }
        } else throw new ConnectionException("Session closed.");
    }
    
    /**
     * Roll back the current transaction.
     */
    public void rollback() throws ConnectionException {
        setInactive();
        if (!sessionClosed) {
            if (serverSession == null) 
                serverSession = connectorConnection.getServerSession(sessionMode, sessionQName);
            try {
                serverSession.rollback();
            } catch (RemoteException ex) {
                serverSession = null;
                RmiException.rethrowAsConnectionException(ex);
            }
        } else throw new ConnectionException("Session closed.");
    }
    
    /** Close this session. */
    public void close() {
        // Close errors are ignored. The session is marked closed even if the server session is
        // already gone.
        setInactive();
        if (serverSession != null) {
            try { serverSession.close(); } catch (RemoteException re) { /* ignore */ }
            serverSession = null;
        }
        sessionClosed = true;
        if (connectorConnection != null) {
            connectorConnection.removeServerListener(this);
        }
    }
    //from the fail-back mechanism
    public void onNewServerFound() {
        newServerAvailable = true;
    }

    private boolean setActive() {
        if (!activeState) {
            activeState = true;
            return true;
        }
        return false;
    }

    private boolean setInactive() {
        if (activeState) {
            activeState = false;
            return true;
        }
        return false;
    }

    private void updateServerSession(boolean stateChanged) throws ConnectionException {
        if (ConnectorConnectionFactory.mode == ConnectorConnectionFactory.LOADBALANCE_MODE) {
            // At each transaction start the connection decides, and it may hand back the same
            // session while the weight allows.
            if ((serverSession == null) || stateChanged) {
                serverSession = connectorConnection.getServerSession(sessionMode, sessionQName
                                                                          , serverSession);
            }
        } else { //for fail-over and fail-back modes
            // An active transaction is not moved to a new server unless its session was discarded.
            if ((serverSession == null) || (stateChanged && newServerAvailable)) {
                serverSession = connectorConnection.getServerSession(sessionMode, sessionQName);
                newServerAvailable = false;
            }
        }
    }

    // Address implementation class used to decode unroutable recipients, resolved on first use
    static Class addressImplClass;

    /**
     * Turns the checked exception into an unchecked NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
