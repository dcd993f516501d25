package network365.agora.connector.smtp;

import java.net.InetAddress;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import network365.agora.server.EventLogContext;

/**
 * Encapsulates the configuration for an SMTP initiator.
 */
public 	class	SMTPInitiatorConfig
		{
		//---- MEMBER CONSTANTS ----------------------------------------------------------------------------------------

		private	static	final	String		DEFAULT_ACCOUNT_NAME = "";
		/**
		 * The DEFAULT_ values are what the setters use when given null or empty input. The CONFIG_
		 * values serve both as defaults in the constructor and applyDefaults and as the lookup
		 * keys in setConfiguration.
		 */
		private	static	final	String		DEFAULT_ACCOUNT_PASSWORD = "";
		private	static	final	String		DEFAULT_QUEUE_NAME = "inbox";

		//---- INTERFACE CONSTANTS -------------------------------------------------------------------------------------

		public	static	final	String		CONFIG_ACCOUNT_NAME = "";
		public	static	final	String		CONFIG_ACCOUNT_PASSWORD = "";
		public	static	final	String		CONFIG_QUEUE_NAME = "inbox";
		public	static	final	String		CONFIG_HOSTNAME = "";
		public	static	final	String		CONFIG_PORT = "";
		public	static	final	String		CONFIG_USERNAME = "";
		public	static	final	String		CONFIG_PASSWORD = "";
		public	static	final	String		CONFIG_SMTPFROM = "";
		public	static	final	String		CONFIG_DEFAULTFROM = "";
		public	static	final	String		CONFIG_IDLE_TIME = "";

        public  static  final   String      CONFIG_TRANSACTION_TIME = "";
		public	static	final	String		CONFIG_CONNECT_TIME = "";

		public	static	final	String		DEFAULT_PORT = "25";

		public	static	final	int			DEFAULT_PORT_VALUE = 25;
		/**
		 * These defaults apply whenever the stored text is null or cannot be parsed by
		 * getIntegerValue.
		 */
		public	static	final	int			DEFAULT_IDLE_TIME = 600;
		public	static	final	int			DEFAULT_TRANSACTION_TIME = 300;
        public	static	final	int			DEFAULT_CONNECT_TIME = 60;
		//---- CLASS DATA ----------------------------------------------------------------------------------------------

		private	static	final	EventLogContext		log = new EventLogContext( "SMTP InitiatorConfig" );

		//---- INSTANCE DATA -------------------------------------------------------------------------------------------

		//	Configuration settings
		private		String			cfgAccountName = null;
		private		String			cfgAccountPassword = null;
		private		String			cfgQueueName = null;
		private		String			cfgHostName = null;
		private		String			cfgPort = null;
		private		String			cfgUserName = null;
		private		String			cfgPassword = null;
		private		String			cfgSmtpFrom = null;
		private		String			cfgDefaultFrom = null;
		private		String			cfgIdleTime = null;
		private		String			cfgTransactionTime = null;
		private		String			cfgConnectTime = null;

		//	Application settings
		private		String			hostName = null;
		private		String			userName = null;
		private		String			password = null;
		private		String			smtpFrom = null;
		private		InternetAddress	defaultFrom = null;
		private		Properties		mailProperties = new Properties();
		private		Session			mailSession;
		private		Transport		mailTransport;

		//---- CONSTRUCTORS --------------------------------------------------------------------------------------------

	   /**
		* Creates an empty object <i>with defaults</i>
		**/
		SMTPInitiatorConfig( )
			{
			//	Init default values
			this.cfgQueueName = CONFIG_QUEUE_NAME;	//	Default queue name
			// Port, the three times and all runtime fields start null here. getPort and the time
			// getters supply their defaults on demand.
			this.cfgAccountName = CONFIG_ACCOUNT_NAME;
			this.cfgAccountPassword = CONFIG_ACCOUNT_PASSWORD;
			this.cfgHostName = CONFIG_HOSTNAME;
			this.cfgUserName = CONFIG_USERNAME;
			this.cfgPassword = CONFIG_PASSWORD;
			this.cfgSmtpFrom = CONFIG_SMTPFROM;
			this.cfgDefaultFrom = CONFIG_DEFAULTFROM;
			}

		//---- PUBLIC METHODS ------------------------------------------------------------------------------------------

		/**
		 * Sets the configuration for this object.
		 *
		 * @param configuration the configuration for this object.
		 * @exception Exception if the configuration is not valid.
		 **/
		public	void		setConfiguration( Properties configuration ) throws Exception
			{
			//	Extract properties from the configuration
			//	If any required values are missing, set to sensible defaults
			cfgAccountName = configuration.getProperty( CONFIG_ACCOUNT_NAME );
			cfgAccountPassword = configuration.getProperty( CONFIG_ACCOUNT_PASSWORD );
			this.cfgQueueName = configuration.getProperty( CONFIG_QUEUE_NAME );
			this.cfgHostName = configuration.getProperty( CONFIG_HOSTNAME );
			this.cfgPort = configuration.getProperty( CONFIG_PORT );
			this.cfgUserName = configuration.getProperty( CONFIG_USERNAME );
			this.cfgPassword = configuration.getProperty( CONFIG_PASSWORD );
			this.cfgSmtpFrom = configuration.getProperty( CONFIG_SMTPFROM );
			this.cfgDefaultFrom = configuration.getProperty( CONFIG_DEFAULTFROM );
			this.cfgIdleTime = configuration.getProperty( CONFIG_IDLE_TIME );
			this.cfgTransactionTime = configuration.getProperty( CONFIG_TRANSACTION_TIME );
			this.cfgConnectTime = configuration.getProperty( CONFIG_CONNECT_TIME );

            // Any key absent from the configuration has just been set to null, overwriting the
            // constructor values. applyDefaults restores only account, queue, host, port and user.
            // Password, SMTP from, default from and the times stay null. This throws when no host
            // name is configured and the local one cannot be resolved.
            applyDefaults();
			}

		/**
		 * Updates runtime parameters without reconnecting
		 */
		void		updateNoReconnect( )
			{
			//	Init runtime values from configuration values
			hostName = cfgHostName;
			userName = cfgUserName;
			password = cfgPassword;
			smtpFrom = cfgSmtpFrom;

			try {
				// A malformed default-from address is not an error. defaultFrom becomes null, so
				// getDefaultFromAddress can return null and callers must handle it.
				defaultFrom = ( ( cfgDefaultFrom == null ) ? null : new InternetAddress( cfgDefaultFrom ) );
				} catch( AddressException e ) {
				defaultFrom = null;
				}

			//	Set Java Mail properties using these values
			setMailProperties();
            }

		/**
		 * Updates the runtime values from the configuration values.
		 * This regenerates the Java Mail properties and re-establishes the SMTP connection.
		 *
		 */
		void		update( ) throws MessagingException
			{
			// Runtime values and mail properties must be refreshed first, because reConnect reads
			// hostName, userName, password and mailProperties.
			updateNoReconnect();
			//	Re-establish the SMTP connection
			reConnect();
			}

		/**
		 * Returns the Java Mail session
		 *
		 * @return the mail session
		 */
		Session		getSession( ) throws Exception
			{
			if ( mailSession == null )
				{
				// The session is created only by a reconnect, so this fails until update() has run
				// once.
				throw new Exception( "SMTP initiator mail session is not defined" );
				}
			return( mailSession );
			}

		/**
		 * Returns the Java Mail transport
		 *
		 * @return the mail transport
		 */
		Transport	getTransport( ) throws MessagingException
			{
			if ( mailTransport == null )
				{
				throw new MessagingException( "SMTP initiator mail transport is not defined" );
				}
			return( mailTransport );
			}

		/**
		 * Returns the connected Java Mail transport
		 *
		 * @return the mail transport
		 */
		Transport	getConnectedTransport( ) throws MessagingException
			{
			//	This ensures transport is not null
			getTransport();

			//	Ensure that a connection exists
			log.debug ( "Checking SMTP server connection state" );
			if ( mailTransport.isConnected() == false )
				{
				log.debug ( "Re-connecting to external SMTP server" );
				// This replaces both mailTransport and mailSession. A Session held from an earlier
				// getSession call is left behind.
				reConnect();
				}
			log.debug ( "SMTP server is connected" );
			return( mailTransport );
			}

		/**
		 * Returns a boolean indicating whether the connection to the external SMTP server is established.
		 *
		 * @return a flag indicating whether the server is connected
		 */
		boolean		isConnectedToSMTPServer( )
			{
			return( mailTransport.isConnected() );
			}

		/**
		 * Returns the default from address.
		 * @return the default from address
		 */
		InternetAddress	getDefaultFromAddress( )
			{
			return( defaultFrom );
			}

		//---- PRIVATE METHODS -----------------------------------------------------------------------------------------

		/**
		 * Re-establishes the SMTP connection using current connection parameters.
		 *
		 * @throws MessagingException if any problem occurs
		 */
		private	void		reConnect( ) throws MessagingException
			{
			//	Close the transport if it is open
			if ( mailTransport != null )
				mailTransport.close();

			//	Re-open a session and transport
			mailSession = Session.getInstance( getMailProperties(), null );
			// Session.getInstance above gives a new session on every reconnect, so the properties
			// rebuilt by setMailProperties take effect. Any Session or Transport a caller obtained
			// earlier is replaced and is no longer the live one.
			mailTransport = mailSession.getTransport( "smtp" );
			mailTransport.connect( hostName, userName, password );
			}

		/**
		 * Initialises mail properties from configuration.
		 */
		private	void		setMailProperties( )
			{
			//	Default port if necessary
			getPort();

			//	Generate properties from configuration
			mailProperties.put( "mail.transport.protocol", "smtp" );
			mailProperties.put( "mail.host", hostName );
			// The getPort() call above is what turns a null cfgPort into "25". Without it this put
			// would throw, because Properties rejects null values. hostName is never null here:
			// the constructor, setHostName and applyDefaults all leave cfgHostName non-null.
			mailProperties.put( "mail.smtp.port", cfgPort );
			// smtpFrom may be null, since setSmtpFrom and applyDefaults keep null. mail.from is
			// therefore set only when a value is present, and removed otherwise.
			if ( smtpFrom != null )
				mailProperties.put( "mail.from", smtpFrom );
			else
				mailProperties.remove( "mail.from" );

			//	Append/override from global system settings
			JavaMailConfig.setSystemConfigProperties();
			JavaMailConfig.setConfigPropertiesFromSystem( mailProperties );
			}

		/**
		 * Returns the Java Mail configuration properties
		 * @return the properties
		 */
		private	Properties	getMailProperties( )
			{
			return( mailProperties );
			}

		private	void	applyDefaults( )  throws Exception
			{
			//	Init account name and password - allow blank
			if ( this.cfgAccountName == null )
				{
				this.cfgAccountName = CONFIG_ACCOUNT_NAME;
				}
			if ( this.cfgAccountPassword == null )
				{
				this.cfgAccountPassword = CONFIG_ACCOUNT_PASSWORD;
				}

			//	Init queue name - allow blank
			if ( this.cfgQueueName == null )
				{
				// Only null is replaced. An empty queue name from the configuration stays empty,
				// whereas setQueueName turns empty into "inbox".
				this.cfgQueueName = CONFIG_QUEUE_NAME;
				}

			//	Init hostname - default current system
			if ( this.cfgHostName == null )
				{
				try
					{
					// Falls back to this machine's own name. Any failure of the lookup is reported
					// as a missing host name.
					InetAddress host = InetAddress.getLocalHost();
					this.cfgHostName = host.getHostName();
					}
				catch ( Exception e )
					{
					//	Unable to find a host name from the system
					throw new Exception( "Host name not defined in SMTP initiator configuration" );
					}
				}

			//	Init port - (default 25)
			if ( this.cfgPort == null )
				{
				this.cfgPort = DEFAULT_PORT;
				}

			//	Init user name - default system user
			if ( this.cfgUserName == null )
				{
				// The default is the JVM user.name property, the account the server process runs
				// under.
				this.cfgUserName = System.getProperty( "user.name" );
				}
			}

		//---- INTERFACE METHODS ---------------------------------------------------------------------------------------

		public	void		setAccountName( String accountName )
			{
			// Null becomes "" here, and setHostName, setUserName and setPassword do the same.
			// setSmtpFrom and setDefaultFrom keep null as given.
			this.cfgAccountName = ( ( accountName == null ) ? DEFAULT_ACCOUNT_NAME : accountName );
			}

		public	String		getAccountName( )
			{
			return( this.cfgAccountName );
			}

		public	void		setAccountPassword( String accountPassword )
			{
			this.cfgAccountPassword = ( ( accountPassword == null ) ? DEFAULT_ACCOUNT_PASSWORD : accountPassword );
			}

		public	String		getAccountPassword( )
			{
			return( this.cfgAccountPassword );
			}

		public	void		setQueueName( String queueName )
			{
			if ( ( queueName == null ) || ( queueName.equals( "" ) ) )
				queueName = DEFAULT_QUEUE_NAME;
			this.cfgQueueName = queueName;
			}

		public	String		getQueueName( )
			{
			return( this.cfgQueueName );
			}

		public	void		setHostName( String hostName )
			{
			this.cfgHostName = ( ( hostName == null ) ? "" : hostName );
			}

		public	String		getHostName( )
			{
			return( this.cfgHostName );
			}

		public	void		setPort( Integer port )
			{
			// port must not be null, or toString throws NullPointerException. The same holds for
			// setIdleTime, setTransactionTime and setConnectTime.
			this.cfgPort = port.toString();
			}

		public	Integer		getPort( )
			{
			if ( this.cfgPort == null )
				this.cfgPort = DEFAULT_PORT;

			// If cfgPort is null, "25" is stored into it, and setMailProperties relies on that. A
			// non-numeric port string makes this return 25, but the string itself stays in
			// cfgPort.
			return( getIntegerValue( this.cfgPort, DEFAULT_PORT_VALUE ) );
			}

		public	void		setUserName( String userName )
			{
			this.cfgUserName = ( ( userName == null ) ? "" : userName );
			}

		public	String		getUserName( )
			{
			return( this.cfgUserName );
			}

		public	void		setPassword( String password )
			{
			this.cfgPassword = ( ( password == null ) ? "" : password );
			}

		public	String		getPassword( )
			{
			return( this.cfgPassword );
			}

		public	void		setSmtpFrom( String smtpFrom )
			{
			this.cfgSmtpFrom = smtpFrom;
			}

		public	String		getSmtpFrom( )
			{
			return( this.cfgSmtpFrom );
			}

		public	void		setDefaultFrom( String defaultFrom )
			{
			this.cfgDefaultFrom = defaultFrom;
			}

		public	String		getDefaultFrom( )
			{
			return( this.cfgDefaultFrom );
			}

		public	void		setIdleTime( Integer idleTime )
			{
			this.cfgIdleTime = idleTime.toString();
			}

		public	Integer		getIdleTime( )
			{
			return( getIntegerValue( this.cfgIdleTime, DEFAULT_IDLE_TIME ) );
			}

		public	void		setTransactionTime( Integer transactionTime )
			{
			this.cfgTransactionTime = transactionTime.toString();
			}

		public	Integer		getTransactionTime( )
			{
			return( getIntegerValue( this.cfgTransactionTime, DEFAULT_TRANSACTION_TIME ) );
			}

		public	void		setConnectTime( Integer connectTime )
			{
			this.cfgConnectTime = connectTime.toString();
			}

		public	Integer		getConnectTime( )
			{
			return( getIntegerValue( this.cfgConnectTime, DEFAULT_CONNECT_TIME ) );
			}

		//---- HELPER METHODS ------------------------------------------------------------------------------------------

		private	Integer		getIntegerValue( String text, int defaultValue )
			{
			// Null and unparsable text both yield the default, because new Integer(null) also
			// throws NumberFormatException. For example, getIdleTime with "abc" or " 30" (no
			// trimming) gives 600, while "-5" is accepted as -5.
			Integer		result = new Integer( defaultValue );
			try
				{
				result = new Integer( text );
				}
			catch ( NumberFormatException e )
				{
				//	Leave the default value
				}
			return( result );
			}

		}

//	End of File
