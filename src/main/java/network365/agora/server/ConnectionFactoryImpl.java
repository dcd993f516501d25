package network365.agora.server;

import java.util.Properties;

import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.utils.ParameterCheck;

/**
 * Implementation of connection factory.
 * Called by the connection factory.
 */
public final class ConnectionFactoryImpl extends ConnectionFactory {

/**
* A method to pass configuration information to the implementation, but we 
* don't use it as we really want to connect directly to the server!  
*/
	protected void initialize(Properties config) throws ConnectionException {
      // Check parameter validity (config may be null)
	  ParameterCheck.mayBeNull(config, "config");

	  // Make sure the server config is available
      ServerConfig cfg = ServerConfig.getServerConfig();
	  
	  // config is ignored. Initialization only requires that the server config singleton already
	  // exists, so this factory must be initialized after it.
	  if (cfg == null) {
	    throw new ConnectionException("Server connection factory failed to initialize");
      }
	}
	
	/**
	The routine to set up a connection to the server for a local account,
	and give a { @link Connection } object to access it.
    @param username The username to use in authenticating the session. This
      should normally be an account name. This value may NOT be
      { @code null }.
	@param password The password to use in authenticating the
      session. This value may be an empty string. This value may NOT be
      { @code null }.
    @return A { @link Connection } object, suitable to access the account and
      its queues.
    @exception AuthenticationException Thrown if username or password
      do not allow access to the server.
    @exception ConnectionException This normally indicates
      a configuration failure for the connection factory.
	*/
	public Connection openConnection(String username, String password)
       throws AuthenticationException, ConnectionException {

	   // Check parameter validity 
	   ParameterCheck.isNotNull(username, "username");
	   // Only null is rejected; an empty password is hashed like any other value. The connection
	   // is opened with a null address type, which ConnectionImpl documents as an authenticator
	   // internal to the server.
	   ParameterCheck.isNotNull(password, "password");
        
        // Return a connection object
        return new ConnectionImpl(null, username, password);
    }


   /**
   The routine to shutdown a pooled connection factory.
   Called during the shutdown of the server.
   */ 	
	public void shutdown() {
	}
}
