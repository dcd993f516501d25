package network365.agora.connector.smtp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import network365.agora.api.ConnectionException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.server.EventLogContext;

/**
 * A single thread that handles incoming SMTP connections.
 * <p>
 * Handlers are reused: once a dialogue has ended the handler returns itself
 * to the responder's pool.
 */

class SMTPHandler implements Runnable, SMTPTimedObject {

	/** Socket timeout. */
	private static final int SOCKET_TIMEOUT = 5;

	/** The state of the SMTP dialogue - initial connection. */
	private static final int STATE_INIT = 0;
	/** The state of the SMTP dialogue - HELO/EHLO seen. */
	private static final int STATE_HELO = 1;
	/** The state of the SMTP dialogue - MAIL FROM seen. */
	private static final int STATE_MAIL = 2;
	/** The state of the SMTP dialogue - RCPT TO seen. */
	private static final int STATE_RCPT = 3;
	/** The state of the SMTP dialogue - QUIT seen. */
	private static final int STATE_QUIT = 4;
	/** The state of the SMTP dialogue - AUTH started */
	private static final int STATE_AUTH = 5;
	
	/** The SMTP server event logging context. */
	private static final EventLogContext log = new EventLogContext("SMTP Handler");

	private static final int MAIL_FROM = 0;
	private static final int RCPT_TO = 1;

	/** The agora server session. */
	private Session defaultAgoraSession;

	/** The agora session - which can be different from defaultAgoraSession if authenticating on a different user ID is necessary. */
	private Session agoraSession;
	
	/** Used to setup agora connections (agora API). */
	private ConnectionFactory connectionFactory;
	/** A connection with an agora server (agora API). */
	private Connection connection;
	
	/** The thread used by this handler. */
	private Thread ownThread;
	/** Used for reading string data from the client. */
	private BufferedReader reader;
	/** Lock used between the responder class and this class. */
	private Object lock;
	/** The stream used to read data from the client and signal the end of data. */
	private SMTPInputStream smtpStream;
	/** The delay used for timeouts. */
	private int timeoutDelay;
	/** Reference back to the responder class. */
	private SMTPResponder smtpResponder;
	/** Used to generate SMTP response messages. */
	private SMTPResponseGenerator generator;
	/** Used to alert us of timeouts. */
	private SMTPTimer timer;
	/** The socket being used by the current client connection. */
	private Socket socket;
	/** Used for processing the MIME message as it arrives on the stream. */
	private MimeMessageParser mimeMessageParser;
	/** The default MIME message parser, used with the default Agora session. */
	private MimeMessageParser defaultMimeMessageParser;
	/** The thread used by this handler's timer. */
	private Thread timerThread;
	/** Used to parse SMTP commands. */
	private SMTPCommandParser parser;

	/** The state of the SMTP dialogue - see the STATE_* constants. */
	private int state;
	/** True if client has timed out. */
	private volatile boolean timedOut;
	/** Name used to connect with the agora server (agora API). */
	private String credentialsUserName;
	/** Password used to connect with the agora server (agora API). */
	private String credentialsPassword;

	/** True while the handler should continue to run. */
	private volatile boolean shouldRun;
	/** True when there is a dialogue in progress in this session. */
	private volatile boolean dialogueActive;

	/**
	 * Construct a new SMTP handler with the specified agora session and timeout 
	 * delays.
	 * 
	 * @param smtpResponder the SMTP responder that will initialize the handler.
	 * @param agoraSession the agora session to be used by this handler.
	 * @param timeoutDelay the delay (in seconds) to use for timeouts.
	 */
	SMTPHandler(SMTPResponder smtpResponder, Session agoraSession, int timeoutDelay) {
		this.smtpResponder = smtpResponder;
		defaultAgoraSession = agoraSession;
		this.timeoutDelay = timeoutDelay;
		init();
	}

	/** 
	 * Initialize the SMTP handler fields.
	 */
	private void init() {
		socket = null;
		timer = new SMTPTimer(this, timeoutDelay);
		timerThread = new Thread(timer, "SMTP Handler Timer");
		defaultMimeMessageParser = new MimeMessageParser(defaultAgoraSession);
		shouldRun = true;
		dialogueActive = false;
		lock = new Object();
		ownThread = new Thread(this, "SMTP Handler");
		parser = new SMTPCommandParser();
		timedOut = false;
	}

	 
	/** 
	 * Start the thread for this handler.
	 */
	void start() {
		ownThread.start();
	}

