package network365.agora.connector.smtp;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertySet;
import network365.agora.api.QueueNotFoundException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.server.MessageLogProp;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;
import network365.agora.server.EventLogContext;
import network365.agora.server.SessionImpl;

/**
 * This class implements a Service object that acts as an SMTP "client", taking
 * messages from a queue and sending them out the network via SMTP.
 */
public final class SMTPInitiator implements Service
{
	private static final EventLogContext log = new EventLogContext( "SMTP Initiator" );

	/** The delay for the connection to be tried again */
	private static final int CONNECTION_RETRY_DELAY = 60;

	/** Delay a rollback for this long, in seconds */
	private static final int ROLLBACK_DELAY = 60;

	/** Wait for shutdown of the listener thread for this many seconds */
	private static final int LISTENER_FINISH_DELAY = 10;

	/** The delay before the start is tried again */
	private static final int START_RETRY_DELAY = 10;

	/** The default service description */
	private static final String DEFAULT_DESCRIPTION = "";

	// Service state: 0 = stopped, 1 = starting, 2 = started, 3 = stopping
	private int serviceState;

	/** The owner context of this service */
	private ServiceContext serviceContext;

	/** Startup mode of this service */
	private int startupMode;

	/** The connection factory */
	private ConnectionFactory connectionFactory;

	/** The connection to the Agora SSP */
	private Connection connection;

	/** The open queue session */
	private Session session;

	private SMTPInitiatorConfig smtpInitiatorConfig = new SMTPInitiatorConfig();

	/**
	 * Volatile because the setters run on the caller's thread while the listener thread reads
	 * these in processMessage.
	 */
	private volatile Properties configuration = new Properties();
	private volatile boolean configUpToDate = false;

	/** Object that implements Runnable for the thread */
	private QueueListener queueListener;

	/** The thread object for this service */
	private Thread queueListenerThread;

	/** If runnable based shutdown is on the way */
	private boolean shuttingDown;

	/** The name of this service */
	private String name;

	/** The description of this service */
	private String description;

	private boolean initiatorStarted = false;

	private int messageSubmitCount = 0;
	private int maxMessageSubmitCount = 0;

	/**
	 * Both lists are null until set; isStatusCodeIn and makeSMTPErrorString treat null like an
	 * empty list.
	 */
	private int[] configuredPermanentErrors;
	private int[] configuredTransientErrors;

	/**
	 * Creates a new <code>SMTPInitiator</code> instance.
	 */
	public SMTPInitiator()
	{
		// Initialise description to the default
		description = DEFAULT_DESCRIPTION;
	}

	/**
	 * Get the startup mode of this service
	 *
	 * @return The current startup mode
	 */
	public final synchronized Integer getStartupMode ()
	{
		return new Integer (startupMode);
	}

	/**
	 * Set the startup mode of this service
	 *
	 * @param startupMode The new startup mode
	 */
	public final synchronized void setStartupMode ( Integer startupMode )
	{
		this.startupMode = startupMode.intValue ();
	}

	/**
	 * Set the owner context of this service.
	 *
	 * @param serviceContext
	 */
	public synchronized void setServiceContext ( ServiceContext serviceContext )
	{
		this.serviceContext = serviceContext;
	}

	/**
	 * Get the current state of this service.
	 *
	 * @return The service state (0 = stopped, 1 = starting, 2 = started,
	 * 3 = stopping).
	 */
	public synchronized int getServiceState ()
	{
		return serviceState;
	}

	/**
	 * Method to return the current status of the service as a string.
	 *
	 * @return A string describing the current service state.
	 */
	public String getServiceStateString ()
	{
		int s = getServiceState ();

		switch ( s )
		{
		case 0:
			return "Stopped";
		case 1:
			return "Starting";
		case 2:
			return "Started";
		case 3:
			return "Stopping";
		default:
			// Any value outside 0..3 is reported with its number, e.g. "Unknown state 7".
			return new String ( "Unknown state " + s );
		}
	}


	/**
	 * Start the service if it is currently stopped.
	 *
	 * @throws Exception If there is a problem while starting that should cause the
	 *                   service to fail.
	 */
	public synchronized void start ()
			throws Exception
	{
		// Only a stopped service can start. On failure the state returns to 0 and the exception
		// reaches the caller.
		if ( serviceState != 0 )
			return;

		try
		{
			serviceState = 1;
			onStart ();
			serviceState = 2;
		}
		catch ( Exception e )
		{
			serviceState = 0;
			throw e;
		}
	}

	/**
	 * Stop the service if it is currently started.
	 */
	public synchronized void stop ()
	{
		// Only a started service can be stopped. Exceptions from onStop are ignored, and the state
		// always ends at 0.
		if ( serviceState != 2 )
			return;

		try
		{
			serviceState = 3;
			onStop ();
		}
		catch ( Exception ignored )
		{}

		serviceState = 0;
	}

