package network365.agora.server;

import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.Session;
import network365.agora.utils.ParameterCheck;
import network365.agora.utils.PasswordUtil;

/**
 * Implementation of connection.
 * Called by connection.
 */
final class ConnectionImpl implements Connection {
	 
    /**
     * These are the only session modes openSession accepts. ParameterCheck.isInSet rejects any
     * other value.
     */
    private static final int[] SESSION_MODE_VALUE_SET = { 1, 2, 3 };
    /**
     * Built once from the hashed password. Sessions receive this token, so the plain password is
     * not kept.
     */
    private String authToken;
    /**
     * Captured at construction and handed to every session this connection opens.
     */
    private MqServerPool serverPool;
	

/**
The routine to set up a connection to the server for a local account
(used by our connector) and give a { @link Connection} object to access it.
<p>
Authentication is made up of the account name, the address type of the 
authenticating entity (e.g. 'localhost' or an IP address), and
the hashed version of the user password, providing a strong 
validation of the authenticating entity. If there is no authenticating 
IP address (i.e. the authenticator is internal to the server), then a 
{ @code null} or empty string may be used for the addressType parameter.
<p>
The object the method returns authenticates its holders' identity.
This prevents them having to specify their credentials in every subsequent
call to the server to provide authentication.
</p>
@param addrType The address type of the authenticating entity.
@param name The name of the account to check.
@param password The password that may give access.
@exception AuthenticationException Thrown if the credentials are not accepted.
*/
	ConnectionImpl(String addrType, String name, String password) throws AuthenticationException {

		// Create an authentication token
        this.authToken = RoutingRegistry.makeCredentialsToken(addrType, name, PasswordUtil.hash(password));

        // Get routing registry instance
        RoutingRegistry registry = RoutingRegistry.getRegistry();

        // Attempt to find account
        registry.getAccountByCredentialsToken(this.authToken);

        // Save server pool instance
        this.serverPool = MqServerPool.getServerPool();
    }


    /** 
	The method to return a session from the connection, so that the application
	can access the account and its queues.
	@param mode The session mode. This value must be 1, 2 or 3.
	@param queueName The name of the queue to access.  Can be the name of an 
    archive queue, by appending ":archive" to the name of the queue.
    This value may be {@code null} and may be an empty string.
    @return A { @link Session } object, suitable to access the queue.
    @exception ConnectionException Should never normally be thrown.
	 This exception will be thrown if some inconsistent security
	 credentials got into the public credentials store.
	*/
	public synchronized Session openSession(int mode,String queueName)  throws ConnectionException {
        // Check parameter validity (queue may be null or empty)
		ParameterCheck.isInSet(mode, SESSION_MODE_VALUE_SET, "mode");
		ParameterCheck.mayBeNull(queueName, "queueName");
		
        // Each call creates a new session. The connection keeps no reference to it, which is why
        // close() has nothing to release.
        return new SessionImpl(mode, queueName, this.authToken, this.serverPool);
    }


/** 
	The method to close a { @link ConnectionImpl } object and release
	any resources it may hold. 
	<p>
	No user-accessible resources are held by this object, so this is 
	currently an empty operation.
	</p>
	<p>
	There should be no calls to the
	{ @link ConnectionImpl#openSession Session methods } after the
	connection has been closed.
	</p>
*/
    public synchronized void close() {

    }
}