	/**
	 * Attach the specified socket to this handler.
	 * 
	 * @param socket the socket to be attached to this handler.
	 * @param generator the response generator which should be used.
	 */
	synchronized void setSocket(Socket socket, SMTPResponseGenerator generator) throws Exception {
		// Only release() or a failed attach clears the socket, so a handler still holding a
		// dialogue rejects a second one.
		if (this.socket != null) {
			throw new Exception("Attempted to call setSocket() while SMTP dialogue already in progress");
		}
		this.socket = socket;
		this.generator = generator;
		// Every dialogue starts on the default session and parser, whatever a previous AUTH set
		// up.
		agoraSession = defaultAgoraSession;
		mimeMessageParser = defaultMimeMessageParser;
		timedOut = false;
		try {
			// A short read timeout makes blocked reads wake every 5 seconds, so readLine() can
			// check shouldRun and timedOut between attempts.
			socket.setSoTimeout(SOCKET_TIMEOUT * 1000);
			InputStream istream = socket.getInputStream();
			BufferedInputStream bstream = new BufferedInputStream(istream);
			// The socket read gives up every SOCKET_TIMEOUT seconds, so the stream gets a count of
			// such read timeouts that together cover at least timeoutDelay. Integer division
			// rounds down and the extra 1 covers the remainder: 60 s gives 1 + 12 = 13 reads (65
			// s), and 7 s gives 1 + 1 = 2 reads (10 s).
			int nTimeouts = 1 + (timeoutDelay / SOCKET_TIMEOUT);
			smtpStream = new SMTPInputStream(bstream, nTimeouts);
			reader = new BufferedReader(new InputStreamReader(smtpStream));
			// dialogueActive must be set before the notify, or run() would see it still false and
			// go back to waiting.
			dialogueActive = true;
			synchronized (lock) {
				lock.notify();
			}
		} catch (IOException e) {
			this.socket = null;
			throw new Exception("I/O error during SMTP dialogue initialization: " + e);
		}
	}

	/**
	 * Stop this thread.
	 */
	public void stop() {
		// Both flags are cleared before the notify so the waiting loop in run() exits instead of
		// starting a dialogue.
		shouldRun = false;
		dialogueActive = false;
		synchronized(lock) {
			lock.notify();
		}

		// Wait for thread to die
		while(true) {
			// Interrupts are ignored until the handler thread has finished. The default session is
			// closed only afterwards, so no dialogue can still be using it.
			try {
				ownThread.join();
				break;
			} catch (InterruptedException ex) {
			}
		}

		if (defaultAgoraSession != null) {
			defaultAgoraSession.close();
			defaultAgoraSession = null;
		}
		
	}

	/**
	 * Open an agora session using the specified user name and password.
	 * 
	 * @param userName the user name to use when creating the agora session.
	 * @param password the password to use when creating the agora session.
	 * @return true if the agora sessions was opened successfully, or false if not.
	 */
	boolean openConnection(String userName, String password) {
		boolean result = false;
		Connection newConnection = null;
		
		// Connect and create a fresh session for the given credentials
		try {
			// With a null user name or password this returns before connecting and leaves the
			// stored credentials as they were.
			connectionFactory = ConnectionFactory.getConnectionFactory(null, null);
			if (userName == null || password == null) {
				return false;
			}
			newConnection = connectionFactory.openConnection(userName, password);
			if (newConnection != null) {
				// Create our session
				Session tempSession = newConnection.openSession(1, null);
				if (tempSession != null) {
					Connection previous = (agoraSession != defaultAgoraSession) ? connection : null;
					connection = newConnection;
					agoraSession = tempSession;
					// Create MIME parser which works with this session
					mimeMessageParser = new MimeMessageParser(agoraSession);
					result = true;
					if (previous != null) {
						previous.close();
					}
				}
			}
		} catch (ConnectionException e) {
		}
		
		// Close connection if necessary
		try {
			// A connection is kept only when a session was opened on it; on success it stays open
			// until release() closes it.
			if (!result && newConnection != null) {
				newConnection.close();
			}
		} catch (Exception e) {
		}
		
		// Credentials are kept only after a successful open, so reOpenConnection() can repeat that
		// login.
		if (result) {
			credentialsUserName = userName;
			credentialsPassword = password;
		} else {
			credentialsUserName = null;
			credentialsPassword = null;
		}
		
		return result;
	}