	private void onStart ()
			throws Exception
	{
		log.verbose( "Starting..." );

		synchronized ( this )
		{
			// start() already holds this lock, so this nested block is reentrant. The flag makes a
			// second onStart a no-op until onStop clears it.
			if ( initiatorStarted )
				return;

			initiatorStarted = true;
		}

		try
		{
			shuttingDown = false;

			openSession ();

			// Create the single thread which processes the queue
			queueListener = new QueueListener ();
			queueListenerThread = new Thread ( queueListener, "SMTP Queue Listener" );
			queueListenerThread.start ();
		}
		catch ( Exception e )
		{
			log.error ( "Unexpected failure starting service" );
			onStop ();
			throw e;
		}

		log.verbose( "Started successfully" );
	}

	private void onStop ()
	{
		log.verbose( "Stopping..." );

		synchronized ( this )
		{
			if ( ! initiatorStarted )
				return;

			initiatorStarted = false;
		}

		// Shutdown order: flag the listener, close the session, interrupt the thread and wait up
		// to 10 s for it, then close the connection and the factory. The interrupt ends a pending
		// doDelay sleep or the rollback wait in fetchMessage, so the loop can see that shouldRun
		// is false.
		shuttingDown = true;

		// Tell the listener thread to shut down
		if ( queueListener != null )
		{
			queueListener.stop ();
			queueListener = null;
		}

		// Close the session to the queue
		if ( session != null )
		{
			session.close ();
		}

		if ( queueListenerThread != null )
		{
			queueListenerThread.interrupt ();

			try
			{
				// If the thread has not ended after 10 s (LISTENER_FINISH_DELAY * 1000L = 10000
				// ms), shutdown carries on and the reference is dropped anyway.
				queueListenerThread.join ( LISTENER_FINISH_DELAY * 1000L );
			}
			catch ( InterruptedException e )
			{
				;
			}

			queueListenerThread = null;
		}

		session = null;

		if ( connection != null )
		{
			connection.close ();
			connection = null;
		}

		if ( connectionFactory != null )
		{
			connectionFactory.shutdown ();
			connectionFactory = null;
		}

		log.verbose( "Stopped successfully..." );
	}

	/**
	 * Set the description of this service instance; <code>null</code> resets it
	 * to the default.
	 */
	public synchronized void setDescription ( String value )
	{
		description = value == null ? DEFAULT_DESCRIPTION : value;
		configUpToDate = false;
	}

	/**
	 * Return the description of this service instance.
	 */
	public synchronized String getDescription ()
	{
		return description;
	}

	public synchronized void setAccountName ( String value )
	{
		smtpInitiatorConfig.setAccountName ( value );
		configUpToDate = false;
	}

	public synchronized String getAccountName ()
	{
		return smtpInitiatorConfig.getAccountName ();
	}

	public synchronized void setAccountPassword ( String value )
	{
		smtpInitiatorConfig.setAccountPassword ( value );
		configUpToDate = false;
	}

	public synchronized String getAccountPassword ()
	{
		return smtpInitiatorConfig.getAccountPassword ();
	}

	public synchronized String getQueueName ()
	{
		return smtpInitiatorConfig.getQueueName ();
	}

	public synchronized void setQueueName ( String value )
	{
		smtpInitiatorConfig.setQueueName ( value );
		configUpToDate = false;
	}

	public synchronized void setHostName ( String value )
	{
		smtpInitiatorConfig.setHostName ( value );
		configUpToDate = false;
	}

	public synchronized String getHostName ()
	{
		return smtpInitiatorConfig.getHostName ();
	}

	public synchronized void setPort ( Integer port )
	{
		int p = port.intValue ();

		// Accepts 0..65535 inclusive. A null argument throws NullPointerException from intValue.
		if ( p < 0 || p > 65535 )
			throw new IllegalArgumentException ( "Port must be between 0 and 65535" );

		smtpInitiatorConfig.setPort ( port );
		configUpToDate = false;
	}

	public synchronized Integer getPort ()
	{
		return smtpInitiatorConfig.getPort ();
	}

	public synchronized void setUserName ( String value )
	{
		smtpInitiatorConfig.setUserName ( value );
		configUpToDate = false;
	}

	public synchronized String getUserName ()
	{
		return smtpInitiatorConfig.getUserName ();
	}

	public synchronized void setPassword ( String value )
	{
		smtpInitiatorConfig.setPassword ( value );
		configUpToDate = false;
	}

	public synchronized String getPassword ()
	{
		return smtpInitiatorConfig.getPassword ();
	}

	public synchronized void setSmtpFrom ( String value )
	{
		smtpInitiatorConfig.setSmtpFrom ( value );
		configUpToDate = false;
	}

	public synchronized String getSmtpFrom ()
	{
		return smtpInitiatorConfig.getSmtpFrom ();
	}

	public synchronized void setDefaultFrom ( String value )
	{
		smtpInitiatorConfig.setDefaultFrom ( value );
		configUpToDate = false;
	}

