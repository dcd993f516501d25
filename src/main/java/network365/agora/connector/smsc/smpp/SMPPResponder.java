/*
 * Accepts inbound TCP connections on a configured port and gives each its own
 * SmppResponderSession, up to a session limit. onStart opens the listening socket with a
 * one-second accept timeout and then opens the connection factory. runService loops while
 * serviceShouldRun: it polls accept, drops sessions whose connection listener has stopped, refuses
 * sockets over the limit, and starts sessions for the rest. onStop closes the factory and then the
 * listener. Synchronized getters and setters expose the shared SmppResponderConfig as attributes,
 * and each new session gets a clone of it.
 */
package network365.agora.connector.smsc.smpp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

import network365.agora.connector.ServiceImpl;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSessionException;

/**
 * Class SMPPResponder implements local SMPP responder service.
 *
 */
public final class SMPPResponder
		extends ServiceImpl {

	/**
	 * Attribute values edited by the setters. The port is read only when starting (and in stop
	 * logging), so a new port takes effect at the next start; each session receives its own clone.
	 */
	private SmppResponderConfig cfg;
	private ServerSocket listenSocket;

	public SMPPResponder() {
		super( "SMPP Responder" );
		cfg = new SmppResponderConfig();
		setStatusSummary( "Disconnected" );
	}

	protected void onStart()
			throws Exception {
		// Open listener
		log.trace( new StringBuffer( 128 ).append( "Listening on port " ).append( cfg.getPort() ).toString() );
		try {
			listenSocket = new ServerSocket( cfg.getPort() );
		}
		catch ( IOException e ) {
			log.error( new StringBuffer( 128 ).append( "Unexpected I/O error listening on port " ).append( cfg.getPort() ).append( ", Error: " ).append( e.getMessage() ).toString() );
			throw e;
		}
		catch ( SecurityException e ) {
			log.error( new StringBuffer( 128 ).append( "JVM Security Manager prevented listening on port " ).append( cfg.getPort() ).append( ", Error: " ).append( e.getMessage() ).toString() );
			throw e;
		}

		try {
			// accept then throws InterruptedIOException every second, so the loop rechecks
			// serviceShouldRun and prunes dead sessions even when no client connects.
			listenSocket.setSoTimeout( 1000 ); // 1 second
		}
		catch ( SocketException e ) {
			String s = new StringBuffer( 128 ).append( "Failed to set listener socket option - Exception: " ).append( e ).toString();
			log.error( s );
			// Closing and nulling the listener here means onStop will not close it again, and
			// rethrowing makes onStart fail without opening the connection factory.
			try {
				listenSocket.close();
			}
			catch ( IOException ignore0 ) {}
			listenSocket = null;
			throw new IOException( e.getMessage() );
		}
		// Opened only after the listener is ready; every session built in connectSession is handed
		// this factory.
		openConnectionFactory();
	}

	protected void onStop() {
		closeConnectionFactory();
		if ( listenSocket != null ) {
			log.trace( new StringBuffer( 128 ).append( "Closing listener on port " ).append( cfg.getPort() ).toString() );
			try {
				listenSocket.close();
			}
			catch ( IOException ignore0 ) {}
			listenSocket = null;
		}
	}

	protected void runService() {
		// Owned by the accept loop alone, so it needs no locking. lastSessionCount starts at -1 so
		// the first pass always publishes a status, e.g. "Listening. 0 sessions."
		ArrayList sessionList = new ArrayList( cfg.getSessionMax() );
		int lastSessionCount = -1;
		while ( serviceShouldRun ) {
			Socket socket = null;
			try {
				socket = listenSocket.accept();
			}
			catch ( InterruptedIOException ignore0 ) {}
			catch ( IOException e ) {
				// When onStop closes the listener, the blocked accept throws here while
				// serviceShouldRun is already false, so that normal shutdown logs no error.
				if ( serviceShouldRun )
					log.error( new StringBuffer( 128 ).append( "Unexpected I/O error accepting connection." ).append( " Listener stopping." ).append( "  Error: " ).append( e.getMessage() ).toString() );
				serviceShouldRun = false;
			}
			catch ( SecurityException e ) {
				log.error( new StringBuffer( 128 ).append( "JVM Security Manager prevented accepting connection." ).append( " Listener stopping." ).append( "  Error: " ).append( e.getMessage() ).toString() );
				serviceShouldRun = false;
			}
			// A socket accepted just as the service stops is shut down rather than left open.
			if ( !serviceShouldRun ) {
				if ( socket != null ) {

					disconnectSocket( socket );
				}
				break;
			}
			int sessionCount = sessionList.size();
			// i advances only past live sessions; after a removal the next entry shifts into slot
			// i. Example: [A dead, B live] removes A, count becomes 1, B moves to slot 0, i
			// becomes 1, and the loop ends.
			for ( int i = 0; i < sessionCount; ) {
				SmppResponderSession session = (SmppResponderSession) sessionList.get( i );
				// Live session?
				if ( session.isConnectionListenerRunning() ) {
					i++;
					continue;
				}
				// Session is dead
				sessionList.remove( i );
				sessionCount--;
				session.stop();
			}
			if ( socket != null ) {
				log.trace( new StringBuffer( 128 ).append( "Incoming connection from " ).append( socket.getInetAddress().getHostAddress() ).append( ":" ).append( socket.getPort() ).toString() );
				// The limit is checked after pruning, so slots freed by dead sessions are
				// reusable. With sessionMax 2 and two live sessions, a third client is
				// disconnected. sessionMax is reread on each pass, and lowering it closes no
				// existing session.
				if ( sessionCount >= cfg.getSessionMax() ) {
					log.warn( new StringBuffer( 128 ).append( "Too many sessions (" ).append( sessionCount ).append( "), disconnecting." ).toString() );
					disconnectSocket( socket );
					socket = null;
				}
			}
			if ( socket != null ) {
				// A null result means the session failed to start and was already stopped, so the
				// count is unchanged.
				SmppResponderSession session = connectSession( socket );
				if ( session != null ) {
					sessionList.add( session );
					sessionCount++;
				}
			}
			// The status summary is rebuilt only when the count changes, not on every one-second
			// pass.
			if ( sessionCount != lastSessionCount ) {
				lastSessionCount = sessionCount;

				log.trace( new StringBuffer( 128 ).append( "Session count now [" ).append( sessionCount ).append( "]" ).toString() );

				String summary;
				if ( sessionCount == 1 ) {
					summary = "1 session.";
				}
				else {
					summary = new StringBuffer( 16 ).append( sessionCount ).append( " sessions." ).toString();
				}
				setStatusSummary( new StringBuffer( 32 ).append( "Listening. " ).append( summary ).toString() );
			}
		}

		log.trace( new StringBuffer( 128 ).append( "Responder shutting down with [" ).append( sessionList.size() ).append( "] session(s) to disconnect." ).toString() );
		// Every session still in the list is stopped before the status returns to "Disconnected.".
		if ( sessionList.size() != 0 ) {
			for ( int i = 0; i < sessionList.size(); i++ ) {
				SmppResponderSession session = (SmppResponderSession) sessionList.get( i );
				session.stop();
			}
			sessionList.clear();
		}
		log.trace( "Sessions disconnected." );
		setStatusSummary( "Disconnected." );

	}

	/**
	 * Builds the session from a cloned config and a fresh ConnectionContext. On a session or I/O
	 * failure during start it stops the session and returns null, which the loop treats as no new
	 * session.
	 */
	private SmppResponderSession connectSession( Socket socket ) {

		SmppResponderConfig sessCfg = (SmppResponderConfig) cfg.clone();
		ConnectionContext sessCtx = new ConnectionContext( getServiceContext() );
		SmppResponderSession session = new SmppResponderSession( sessCtx, sessCfg, connectionFactory );

		log.trace( "Starting session..." );
		try {
			session.start( socket );
		}
		catch ( SmppSessionException e ) {
			log.error( new StringBuffer( 128 ).append( "Failed to start session, error: " ).append( e.getMessage() ).toString() );

			session.stop();
			return null;
		}
		catch ( IOException e ) {
			log.error( new StringBuffer( 128 ).append( "Connection failed, I/O error: " ).append( e.getMessage() ).toString() );

			session.stop();
			return null;
		}
		log.trace( "Session started." );
		return session;
	}

	/**
	 * Half-closes the output first so the peer sees end of stream, then waits 100 ms before
	 * closing the input and the socket. Each step ignores its own error so the later steps still
	 * run. The sleep also delays the accept loop.
	 */
	private void disconnectSocket( Socket socket ) {

		try {
			socket.shutdownOutput();
		}
		catch ( IOException ignore0 ) {}
		try {
			Thread.sleep( 100 );
		}
		catch ( InterruptedException ignore0 ) {}
		try {
			socket.shutdownInput();
		}
		catch ( IOException ignore0 ) {}
		try {
			socket.close();
		}
		catch ( IOException ignore2 ) {}
	}


	public synchronized String getDescription() {
		return cfg.getDescription();
	}

	public synchronized void setDescription( String description ) {
		// Each setter rejects null through checkNullAttribute before touching cfg.
		checkNullAttribute( description, "Description" );
		cfg.setDescription( description );
	}

	public synchronized Integer getPort() {
		return (new Integer( cfg.getPort() ));
	}

	public synchronized void setPort( Integer port ) {
		checkNullAttribute( port, "Port" );
		cfg.setPort( port.intValue() );
	}

	public synchronized Boolean getKeepAlive() {
		return (new Boolean( cfg.getTcpKeepAlive() ));
	}

	public synchronized void setKeepAlive( Boolean keepAlive ) {
		checkNullAttribute( keepAlive, "KeepAlive" );
		cfg.setTcpKeepAlive( keepAlive.booleanValue() );
	}

	public synchronized String getSystemId() {
		return cfg.getSystemId();
	}

	public synchronized void setSystemId( String systemId ) {
		checkNullAttribute( systemId, "SystemId" );
		cfg.setSystemId( systemId );
	}

	public synchronized Integer getScInterfaceVersion() {
		return (new Integer( cfg.getScInterfaceVersion() ));
	}

	public synchronized void setScInterfaceVersion( Integer scInterfaceVersion ) {
		checkNullAttribute( scInterfaceVersion, "ScInterfaceVersion" );
		cfg.setScInterfaceVersion( scInterfaceVersion.intValue() );
	}

	public synchronized Integer getSessionMax() {
		return (new Integer( cfg.getSessionMax() ));
	}

	public synchronized void setSessionMax( Integer sessionMax ) {
		checkNullAttribute( sessionMax, "SessionMax" );
		cfg.setSessionMax( sessionMax.intValue() );
	}

	public synchronized Integer getBindTimeout() {
		return (new Integer( cfg.getBindTimeout() ));
	}

	public synchronized void setBindTimeout( Integer bindTimeout ) {
		checkNullAttribute( bindTimeout, "BindTimeout" );
		cfg.setBindTimeout( bindTimeout.intValue() );
	}

	public synchronized Integer getRetryInterval() {
		return (new Integer( cfg.getRetryInterval() ));
	}

	public synchronized void setRetryInterval( Integer retryInterval ) {
		checkNullAttribute( retryInterval, "RetryInterval" );
		cfg.setRetryInterval( retryInterval.intValue() );
	}

	public synchronized Integer getDefaultCharset() {
		// DefaultCharset is backed by the config's SMSCCharset, while AlternativeDefaultCharset
		// below is backed by SmscDefaultCharset.
		return (new Integer( cfg.getSMSCCharset() ));
	}

	public synchronized void setDefaultCharset( Integer defaultCharset ) {
		checkNullAttribute( defaultCharset, "DefaultCharset" );
		cfg.setSMSCCharset( defaultCharset.intValue() );
	}

	public synchronized String getAlternativeDefaultCharset() {
		return cfg.getSmscDefaultCharset();
	}

	public synchronized void setAlternativeDefaultCharset( String alternativeDefaultCharset ) {
		checkNullAttribute( alternativeDefaultCharset, "AlternativeDefaultCharset" );
		cfg.setSmscDefaultCharset( alternativeDefaultCharset );
	}

	public synchronized String getUserDcsToCharsetMap() {
		return cfg.getDcsToCharsetMapString();
	}

	public synchronized void setUserDcsToCharsetMap( String userDcsToCharsetMap ) {
		checkNullAttribute( userDcsToCharsetMap, "UserDcsToCharsetMap" );
		cfg.setDcsToCharsetMapString( userDcsToCharsetMap );
	}

	public synchronized String getUserCharsetToDcsMap() {
		return cfg.getCharsetToDcsMapString();
	}

	public synchronized void setUserCharsetToDcsMap( String userCharsetToDcsMap ) {
		checkNullAttribute( userCharsetToDcsMap, "UserCharsetToDcsMap" );
		cfg.setCharsetToDcsMapString( userCharsetToDcsMap );
	}

	public final synchronized Integer getStartupMode() {
		// Startup mode is kept by ServiceImpl, not in cfg, so sessions' cloned configs do not
		// carry it.
		return super.getStartupMode();
	}

	public synchronized void setStartupMode( Integer startupMode ) {
		super.setStartupMode( startupMode );
	}

}
