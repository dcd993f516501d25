package network365.agora.connector.appsdk.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.Address;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.connector.Session;
import network365.agora.props.PropertySetEncDec;
import network365.agora.props.PropertySetImpl;

/**
 * The server session implementation. This is an RMI remote object
 */
public class ServerSessionImpl extends UnicastRemoteObject
	implements ServerSession
{        
    /**
     * The encapsulated {@link Session} to which all calls will be
     * delegated
     */
    private Session session;
    
    /**
     * The port where the owning {@link ServerConnectionFactoryImpl} was exporting
     * itself
     */
    private int sessionPort;
    
    /**
     * A cached {@link PropertySetEncDec} instance for marshalling the objects
     * for the RMI transport
     */
    private PropertySetEncDec propSetEncDec;


    /**
     * Constructor
     */
    public ServerSessionImpl (Session serverSession, int port)
        throws RemoteException
    {
        // The object is exported as soon as it is constructed, on the factory's port.
        super(port);
        
        // save the 'backend' connection instance
        session = serverSession;
        
        // save the connection factory export port number
        sessionPort = port;
		
		// create the property set encoder/decoder instance
        propSetEncDec = new PropertySetEncDec();
        
    } // Constructor
    
    
	/*
	 * ServerSession REMOTE METHODS
	 */

    /**
     * Send a message
     */
    public byte[] send (byte[] serializedMsg)
		throws RemoteException 
    {
        // A null payload gets the same "No backend session" error as a closed session.
        if (session != null && serializedMsg != null) { 
			try {

				// create a message instance
				Message msg = MessageFactory.createMessage();
				// populate from RMI stub
				propSetEncDec.decode(serializedMsg, msg);

				// pass over the message
				Address[] unroutableAdresses = session.send(msg);

				// map the result
				PropertySetImpl deserializedAddresses = new PropertySetImpl();
				// The reply is an encoded property set. UNROUTABLE_RECIPIENTS holds the addresses
				// session.send could not route, and the client must decode it with
				// PropertySetEncDec.
				deserializedAddresses.setPropertySetArray(
						RMIResponderProp.UNROUTABLE_RECIPIENTS, 
						unroutableAdresses);

				// serialize the object
				byte[] serializedAddresses = propSetEncDec.encode(
					deserializedAddresses);

				return serializedAddresses;
			} catch (ConnectionException ex) {
				throw new RemoteException("Exception sending message", ex);
			}
        } else
            throw new RemoteException("No backend session");        
    } // send

    /**
     * Receive a message
     */
    public byte[] receive () throws RemoteException {
        if (session != null) {
			
			// The message crosses RMI as PropertySetEncDec bytes, not as a serialized Message
			// object.
			try {
				// receive a message
				Message msg = session.receive();
				
				// serialize the object
				byte[] serializedMsg = propSetEncDec.encode(msg);
				
				return serializedMsg;
				
			} catch (ConnectionException ex) {
				throw new RemoteException("Exception receiving message", ex);
			}
        } else
            throw new RemoteException("No backend session");        
    } // receive
	
	/**
	 * Commit the session
	 */
	public void commit () throws RemoteException {
        if (session != null) {
			try {
				session.commit();
			} catch (ConnectionException ex) {
				throw new RemoteException("Exception committing session", ex);
			}
        } else
            throw new RemoteException("No backend session");
	} // commit
	
	/**
	 * Rollback the session
	 */
	public void rollback () throws RemoteException {
        if (session != null) {
			try {
				session.rollback();
			} catch (ConnectionException ex) {
				throw new RemoteException("Exception rolling back session", ex);
			}
        } else
            throw new RemoteException("No backend session");
	} // rollback
	
    /**
     * Close the session
     */
    public void close () throws RemoteException {
        
        // Clearing the session makes later calls fail, and a second close throws.
        if (session != null) {
            session.close();
            session = null;
        } else
            throw new RemoteException("No backend session");
     
    } // close
    
    /**
     * Cleanup
     * 
     * @see java.lang.Object#finalize()
     */
    protected void finalize () throws Throwable {
        // Closes the backend only if the client never called close.
        if (session != null) {
            session.close();
            session = null;
        }
            
        super.finalize();
    } // finalize
    
} // ServerSessionImpl