	public synchronized String getDefaultFrom ()
	{
		return smtpInitiatorConfig.getDefaultFrom ();
	}


	public synchronized void setMaxMessageSubmitCount ( Integer count )
	{
		int limit = count.intValue ();

		// Negative values are clamped to 0, which disables the limit. No configuration refresh is
		// needed because the value is read directly on each submission.
		if ( limit < 0 )
			limit = 0;

		maxMessageSubmitCount = limit;
	}

	public synchronized Integer getMaxMessageSubmitCount ()
	{
		return new Integer ( maxMessageSubmitCount );
	}

	public synchronized String getPermanentErrorCodes ()
	{
		return makeSMTPErrorString ( configuredPermanentErrors );
	}

	public void setPermanentErrorCodes ( String value )
			throws IllegalArgumentException
	{
		// Parsing finishes before the field is assigned, so invalid input throws and leaves the
		// current list unchanged.
		int[] errors = parseSMTPErrorString ( value );
		configuredPermanentErrors = errors;
	}

	public synchronized String getTransientErrorCodes ()
	{
		return makeSMTPErrorString ( configuredTransientErrors );
	}

	public void setTransientErrorCodes ( String value )
			throws IllegalArgumentException
	{
		int[] errors = parseSMTPErrorString ( value );
		configuredTransientErrors = errors;
	}

	private String makeSMTPErrorString ( int[] codes )
	{
		if ( codes == null || codes.length == 0 )
			return "";

		// Writes each code as exactly three digits, relying on the 0..999 range enforced by
		// parseSMTPErrorString. For example, {5, 421} gives "005,421".
		final char[] digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		// Capacity is four characters per code: three digits and a comma.
		StringBuffer b = new StringBuffer ( codes.length * 4 );

		for ( int i = 0; i < codes.length; i++ )
		{
			int error = codes [ i ];
			b.append ( digit [ error / 100 ] );
			b.append ( digit [ ( error / 10 ) % 10 ] );
			b.append ( digit [ error % 10 ] );

			if ( i < codes.length - 1 )
				b.append ( ',' );
		}

		return b.toString ();
	}

	private int[] parseSMTPErrorString ( String text )
			throws IllegalArgumentException
	{
		// null or "" gives an empty array, which clears the list.
		if ( text == null || text.length () == 0 )
			return new int[ 0 ];

		StringTokenizer tokenizer = new StringTokenizer ( text, "," );

		// The array is sized by countTokens. StringTokenizer skips empty tokens, so "421,,550"
		// yields two codes. Surrounding spaces are trimmed, but a token made only of spaces fails
		// to parse and throws.
		int[] errors = new int[ tokenizer.countTokens () ];
		int i = 0;

		while ( tokenizer.hasMoreTokens () )
		{
			String token = tokenizer.nextToken ().trim ();

			try
			{
				int error = Integer.parseInt ( token );

				if ( error < 0 || error > 999 )
				{
					throw new IllegalArgumentException ( "Error code outside valid range: " + error );
				}

				errors [ i++ ] = error;
			}
			catch ( NumberFormatException e )
			{
				throw new IllegalArgumentException ( "Invalid error code: " + token );
			}
		}

		return errors;
	}

	InternetAddress getDefaultFromAddress ()
	{
		return smtpInitiatorConfig.getDefaultFromAddress ();
	}

	private Message fetchMessage ()
			throws Exception
	{
		Message agoraMessage = null;

		// A failed SMTP connect is only logged and followed by a 60 s sleep; the queue receive
		// still goes ahead.
		try
		{
			// Try to establish a connection
			establishConnection ( CONNECTION_RETRY_DELAY );

			// from the queue
			agoraMessage = session.receive ();
		}
		catch ( Exception e1 )
		{
			rollbackSession ();

			// If we are not shutting down, take a pause
			if ( ! shuttingDown )
			{
				// Delay a while to slow things down if we fail all the time
				synchronized ( this )
				{
					try
					{
						// wait, unlike Thread.sleep, releases this object's monitor. The
						// synchronized start, stop and setters are therefore not blocked for the
						// 60 s (ROLLBACK_DELAY * 1000 = 60000 ms). An interrupt from onStop ends
						// the wait early.
						wait ( ROLLBACK_DELAY * 1000 );
					}
					catch ( Exception e2 )
					{
						;
					}
				}

				throw new Exception ( "Error receiving message from the queue: " + e1 );
			}
		}

		return agoraMessage;
	}

	private void commitMessage ()
			throws Exception
	{
		try
		{
			session.commit ();
		}
		catch ( ConnectionException ce )
		{
			throw new Exception ( "Error committing the session: " + ce );
		}
	}