	/**
	 * Re-open a connection using the previously specified credentials.
	 */
	boolean reOpenConnection() {
		if (credentialsUserName != null && credentialsPassword != null) {
			return openConnection(credentialsUserName,credentialsPassword);
		} else {
			return false;
		}
	}
		
	/**
	 * Implementation of java.lang.Runnable - method called when thread is started.
	 */
	
	public void run() {
		// Start the timer
		timerThread.start();
		// Loop forever until our 'stop' method is called
		while (shouldRun) {
			try {
				// 'shouldRun' might be false but we need to check this before continuing
				synchronized (lock) {
					// Waiting in a loop covers spurious wakeups and a notify sent by stop() rather
					// than by setSocket().
					while (shouldRun && !dialogueActive) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				if (shouldRun) {
					try {
						// Process the SMTP dialogue
						handleDialogue();
						// Close the various streams
						closeStreams();
					} catch (Exception e) {
						log.warn("Exception in handleDialogue(): " + e);
						closeStreams();
					} finally {
						// release() runs even when the dialogue throws, so the handler always
						// returns to the pool.
						release();
					}
				}
			} catch (Exception e) {
				log.warn("Exception caught in run() method: " + e);
			}
		}		
		// Stop the timer
		timer.stop();
	}

	/**
	 * Handle a timeout event from the SMTP timer.
	 */
	
	public void timeout() {
		// This only sets a flag; the dialogue sees it once the current read returns, within one
		// socket timeout.
		timedOut = true;
	}

	/**
	 * Close all associated streams and the socket.
	 */
	
	private void closeStreams() {
		try {
			if (timedOut) {
				generator.respond(0,SMTPResource.translate("timeoutclosing"));
			}
			if (smtpStream != null) {
				// Just in case we die while still in data mode
				smtpStream.setNormalMode();
				smtpStream.close();
				smtpStream = null;
			}
			if (reader != null) {
				reader.close();
				reader = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			log.debug("Error closing streams: " + e);
		}
	}

	/**
	 * This method does all the SMTP processing for a given dialogue.
	 */
	
	private void handleDialogue() throws IOException {
		state = STATE_INIT;
		AuthContext authContext = new AuthContext(this, generator);
		// var to store the return code from authenticating the user via AUTH command
		int result;

		SMTPInfo smtpInfo = new SMTPInfo();
		generator.connectionMessage();
		
		String line = null;

		// Start the timer
		timer.startTimer();
		
		// Main processing loop
		while (state != STATE_QUIT) {

			// Get a line from the client
			line = readLine(reader);

			// Check if we have been shutdown
			if (!shouldRun) {
				generator.respond(510,SMTPResource.translate("shutdown"));
				state = STATE_QUIT;
				break;
			}

			// Check if the network connection timed out
			if (timedOut) {
				generator.respond(510,SMTPResource.translate("timeoutclosing"));
				state = STATE_QUIT;
				timedOut = false;
				break;
			}

			// If line is null, then we have timed-out or the client has closed its socket
			if (line == null) {
				if (state == STATE_HELO) {
					generator.respond(221,SMTPResource.translate("closingchannel"));
				} else {
					generator.respond(510,SMTPResource.translate("sessionaborted"));
				}
				state = STATE_QUIT;
				timer.stopTimer();
				break;
			}
			
			// AUTH arguments may carry credentials, so they are not logged
			String logLine = line.regionMatches(true, 0, "AUTH", 0, 4) ? "AUTH ..." : line;
			log.debug("From SMTP client: " + logLine);

			// Parse the command
			parser.parse(line);
			int resultCode = parser.getResultCode();

			// Handle unsupported commands
			if (resultCode == 2) {
				String general = SMTPResource.translate("help.general");
				String unsupportedCommand = SMTPResource.translate("unsupportedcommand");
				// An empty command string gets the general help text instead of an
				// unsupported-command message.
				if (parser.getCommandString().length() == 0) {
					generator.respond(500,general);
					continue;
				}
				generator.respond(500,unsupportedCommand + ": " + parser.getCommandString());
				continue;
			}

			// Handle command parsing errors
			if (resultCode == 1) {
				String helpMessage = SMTPResource.translate(parser.getHelp());
				String syntaxError = SMTPResource.translate("syntaxerror");
				generator.respond(501,syntaxError + ": " + helpMessage);
				continue;
			}

			// Process the command
			int command = parser.getCommand();
			if (command == 0) {
				String notImplementedCommand = SMTPResource.translate("notimplementedcommand");
				generator.respond(502,notImplementedCommand);
				continue;
			}
			switch (command) {

				case 1: // DATA
					// This relies on STATE_INIT to STATE_RCPT being numbered 0 to 3 in dialogue
					// order, so "< STATE_RCPT" means no recipient has been accepted yet.
					if (state < STATE_RCPT) {
						generator.respond(503,SMTPResource.translate("needrcptfirst"));
						continue;
					}
					// Go into data mode
					smtpStream.setDataMode();
					generator.respond(354,SMTPResource.translate("startmailinput"));
					// Use JavaMail to parse the incoming message
					Properties mimeSessionProperties = new Properties();
					JavaMailConfig.setConfigPropertiesFromSystem(mimeSessionProperties);
					// A new JavaMail session is built for each message from the current system
					// settings.
					javax.mail.Session mimeSession = javax.mail.Session.getInstance(mimeSessionProperties);
					try {
						MimeMessage msg = new MimeMessage(mimeSession, smtpStream);
						mimeMessageParser.processMessage(msg, smtpInfo);
						generator.okMessage();

					} catch (MessagingException e) {
						log.debug("Error creating MIME message: " + e);
						generator.respond(451, SMTPResource.translate("errorprocessingmessage"));
					} catch (Exception e) {
						// If the read timed out then inform the client
						if (timedOut) {
							log.debug("Timeout waiting for input: " + e);
							generator.respond(451, SMTPResource.translate("timeout"));
						} else {
							log.debug("Error creating MIME message: " + e);
							generator.respond(451, SMTPResource.translate("errorprocessingmessage"));
						}
					} finally {
						// Whether the message succeeded, failed or timed out, the dialogue goes
						// back to the post-HELO state. timedOut is cleared here so the main loop
						// does not end the session for a timeout already reported with a 451.
						state = STATE_HELO;
						smtpStream.setNormalMode();
						timedOut = false;
						timer.startTimer();
					}
					break;

				case 15: // EHLO
				case 2: // HELO
					// A repeated HELO/EHLO is answered with 250 but leaves the state unchanged.
					if (state != STATE_INIT) {
						generator.respond(250,SMTPResource.translate("duplicatehelo"));
						break;
					}
					if (command == 15) {
						generator.ehloMessage();
					} else {
						generator.heloMessage();
					}
					state = STATE_HELO;
					break;

				case 3: // HELP
					String general = SMTPResource.translate("help.general");
					String arg = parser.getArgument();
					if (arg == null || arg.length() == 0) {
						generator.respond(250,general);
						break;
					}
					String msg1 = "help." + arg.toLowerCase();
					String msg2 = SMTPResource.translate(msg1);
					// A translation that comes back equal to its own key is treated as having no
					// help entry.
					if (msg1.equals(msg2)) {
						msg2 = SMTPResource.translate("help.unsupported");
					}
					generator.respond(250,msg2);
					break;

				case 4: // MAIL
					
					// Check that we're authenticated
					if (agoraSession == null) {
						// Must do so before calling MAIL
						generator.respond(530,SMTPResource.translate("authrequired"));
						break;
					}
					timer.startTimer();
					
					// Check that we have the right state
					if (state != STATE_HELO && state != STATE_INIT) {
						generator.respond(503,SMTPResource.translate("alreadygotmail"));
						break;
					}
					// Delete any previously collected information
					smtpInfo = new SMTPInfo();
					try {
						parseEmailAddress(parser.getArguments(),MAIL_FROM,smtpInfo);
						generator.okMessage();
						state = STATE_MAIL;
					} catch (Exception e) {
						generator.respond(501,SMTPResource.translate("invalidemailsyntax"));
					}
					break;

				case 5: // NOOP
					generator.okMessage();
					break;

				case 6: // QUIT
					generator.respond(221,SMTPResource.translate("closingchannel"));
					state = STATE_QUIT;
					timer.stopTimer();
					break;
					
				case 7: // RCPT
					// Any state from MAIL onwards allows RCPT, so recipients build up across
					// several RCPT commands.
					if (state < STATE_MAIL) {
						generator.respond(503,SMTPResource.translate("needmailfirst"));
						break;
					}
					try {
						parseEmailAddress(parser.getArguments(),RCPT_TO,smtpInfo);
						generator.okMessage();
						state = STATE_RCPT;
					} catch (Exception e) {
						generator.respond(501,SMTPResource.translate("invalidemailsyntax"));
					}
					break;

				case 8: // RSET
					smtpInfo = new SMTPInfo();
					generator.okMessage();
					// RSET leaves STATE_INIT alone and only steps later states back to STATE_HELO.
					if (state > STATE_HELO) {
						state = STATE_HELO;
					}
					break;
			
				case 16: // AUTH
					if (state == STATE_INIT) {
						generator.respond(503,SMTPResource.translate("needhelofirst"));
						break;
					}
					if (state == STATE_MAIL || state == STATE_RCPT) {
						generator.respond(503, SMTPResource.translate("authduringmailtransaction"));
						break;
					}
					String[] args = parser.getArguments();
					// The user passed in no type of authentication mechanism
					// Return generic syntax error
					result = 0;
					// An exception here, including one from reading args, gives a 535 reply and
					// leaves the state as it was.
					try {
						if (args[0] == null) {
							String helpMessage = SMTPResource.translate(parser.getHelp());
							String syntaxError = SMTPResource.translate("syntaxerror");
							generator.respond(501,syntaxError + ": " + helpMessage);
							continue;
						}
						result = authContext.parse(args[0], args[1]);
					} catch (Exception e) {
						// A serious error occurred while attempting to authorise
						// Return generic message and don't try and authenticate
						generator.respond(535,SMTPResource.translate("authprocessingerror"));
						result = 7;
						continue;
					}

					// This state indicates that we're processing the authentication
					state = STATE_AUTH;
					// Parse the parameters passed in until we get a different result
					while (state == STATE_AUTH) {
						switch (result) {
							case 1:
								// Go to HELO state, we're authenticated
								state = STATE_HELO;
								break;
							case 5:
								// More authentication data is expected from the client
								line = readLine(reader);
								// Check if the network connection timed out
								if (timedOut) {
									generator.respond(510,SMTPResource.translate("timeoutclosing"));
									state = STATE_QUIT;
									// The flag is cleared so that closeStreams() does not send a
									// second timeout reply after this one.
									timedOut = false;
									break;
								}
								try {
									// Continuation lines are passed without a second argument.
									result = authContext.parse(line, null);
								} catch (Exception e) {
									// A serious error occurred while attempting to authenticate
									// Return generic message and don't try and authenticate
									generator.respond(535,SMTPResource.translate("authprocessingerror"));
									result = 7;
								}
								break;
							default:
								state = STATE_HELO;
								break;
						}
						
						
					}					
					break;
			}
			
		}

	}
	
	/**
	 * Read a line from the socket.
	 * 
	 * @param reader the reader to be used.
	 * @return the next line of data read from the reader.
	 */
	
	private String readLine(BufferedReader reader) {
		String line = null;
		// A read timeout only repeats the read. Any other I/O error, or a shutdown or timeout,
		// returns null, which the caller treats as the client having gone.
		while (shouldRun && !timedOut) {
			try {
				line = reader.readLine();
			} catch (InterruptedIOException e) {
				// This just means that the read timed out
				continue;
			} catch (IOException e) {
				// This means that the user either closed his socket or
				// a severe error occurred
			}
			break;
		}
		return line;
	}
	
	private void parseEmailAddress(String[] emailInfo, int type, SMTPInfo smtpInfo) throws Exception {
		
		// emailInfo[1] holds the address, and any entries from index 2 onwards are KEY=value
		// parameters.
		if (emailInfo == null || emailInfo.length < 2) {
			throw new Exception("Invalid e-mail address");
		}
		
		// Check that the mail address is encoded as <...>
		if (emailInfo[1] == null) {
			throw new Exception("Invalid e-mail address");
		}
		String fixedEmail = emailInfo[1];
		String rawEmail = getRawEmail(fixedEmail, type);

		// Process the verbs and values, e.g. RET=HDRS
		Hashtable verbTable = new Hashtable();
		StringTokenizer verbTok;

		for (int i=2; i<emailInfo.length; i++) {
			String verbStr = emailInfo[i].trim();
			// The keys are upper-cased and the values kept as given. A key without "=" maps to "",
			// and because the split happens at every "=", "X=a=b" gives the value "a". A later
			// duplicate key replaces an earlier one.
			verbTok = new StringTokenizer(verbStr,"=");
			String verb = null;
			String verbValue = "";
			if (verbTok.hasMoreTokens()) {
				verb = verbTok.nextToken();
			}
			if (verbTok.hasMoreTokens()) {
				verbValue = verbTok.nextToken();
			}
			if (verb != null) {
				verbTable.put(verb.toUpperCase(),verbValue);
			}
		}
		

		if (type == MAIL_FROM) {
			smtpInfo.setMailFrom(rawEmail);
			String ret = (String)verbTable.get("RET");
			String envid = (String)verbTable.get("ENVID");
			if (ret != null) {
				smtpInfo.setRet(ret);
			}
			if (envid != null) {
				smtpInfo.setEnvid(envid);
			}
		} else {
			smtpInfo.addRcptTo(rawEmail);
			String notify = (String)verbTable.get("NOTIFY");
			String orcpt = (String)verbTable.get("ORCPT");
			// NOTIFY and ORCPT are stored under the resolved address, which is the same string
			// passed to addRcptTo().
			if (notify != null) smtpInfo.setNotify(rawEmail,notify);
			if (orcpt != null) smtpInfo.setOrcpt(rawEmail,orcpt);
		}
	}

	private String getRawEmail(String email, int type) throws Exception {
		String result = null;
		boolean success = false;

		String tempEmail = email.trim();
		int pLeft = tempEmail.indexOf('<');
		int pRight = tempEmail.indexOf('>');
		// The trimmed text must start with "<" and its first ">" must be the last character: "
		// <a@b> " gives "a@b", and "<>" gives the empty address, accepted only for a sender.
		if (pLeft == 0 && pRight == tempEmail.length() - 1) {
			result = tempEmail.substring(1,tempEmail.length() - 1);
			if (result.length() == 0) {
				success = (type == MAIL_FROM);
			} else {
				// "@" must have at least one character on each side, so "<@b>" and "<a@>" are
				// rejected.
				int posAt = result.indexOf('@');
				if (type == MAIL_FROM) {
					// Must have an "@"
					success = (posAt > 0 && posAt < result.length() - 1) ? true : false;
				} else {
					// Can also be just a "postmaster" designation
					if ((posAt > 0 && posAt < result.length() - 1) || result.equalsIgnoreCase("postmaster")) {
						result = resolvePostmasterEmail(result);
						success = true;
					}
				}
			}
		}

		if (!success) {
			throw new Exception("Invalid e-mail address");
		}		
		return result;
	}

	private String resolvePostmasterEmail(String email) throws Exception {
		String domain = null;
		String result = email;
		String localDomain = smtpResponder.getLocalHostName();                                                                                              
		// Bare "postmaster", or an address with local part "postmaster" whose domain equals the
		// local host name, is replaced by the responder's postmaster address. Any other address is
		// returned unchanged.
		if (email.toLowerCase().startsWith("postmaster")) {
			int posAt = email.indexOf('@');
			if (posAt == "postmaster".length() && posAt < email.length() - 1) {
				domain = email.substring(posAt + 1);
			}
			if (email.equalsIgnoreCase("postmaster") || (domain != null &&
										     domain.equalsIgnoreCase(localDomain))) {
				result = smtpResponder.getPostmasterEmail();
			}
		}
		return result;
	}

	private void release() {
		
		// setSocket() is synchronized on this handler, so clearing the socket under the same lock
		// lets a new attach see null only after this point.
		dialogueActive = false;
		synchronized(this) {
			socket = null;
		}

		// A session opened by AUTH is closed here, and the defaults and credentials are restored
		// before the handler goes back to the pool.
		if(agoraSession != defaultAgoraSession)
		{
			connection.close();
			agoraSession = defaultAgoraSession;
			mimeMessageParser = defaultMimeMessageParser;
			credentialsUserName = null;
			credentialsPassword = null;
		}		

		// The handler returns itself to the pool only as the last step, after it has been fully
		// reset.
		smtpResponder.addToPool(this);
	}

}