	MimeMessage convertMessage ( Message agoraMessage, boolean embeddedMessage )
			throws Exception
	{
		try
		{
			// Create a new blank SMTP MimeMessage with the configured Mail Session.
			MimeMessage mimeMessage = new MimeMessage ( smtpInitiatorConfig.getSession () );

			// Add the address information to the mime message.
			log.debug( "Adding address information" );
			AddressInfo addrInfo = new AddressInfo( this );
			addrInfo.readAddresses ( agoraMessage );
			addrInfo.addAddresses ( mimeMessage );

			// Add the message header information
			log.debug( "Adding header information" );
			HeaderInfo headerInfo = new HeaderInfo();
			headerInfo.addHeaders ( agoraMessage, mimeMessage );

			// Process the message content
			log.debug( "Processing message content" );

			// Collects SMTP-specific information while the content is processed.
			SMTPInfo smtpInfo = new SMTPInfo();

			// If the MDP message has the content type 'message/delivery-status',
			// delegate the work to a DsnWriter object.  Otherwise do the
			// standard processing.
			if ( isDsnMessage ( agoraMessage ) )
			{
				DsnWriter dsnWriter = new DsnWriter();
				dsnWriter.parse ( mimeMessage, agoraMessage );
			}
			else
			{
				MimeContent mimeContent = new MimeContent( this );
				mimeContent.processMessageContent ( mimeMessage, agoraMessage, smtpInfo, smtpInitiatorConfig.getSession () );

				// DSN properties are only processed for top-level messages,
				// not for messages embedded in another one.
				if ( ! embeddedMessage )
				{
					mimeContent.processMessageDsnProperties ( agoraMessage, smtpInfo );
				}
			}

			// Called last so the saved headers reflect the addresses, headers and content set
			// above.
			mimeMessage.saveChanges ();

			return mimeMessage;
		}
		catch ( MessagingException e )
		{
			throw new Exception ( "Error converting MDP message: " + e );
		}
	}



	private boolean isDsnMessage ( Message agoraMessage )
	{
		boolean result = false;

		try
		{
			String cType = agoraMessage.getString( Prop.CONTENT_TYPE );
			// Exact, case-sensitive match. A value with parameters, such as
			// "message/delivery-status; x=y", or in a different case goes through standard MIME
			// processing. Any exception while reading the property counts as not a DSN.
			result = ( cType != null ) && ( cType.equals( "message/delivery-status" ) );
		}
		catch ( Exception ex )
		{
		}

		return result;
	}

	/**
	 * Ensure the smtpInitiatorConfig has a usable connection to the SMTP server so that
	 * the connection is already established when we start to submit messages.
	 */
	private void establishConnection ( int delay )
	{
		try
		{
			// Connects the transport if it isn't connected already.
			smtpInitiatorConfig.getConnectedTransport ();
		}
		catch ( Exception e )
		{
			log.warn( "Failed to connect to SMTP server: " + e );
			doDelay ( 1000 * delay );
		}
	}

	/**
	 * Cause the current thread to delay for the specified interval.
	 */
	private void doDelay ( int interval )
	{
		try
		{
			Thread.sleep ( interval );
		}
		catch ( Exception ignored )
		{
		}
	}

	private void openSession ()
			throws Exception
	{
		String errorMsg = null;

		log.debug( "Opening MDP connection and session" );

		// Get the Connector Configuration without reconnecting the transport
		// if it's already connected.
		smtpInitiatorConfig.updateNoReconnect ();

		// Close the current connection
		if ( connection != null )
		{
			// Any previous connection is closed first, so reopening does not leave it open.
			connection.close ();
			connection = null;
		}

		//	Create a new connection
		try
		{
			// Get the local connection factory
			connectionFactory = ConnectionFactory.getConnectionFactory ( null, null );
		}
		catch ( ConnectionException e )
		{
			errorMsg = "Error getting MDP connection factory: " + e;
			log.warn( errorMsg );
			throw new Exception ( errorMsg );
		}

		try
		{
			// get the connection
			connection = connectionFactory.openConnection ( smtpInitiatorConfig.getAccountName (), smtpInitiatorConfig.getAccountPassword () );
		}
		catch ( AuthenticationException e )
		{
			errorMsg = "Authentication error opening connection to account " + smtpInitiatorConfig.getAccountName () + ": " + e;
		}
		catch ( ConnectionException e )
		{
			errorMsg = "Connection error opening connection: " + e;
		}

		// Errors are collected in errorMsg, so each failing step logs once and throws a plain
		// Exception carrying the same text.
		if ( errorMsg != null )
		{
			log.warn( errorMsg );
			throw new Exception ( errorMsg );
		}

		// Open the session on the configured queue
		try
		{
			session = connection.openSession ( 2, smtpInitiatorConfig.getQueueName () );
		}
		catch ( AuthenticationException e )
		{
			errorMsg = "Authentication error opening session: " + e;
		}
		catch ( QueueNotFoundException e )
		{
			errorMsg = "Error opening session (queue not found): " + e;
		}
		catch ( ConnectionException e )
		{
			errorMsg = "Connection error opening session: " + e;
		}

		if ( errorMsg != null )
		{
			log.warn( errorMsg );
			throw new Exception ( errorMsg );
		}
	}

	private void rollbackSession ()
	{
		try
		{
			if ( session != null )
			{
				log.debug( "Rolling back session" );
				session.rollback ();
			}
		}
		catch ( Exception e )
		{}
	}

	private void processMessage ( Message message )
			throws ConnectionException
	{
		// The setters clear configUpToDate, and the refresh then happens here on the listener
		// thread before the next message is sent. The submit count restarts from 0 after a
		// successful refresh.
		if ( ! configUpToDate )
		{
			try
			{
				// Refresh the configuration
				log.debug( "Refreshing connector configuration" );
				smtpInitiatorConfig.update ();
				configUpToDate = true;

				resetMessageSubmitCount ();
			}
			catch ( MessagingException e )
			{
				log.error( new StringBuffer ( 128 )
						.append ( "Unexpected error refreshing connector configuration.  Exception: " )
						.append ( e ).toString () );

				// Put the message back on the queue and delay for a while so that
				// the error can be corrected.
				session.rollback ();
				// configUpToDate stays false, so after this 60 s pause the refresh is tried again
				// with the next message.
				doDelay ( 60 * 1000 );

				return;
			}
		}

		// On true the commit removes the message from the queue. On false the rollback puts it
		// back, and the 60 s pause slows the next receive.
		if ( convertAndSendMessage ( message ) )
		{
			// Commit the transaction to remove the message from the queue
			session.commit ();
		}
		else
		{
			// Rollback the transaction to replace message
			// on the queue and delay for a while.
			log.debug( "Rolling back session and delaying..." );
			session.rollback ();
			doDelay ( 60 * 1000 );
		}
	}

	/**
	 * Returns true when the queue session should be committed: the message was sent, had no SMTP
	 * recipients, or was logged as unroutable. Returns false when it should be rolled back and
	 * retried. Conversion and recipient failures are never retried; the message is logged as
	 * unroutable and committed.
	 */
	private boolean convertAndSendMessage ( Message message )
	{
		MimeMessage mimeMessage;

		try
		{
			mimeMessage = convertMessage ( message, false );
		}
		catch ( Exception e )
		{
			String logMsg = new StringBuffer ( 128 )
					.append ( "Failed to convert message to MIME; message is unroutable.  Exception: " )
					.append ( e ).toString ();
			log.error( logMsg );
			logUnroutableMessage ( message, logMsg, null );
			return true;
		}

		Address[] smtpRecipients;

		try
		{
			smtpRecipients = findRoutableRecipients ( message );
		}
		catch ( Exception e )
		{
			String logMsg = new StringBuffer ( 128 )
					.append ( "Failed to convert message recipient addresses; message is unroutable.  Exception: " )
					.append ( e ).toString ();
			log.error( logMsg );
			logUnroutableMessage ( message, logMsg, null );
			return true;
		}

		if ( smtpRecipients == null || smtpRecipients.length == 0 )
		{
			// The MDP message doesn't have any SMTP recipients, so there is
			// nothing more to be done and the message is deemed to be sent
			// successfully.
			log.trace( "SMTP message has no delivery recipients; no further processing required." );
			return true;
		}

		Transport transport;

		// Get the SMTP transport so that we can send the message.
		try
		{
			// This may establish a new connection if one cannot be determined to be active.
			log.debug( "Getting SMTP connection..." );
			transport = smtpInitiatorConfig.getConnectedTransport ();
			log.debug( "Got SMTP connection." );
		}
		catch ( MessagingException e )
		{
			// We failed to get a connection, so we can't continue.  Either the
			// initiator is not configured correctly or the SMTP server can't
			// be reached; try again later.
			log.trans( new StringBuffer ( 128 )
					.append ( "Failed to get SMTP connection.  Exception: " )
					.append ( e.getMessage () ).toString () );

			// Reset the message submit count so that we won't immediately disconnect
			// from SMTP the next time we get called again.
			resetMessageSubmitCount ();

			// Rollback the message
			return false;
		}

		try
		{
			// pass the message to the SMTP server
			log.debug( "Sending SMTP message..." );
			transport.sendMessage ( mimeMessage, smtpRecipients );
			log.debug( "SMTP Message sent." );
			return true;
		}
		catch ( SendFailedException e )
		{
			handleMessageSendFailure ( message, smtpRecipients, e );

			// Whatever recipients failed have been logged as unroutable, so
			// commit the session either way.
			return true;
		}
		catch ( MessagingException e )
		{
			return handleMessagingExceptionWhileSubmitting ( message, smtpRecipients, e );
		}
		catch ( Exception e )
		{
			StringBuffer sb = new StringBuffer ( 128 );
			sb.append ( "Failure while submitting message to SMTP.  Exception " );
			sb.append ( e );
			String logMsg = sb.toString ();
			log.error( logMsg );
			logUnroutableMessage ( message, logMsg, smtpRecipients );
			return true;
		}
		finally
		{
			// Count every submission attempt so that the connection is closed
			// once the configured limit is reached.
			incrementMessageSubmitCount ();
		}

	}

	/**
	 * Decides what happens to a message after a MessagingException from sendMessage. Returning
	 * true commits it, after logging it as unroutable where needed; returning false rolls it back
	 * for a retry after the caller's 60 s pause. The checks run in a fixed order: lost connection,
	 * configured permanent codes, configured transient codes, authentication codes, then the
	 * reply-code range.
	 */
	private boolean handleMessagingExceptionWhileSubmitting ( Message message, Address[] smtpRecipients, MessagingException me )
	{
		Exception eTmp = me.getNextException ();
		String logMsg;

		// A nested IOException or a lost server connection means the message
		// never got a proper answer; close the transport and retry later.
		if ( eTmp instanceof IOException || ! smtpInitiatorConfig.isConnectedToSMTPServer () )
		{
			log.warn( new StringBuffer ( 128 )
					.append ( "SMTP submit failed because connection was lost.  Will retry later.  Exception: " )
					.append ( eTmp ).toString () );

			// Close the transport so that we will reconnect the next time
			// we send a message.
			closeTransport ();

			// Rollback the message.
			return false;
		}
		else
		{
			// The server has responded with an error; decide from its status
			// code what to do with the message.
			int statusCode = extractSmtpStatusCode ( me.getMessage () );

			if ( statusCode >= 0 )
			{
				// The configured lists are checked before the built-in rules, so they override
				// them. A code listed as both permanent and transient is treated as permanent
				// because this test comes first.
				if ( isStatusCodeIn ( statusCode, configuredPermanentErrors ) )
				{
					logMsg = new StringBuffer ( 128 )
							.append ( "SMTP submit failed with status " )
							.append ( statusCode )
							.append ( " configured as permanent error.  message is unroutable.  Response was: " )
							.append ( me.getMessage () ).toString ();
					log.error( logMsg );
					logUnroutableMessage ( message, logMsg, smtpRecipients );
					return true;
				}

				if ( isStatusCodeIn ( statusCode, configuredTransientErrors ) )
				{
					log.warn( new StringBuffer ( 128 )
							.append ( "SMTP submit failed with status " )
							.append ( statusCode )
							.append ( " configured as transient error.  Will retry later.  Response was: " )
							.append ( me.getMessage () ).toString () );
					return false;
				}

				// Status codes treated as authentication errors.
				switch ( statusCode )
				{
				// Several of these are 5xx codes. Catching them here means they are retried
				// instead of reaching the 5xx range rule below, which would make the message
				// unroutable.
				case 432:   // A password transition is needed
				case 454:   // Temporary authentication failure
				case 501:
				case 504:
				case 505:
				case 530:   // Authentication required
				case 534:   // Authentication mechanism is too weak
				case 538:   // Encryption required for requested authentication mechanism
					log.error( new StringBuffer ( 128 )
							.append ( "SMTP submit failed due to authentication error " )
							.append ( "from SMTP server; please SMTP initiator configuration.  " )
							.append ( "Will retry later.  Response was: " )
							.append ( me.getMessage () ).toString () );

					return false;
				}

				boolean recoverable = false;

				// Codes 1xx to 3xx reported as errors, and all 4xx codes, are retried. Everything
				// else falls to the unroutable branch, including 5xx and values outside 100..599
				// such as 000 or 650.
				if ( isSmtpReplyStatus ( statusCode ) )
					recoverable = true;
				else if ( isSmtpTransientFailure ( statusCode ) )
					recoverable = true;
				else
					recoverable = false;

				if ( recoverable )
				{
					log.warn( new StringBuffer ( 128 )
							.append ( "SMTP submit failed due to transient error from SMTP server.  Will retry later.  Response was: " )
							.append ( me.getMessage () ).toString () );
					return false;
				}
				else
				{
					logMsg = new StringBuffer ( 128 )
							.append ( "SMTP submit failed due to " )
							.append ( ( isSmtpPermanentFailure ( statusCode ) ? "permanent" : "unexpected" ) )
							.append ( " error from SMTP server.  message is unroutable.  Response was: " )
							.append ( me.getMessage () ).toString ();
					log.error( logMsg );
					logUnroutableMessage ( message, logMsg, smtpRecipients );
					return true;
				}
			}
			else
			{
				logMsg = new StringBuffer ( 128 )
						.append ( "SMTP submit failed for unknown reason.  message is unroutable.  Exception: " )
						.append ( me ).toString ();
				log.error( logMsg );
				logUnroutableMessage ( message, logMsg, smtpRecipients );
				return true;
			}
		}
	}

	private static boolean isStatusCodeIn ( int statusCode, int[] values )
	{
		if ( values != null )
		{
			for ( int i = 0, iMax = values.length; i < iMax; i++ )
			{
				if ( values [ i ] == statusCode )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Extract the SMTP reply code from a server response: three digits at the
	 * beginning of the text followed by whitespace.  Returns -1 if there is none.
	 */
	private static int extractSmtpStatusCode ( String text )
	{
		if ( text != null )
		{
			text = text.trim ();

			// Needs at least four characters, with whitespace after the three digits. So "550 User
			// unknown" yields 550, while "550" alone or "550-first line" yields -1 and is reported
			// as an unknown failure.
			if ( text.length () > 3 &&
					Character.isDigit ( text.charAt ( 0 ) ) &&
					Character.isDigit ( text.charAt ( 1 ) ) &&
					Character.isDigit ( text.charAt ( 2 ) ) &&
					Character.isWhitespace ( text.charAt ( 3 ) ) )
			{
				try
				{
					return Integer.parseInt ( text.substring ( 0 , 3 ) );
				}
				catch ( NumberFormatException ignored )
				{
				}
			}
		}

		return - 1;
	}

	private static boolean isSmtpReplyStatus ( int statusCode )
	{
		return statusCode >= 100 && statusCode <= 399;
	}

	private static boolean isSmtpTransientFailure ( int statusCode )
	{
		return statusCode >= 400 && statusCode <= 499;
	}


	private static boolean isSmtpPermanentFailure ( int statusCode )
	{
		return statusCode >= 500 && statusCode <= 599;
	}


	private void handleMessageSendFailure ( Message message, Address[] smtpRecipients, SendFailedException sfe )
	{
		// The send failed; the exception tells which recipients were
		// delivered, not delivered, or unrecognised.  More information may
		// be available as nested exceptions.
		log.error( new StringBuffer ( 128 )
				.append ( "Error while submitting SMTP message.  Exception: " )
				.append ( sfe.getMessage () ).toString () );
		Exception eScan = sfe.getNextException ();

		if ( eScan != null )
		{
			log.trace( "SMTP submission exception chain details follow:" );

			while ( eScan != null )
			{
				log.trace( new StringBuffer ( 128 ).append ( "    " ).append ( eScan.getMessage () ).toString () );

				if ( eScan instanceof MessagingException )
				{
					eScan = ( ( MessagingException ) eScan ).getNextException ();
				}
				else
				{
					break;
				}
			}
		}

		// Lets figure out where errors occurred and what to do about them.
		// Canonicalise any empty arrays into being null values.
		Address[] validSentAddrs = sfe.getValidSentAddresses ();

		// Empty arrays become null so each category needs only one null test. If all three are
		// null, the whole message is unroutable. Otherwise the valid-unsent and invalid recipients
		// are logged as unroutable, and successfully sent ones are not logged.
		if ( validSentAddrs != null && validSentAddrs.length == 0 )
		{
			validSentAddrs = null;
		}

		Address[] validUnsentAddrs = sfe.getValidUnsentAddresses ();

		if ( validUnsentAddrs != null && validUnsentAddrs.length == 0 )
		{
			validUnsentAddrs = null;
		}

		Address[] invalidAddrs = sfe.getInvalidAddresses ();

		if ( invalidAddrs != null && invalidAddrs.length == 0 )
		{
			invalidAddrs = null;
		}

		if ( validSentAddrs == null && validUnsentAddrs == null && invalidAddrs == null )
		{
			// It was a general failure; the server won't accept the message
			// so we need to non-deliver it.
			StringBuffer sb = new StringBuffer ( 128 );
			sb.append ( "Message unroutable due to SMTP server hard error: " );
			sb.append ( sfe.getMessage () );
			String logMsg = sb.toString ();
			log.error( logMsg );
			logUnroutableMessage ( message, logMsg, smtpRecipients );
			return;
		}
		else
		{
			// Some of the addresses failed submission; record the valid unsent
			// and the invalid recipients as unroutable.
			if ( validUnsentAddrs != null )
			{
				log.trace( "Re-queuing delivery for the following recipients:" );

				for ( int i = 0; i < validUnsentAddrs.length; i++ )
				{
					Address addr = validUnsentAddrs[i];
					log.trace( new StringBuffer ( 128 ).append ( "    " ).append ( addr.toString () ).toString () );
				}

				requeueMessageRecipients ( message, validUnsentAddrs );
			}

			if ( invalidAddrs != null )
			{
				log.trace( "Non-delivering the following recipients:" );

				for ( int i = 0; i < invalidAddrs.length; i++ )
				{
					Address addr = invalidAddrs[i];
					log.trace( new StringBuffer ( 128 ).append ( "    " ).append ( addr.toString () ).toString () );
				}

				logUnroutableMessage ( message, "Recipients rejected by SMTP server", invalidAddrs );
			}
		}
	}

	/**
	 * Counts every send attempt, successful or not. With a limit of 3 the transport is closed on
	 * the third attempt, and closeTransport resets the count to 0. A limit of 0 means the
	 * connection is never closed for this reason.
	 */
	private void incrementMessageSubmitCount ()
	{
		messageSubmitCount++;

		int limit = maxMessageSubmitCount;

		if ( limit > 0 && messageSubmitCount >= limit )
		{
			closeTransport ();
		}
	}

	private void resetMessageSubmitCount ()
	{
		messageSubmitCount = 0;
	}

	/**
	 * Close the SMTP transport and reset the message submit count.
	 */
	private void closeTransport ()
	{
		// Logged before the reset so it reports the count reached, e.g. "after submitting 1
		// message." or "after submitting 3 messages."
		log.trace( new StringBuffer ( 128 )
				.append ( "Disconnecting from SMTP server after submitting " )
				.append ( messageSubmitCount )
				.append ( ( messageSubmitCount != 1 ) ? " messages." : " message." )
				.toString () );

		try
		{
			Transport transport = smtpInitiatorConfig.getTransport ();
			transport.close ();
		}
		catch ( MessagingException ignored )
		{
			log.trace( "Unexpected exception closing SMTP connection; ignoring" );
		}

		resetMessageSubmitCount ();
	}

	/**
	 * Nothing is put back on the queue here. The recipients are logged as unroutable with a
	 * no-retry note, and the caller commits the message.
	 */
	private void requeueMessageRecipients ( Message message, Address[] smtpRecipients )
	{
		// Log the message
		logUnroutableMessage ( message, "Recipients not accepted by SMTP server.  Will not retry", smtpRecipients );
	}

	private void logUnroutableMessage ( Message message, String optionalText, Address[] optionalAddresses )
	{
		// Only add a PropertySet for the recipients that are identified.  If
		// the method is called with null recipients, just log the message
		// as is.
		if ( optionalAddresses != null && optionalAddresses.length != 0 )
		{
			// Find the PropertySets specifically related to the recipients
			// mentioned in the optionalAddresses and attach them to the
			// message for the Message Logger.
			PropertySet[] addrs = findUnroutableRecipients ( message, optionalAddresses );

			// Related recipients are attached only when some match the failed addresses; otherwise
			// the message is logged without them.
			if ( addrs != null && addrs.length != 0 )
			{
				message.setPropertySetArray ( MessageLogProp.MESSAGE_LOG_RELATED_RECIPIENTS, addrs );
			}
		}

		// The message can only be logged through a SessionImpl; otherwise it
		// is discarded.
		if ( ! ( session instanceof SessionImpl ) )
		{
			log.error( new StringBuffer ( 128 ).append ( "No MessageContext; can't record unroutable message; discarding" ).toString () );
			return;
		}

		SessionImpl sessionImpl = ( SessionImpl ) session;

		// Just log the message - the unroutable recipients will be summarised
		// in the Recipients property by the Message Logger.
		sessionImpl.logMessage ( message, 2, optionalText, null );
	}

	/**
	 * Find the recipients in the message which are routable; this is necessary
	 * if some of the recipients are SMTP recipients, and others are of a different
	 * type; only send the message to the SMTP ones.
	 */
	public Address[] findRoutableRecipients ( Message message )
	{
		log.debug( "Adding routing addresses information" );
		AddressInfo addrInfo = new AddressInfo( this );
		return addrInfo.findRoutableRecipients ( message );
	}


	/**
	 * Method to find the recipients related to the failure which are contained
	 * in a Message.  This will find the PropertySets of Recipients within the
	 * RecipientList which relate to the failed SMTP addresses.
	 */
	private PropertySet[] findUnroutableRecipients ( Message message, Address[] smtpAddresses )
	{
		return AddressInfo.findUnroutableRecipients ( message, smtpAddresses );
	}

	/**
	 * Listener thread that takes messages from the queue and submits them
	 * via SMTP.
	 */
	private class QueueListener implements Runnable
	{
		private volatile boolean shouldRun;

		public void run ()
		{
			log.debug( "SMTPInitiator: Beginning of run()" );
			shouldRun = true;

			// Retry until the configuration has been set up
			while ( shouldRun )
			{
				try
				{
					smtpInitiatorConfig.update ();
				}
				catch ( Exception e )
				{
					log.error( "Error setting SMTP initiator configuration: " + e );
					// A failed load is retried every 10 s. Once stop() clears shouldRun the retry
					// ends, and the main loop below does not run.
					doDelay (10000);
					continue;
				}
				break;
			}

			// Main processing loop
			try
			{
				while ( shouldRun )
				{
					try
					{
						Message message = fetchMessage ();

						// Checked again because stop() may have been called while receive was
						// blocked. A message fetched at that point is not processed or committed
						// here.
						if ( shouldRun )
						{
							processMessage ( message );
						}
					}
					catch ( Exception e )
					{
						log.warn( "Error while processing message: " + e );
					}
				}

				// Runs once the loop ends, so the SMTP connection is closed when the listener
				// finishes.
				closeTransport ();
			}
			catch ( Exception e )
			{
				log.warn( "Error closing SMTP initiator mail connection: " + e );
			}
		}

		void stop ()
		{
			shouldRun = false;
		}
	}
}
