package network365.agora.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.IllegalWriteException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/** 
 * Java mail sender implemented to support system stress testing. 
 * The application sends a number of MIME message files over SMTP to 
 * a specific host, using specific to, cc and bcc addresses, 
 * overriding whatever addresses are in the files.
 * <p>
 * The application has configuration parameters typically stored in the file
 * smtpsender.conf, some of which can also be overridden by command line parameters.
 * Specify -h or --help as first parameter (without configuration file name)
 * for allowed command line options.
 * <p>
 * The first argument should be the configuration file name. The application first reads
 * parameters from the configuration file, and then overrides them by any additional 
 * command line parameters. To see allowed command line parameters, run it 
 * with no parameters.
 * <p>There are two processes running: The main process reads the files to send into memory, 
 * starts sender threads and sends the files repeatedly to a message queue. The 
 * Sender threads dequeue files and send them to the configured SMTP server. 
 * <p>The queue size has a limit, which means that the Sender threads must dequeue
 * messages quickly enough, or the main processes blocks waiting for the queue to have
 * room for new files.
 * <p>The main process reads and sends exactly the files listed in this configuration items
 * (or in the files option in the command line. The configuration items for addresses are used
 * only for overriding those addresses in the files.
 */
public class SMTPSender {

	private static final String HOSTNAME = "smtpsender.hostname";
	private static final String PORT = "smtpsender.port";
	private static final String USERNAME = "smtpsender.username";
	private static final String PASSWORD = "smtpsender.password";
	private static final String SMTPFROM = "smtpsender.smtpfrom";

	private static final String FROM = "smtpsender.from";

	private static final String TO = "smtpsender.to";
	private static final String CC = "smtpsender.cc";
	private static final String BCC = "smtpsender.bcc";
	private static final String THREADS = "smtpsender.threads";
	private static final String REPETITIONS = "smtpsender.repetitions";
	private static final String FILES = "smtpsender.filesToSend";
	private static final String MAXQUEUESIZE = "smtpsender.maxqueuesize";
	private static final String LOG4J_CONFIG = "smtpsender.log4jconfig";

	private static final String DEFAULT_HOSTNAME = "localhost";
	private static final String DEFAULT_PORT = "25";
	private static final String DEFAULT_USERNAME = null;
	private static final String DEFAULT_PASSWORD = null;
	private static final String DEFAULT_SMTPFROM = "";
	private static final String DEFAULT_FROM = "";
	private static final String DEFAULT_TO = "";
	private static final String DEFAULT_CC = "";
	private static final String DEFAULT_BCC = "";
	private static final String DEFAULT_THREADS = "1";
	private static final String DEFAULT_REPETITIONS = "1";
	private static final String DEFAULT_FILES = "message1.mime";
	private static final String DEFAULT_MAXQUEUESIZE = "100";
	private static final String DEFAULT_LOG4J_CONFIG = "log4j.conf";
	
	private static final Category log = 
		Category.getInstance("network365.agora.tools.SMTPSender");

	private String cfgHostName = null;
	private String cfgPort = null;
	private String cfgUserName = null;
	private String cfgPassword = null;
	private String cfgSmtpFrom = null;

	private String cfgFrom = null;

	private String cfgTo = null;
	private String cfgCc = null;
	private String cfgBcc = null;
	private String cfgThreads = null;
	private String cfgRepetitions = null;
	private String cfgFiles = null;
	private String cfgMaxQueueSize = null;
	private String cfgLog4jConfigFile = null;

	private String[] toAddresses;
	private String[] ccAddresses;
	private String[] bccAddresses;
	private String[] files;
	private byte[][] fileContent;	// contents of the files to send, held in memory
	
	private int port;
	private int nThreads;
	private int nRepetitions;
	private int maxQueueSize;

	private Session mailSession;
	/**
	 * Guarded by the SMTPSender monitor. It holds references into fileContent, so the same byte
	 * array is queued once per repetition and must not be modified.
	 */
	private LinkedList queue = new LinkedList();
	private Vector senderList = new Vector();
	/**
	 * Stays -1 until checkConfig sets it to repetitions times file count, e.g. 3 repetitions of 4
	 * files gives 12. Each sender lowers it once per dequeued message, and reaching 0 stops every
	 * sender.
	 */
	private volatile int messageCount = -1;

	/**
	 * Reads configuration data.
	 * @param configFile name of the configuration file
	 * @throws SMTPException if the configuration file cannot be read
	 */
	public SMTPSender(String configFile) throws SMTPException {
		readConfiguration(configFile);
	}

	/** 
	 * Displays configuration parameters.
	 */
	private void displayConfig() {
		System.out.println("----------------------------------------------");
		System.out.println("Host name: " + cfgHostName);
		System.out.println("Port: " + cfgPort);
		System.out.println("User name: " + cfgUserName);
		// Masks the password; only null is shown as is.
		System.out.println("Password: " + (cfgPassword == null ? null : "********"));
		System.out.println("SMTP From: " + cfgSmtpFrom);
		System.out.println("From: " + cfgFrom);
		System.out.println("To: " + cfgTo);
		System.out.println("Cc: " + cfgCc);
		System.out.println("Bcc: " + cfgBcc);
		System.out.println("Threads: " + cfgThreads);
		System.out.println("Repetitions: " + cfgRepetitions);
		System.out.println("Files: " + cfgFiles);
		System.out.println("Maximum queue size: " + cfgMaxQueueSize);
		System.out.println("Log4j configuration file: " + cfgLog4jConfigFile);
		System.out.println("----------------------------------------------");
	}

	/** 
	 * Reads configuration parameters.
	 */
	private void readConfiguration(String configFile) throws SMTPException {
		Properties config = new Properties();
		FileInputStream configStream = null;
		try {
			configStream = new FileInputStream(configFile);
			config.load(configStream);
		} catch (IOException ioe) {
			// The IOException detail is not carried into the message.
			throw new SMTPException("Error reading configuration from: " + configFile);
		} finally {
			if (configStream != null) {
				try {
					configStream.close();
				} catch (IOException ignored) {
				}
			}
		}
		cfgHostName = config.getProperty(HOSTNAME, DEFAULT_HOSTNAME);
		cfgPort = config.getProperty(PORT, DEFAULT_PORT);
		cfgUserName = config.getProperty(USERNAME, DEFAULT_USERNAME);
		cfgPassword = config.getProperty(PASSWORD, DEFAULT_PASSWORD);
		cfgSmtpFrom = config.getProperty(SMTPFROM, DEFAULT_SMTPFROM);
		cfgFrom = config.getProperty(FROM, DEFAULT_FROM);
		cfgTo = config.getProperty(TO, DEFAULT_TO);
		cfgCc = config.getProperty(CC, DEFAULT_CC);
		cfgBcc = config.getProperty(BCC, DEFAULT_BCC);
		cfgThreads = config.getProperty(THREADS, DEFAULT_THREADS);
		cfgRepetitions = config.getProperty(REPETITIONS, DEFAULT_REPETITIONS);
		cfgFiles = config.getProperty(FILES, DEFAULT_FILES);
		cfgMaxQueueSize = config.getProperty(MAXQUEUESIZE, DEFAULT_MAXQUEUESIZE);
		cfgLog4jConfigFile = config.getProperty(LOG4J_CONFIG, DEFAULT_LOG4J_CONFIG);
	}
	
	/**
	 * Creates mail session.
	 */
	private void setSession() {
		// getDefaultInstance returns one session per JVM, and all senders share it.
		mailSession = Session.getDefaultInstance(getMailProperties(), null);
	}
	
	/**
	 * Opens connection to the mail server.
	 * @throws SMTPException if Transport connection cannot be established.
	 */
	private Transport getTransport() throws SMTPException {
		Transport mailTransport = null;
		try {
			System.out.println("Connecting to SMTP mail server...");
			mailTransport = mailSession.getTransport("smtp");
			// Host and port are passed explicitly; a null user name and password come from the
			// defaults when none are configured.
			mailTransport.connect(cfgHostName, port, cfgUserName, cfgPassword);
			log.debug("Connected to SMTP mail server " + cfgHostName);
		} catch (MessagingException me) {
			log.warn("Error connecting to SMTP mail server");
			throw new SMTPException("Error connecting to SMTP mail server: " + me);
		}
		return mailTransport;
	}

	/**
	 * Sets properties for SMTP mail server. This method is called only when configuration is valid.
	 */
	private Properties getMailProperties() {
		Properties mailProperties = new Properties();

		mailProperties = new Properties();
		mailProperties.put("mail.transport.protocol", "smtp");
		mailProperties.put("mail.host", cfgHostName + ":" + port);
		mailProperties.put("mail.from", cfgSmtpFrom);
		return mailProperties;
	}

	/** 
	 * Parses command line parameters.
	 */
	private void parseArguments(String[] args) throws SMTPException {
		int count = 0;
		int nArgs = args.length;
		// args[0] is the configuration file, read by the constructor.
		count = 1;	// first argument was handled before
		while (count < nArgs) {
			// Lower-cased so option names match in any case.
			String cmd = args[count].toLowerCase();
			if (cmd.indexOf('-') !=0) throw new SMTPException("Error parsing arguments - invalid command: " + cmd);
			StringBuffer buffer = new StringBuffer();
			
			// read argument(s) until next command or end of parameter list
			while (true) {
				count++;
				if (count >= nArgs) break;
				if (args[count].indexOf('-') == 0) break;
				buffer.append(args[count]);
				buffer.append(" ");
			}
			String argument = buffer.toString().trim();
			if (argument.length() == 0) throw new SMTPException("Error parsing arguments - empty argument for command " + cmd);
			if (cmd.equals("-from")) {
				cfgFrom = argument;
			} else if (cmd.equals("-to")) {
				cfgTo = argument;
			} else if (cmd.equals("-cc")) {
				cfgCc = argument;
			} else if (cmd.equals("-bcc")) {
				cfgBcc = argument;
			} else if (cmd.equals("-threads")) {
				cfgThreads = argument;
			} else if (cmd.equals("-repetitions")) {
				cfgRepetitions = argument;
			} else if (cmd.equals("-files")) {
				cfgFiles = argument;
			} else {
				throw new SMTPException("Error parsing arguments - invalid command: " + cmd);
			}
		}
		// Shown before checkConfig, so values appear untrimmed.
		displayConfig();
	}

	/** 
	 * Checks that the configuration is valid.
	 * @throws SMTPException if configuration data is invalid.
	 */
	private void checkConfig() throws SMTPException {
	
		if (cfgHostName != null)  cfgHostName = cfgHostName.trim();
		if (cfgUserName != null) cfgUserName = cfgUserName.trim();
		if (cfgPassword != null) cfgPassword = cfgPassword.trim();
		// Properties is a Hashtable and refuses null values, so a null here would break
		// getMailProperties when it puts mail.from.
		if (cfgSmtpFrom != null) {
			cfgSmtpFrom = cfgSmtpFrom.trim();
		} else {
			cfgSmtpFrom = "";
		}
		if (cfgFrom != null) cfgFrom = cfgFrom.trim();

		if (cfgTo != null) cfgTo = cfgTo.trim();
		if (cfgFiles != null) cfgFiles = cfgFiles.trim();
		// Only host and files must be non-empty; empty to, cc or bcc leave the file's addresses in
		// place.
		assertNonEmpty(cfgHostName, "Host name");
		assertNonEmpty(cfgFiles, "Files");

		toAddresses = getStringArray(cfgTo);
		ccAddresses = getStringArray(cfgCc);
		bccAddresses = getStringArray(cfgBcc);
		files = getStringArray(cfgFiles);
		// Numeric values are not trimmed, and parseInt rejects surrounding spaces.
		port = getNumber(cfgPort, "Port");
		nThreads = getNumber(cfgThreads, "Number of threads");
		nRepetitions = getNumber(cfgRepetitions, "Number of repetitions");
		maxQueueSize = getNumber(cfgMaxQueueSize, "Maximum queue size");
		// log4j is configured only here, after the numbers parse, so debug output from this class
		// starts at this point.
		PropertyConfigurator.configure(cfgLog4jConfigFile);
		log.debug("SMTPSender starting");
		if (nThreads < 1) throw new SMTPException("Number of threads must be at least 1");
		if (nRepetitions < 1) throw new SMTPException("Number of repetitions must be at least 1");
		if (maxQueueSize < 1) throw new SMTPException("Maximum queue size must be at least 1");
		messageCount = nRepetitions * files.length;
		}

	/**
	 * Each file is read fully into memory once and its bytes are reused for every repetition. An
	 * error names the file being read.
	 */
	private void readFiles() throws SMTPException {
		System.out.println("Reading files...");
		String currentFile = "";
		try {
							
			byte[] buffer = new byte[1024];
			fileContent = new byte[files.length][];
			for (int i = 0; i < files.length; i++) {
				currentFile = files[i];
				FileInputStream istream = new FileInputStream(currentFile);
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				int nBytes;
				while ((nBytes = istream.read(buffer)) != -1) {
					ostream.write(buffer, 0, nBytes);
				}
				istream.close();
				ostream.close();
				fileContent[i] = ostream.toByteArray();
			}
		} catch (IOException ioe) {
			throw new SMTPException("Error reading file " + currentFile);
		}
	}
	
	/** 
	 * Asserts that a string is not null or empty.
	 */
	private void assertNonEmpty(String s, String description) throws SMTPException {
		if (s == null || s.length() == 0) throw new SMTPException(description + " is a null string");
	}
	
	/** 
	 * Converts a string into an array, using default delimiters.
	 */
	private String[] getStringArray(String s) {
		// Null or blank input yields an empty array, which fixAddresses treats as leaving the
		// message unchanged. Tokens split on spaces, tabs and line breaks.
		if (s == null) return new String[0];
		StringTokenizer tokenizer = new StringTokenizer(s);
		int nTokens = tokenizer.countTokens();
		String[] result = new String[nTokens];
		for (int i = 0; i < nTokens; i++) {
			result[i] = tokenizer.nextToken();
		}
		return result;
	}
	
	
	/** 
	 * Converts a string into an integer.
	 * If unexpectedly it throws a NumberFormatException, converts this to an SMTPException.
	 */
	private int getNumber(String s, String description) throws SMTPException {
		int result = 0;
		String errorMsg = description + " must be an integer";
		if (s == null) throw new SMTPException(errorMsg);
		try {
			result = Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			throw new SMTPException(errorMsg);
		}
		return result;
	}
	
	
	/**
	 * Replaces addresses in a message with addresses in configuration.
	 * Called before the message is sent. 
	 * If one of the specific list of addresses is empty, the address list is left unchanged.
	 * As a security check, this method parses any address that is not null, which means
	 * that an invalid Internet address fails here, not in send().
	 * @param msg	The message thats addresses will be replaced.
	 */
	private void fixMessage(MimeMessage msg) throws SMTPException {
		try {
			if (cfgFrom != null && cfgFrom.length() > 0) msg.setFrom(new InternetAddress(cfgFrom));
		} catch (MessagingException e) {
			throw new SMTPException("Error fixing addresses of MIME message: " + e);
		}
		fixAddresses(msg, Message.RecipientType.TO, toAddresses);
		fixAddresses(msg, Message.RecipientType.CC, ccAddresses);
		fixAddresses(msg, Message.RecipientType.BCC, bccAddresses);
	}
	
	/** 
	 * Replaces addresses of a specific type of addresses in a message.
	 */
	private void fixAddresses(MimeMessage msg, Message.RecipientType addrType, String[] newAddresses) throws SMTPException {
		try {
			int len = newAddresses.length;
			// An empty list leaves that header as it was in the file.
			if (len > 0) {
				InternetAddress[] iAddresses = new InternetAddress[len];
				for (int i = 0; i < len; i++) {
					// Parses each address here, so a malformed configured address fails before any
					// send.
					iAddresses[i] = new InternetAddress(newAddresses[i]);
				}
				
				msg.setRecipients(addrType, (Address[]) iAddresses);
			}
		} catch (AddressException e) {
			throw new SMTPException("Error fixing addresses of MIME message: " + e);
		} catch (IllegalWriteException iwe) {
			throw new SMTPException("Error fixing addresses of MIME message: " + iwe);
		} catch (MessagingException e) { 
			throw new SMTPException("Error fixing addresses of MIME message: " + e);
		}
	}

	/**
	 * Exits with status 0, so the caller never continues after help.
	 */
	private static void usage() {
			System.out.println(
				"Usage: java network365.agora.tools.SMTPSender <configFile> [Options]");
			System.out.println("Options:");
			System.out.println("\t-from <FROM-address>");
			System.out.println("\t-to <TO-addresses>");
			System.out.println("\t-cc <CC-addresses>");
			System.out.println("\t-bcc <BCC-addresses>");
			System.out.println("\t-threads <number-of-threads>");
			System.out.println("\t-repetitions <number-of-repetitions>");
			System.out.println("\t-files <e-mail files>");
			System.out.println("\nMultiple arguments should be delimited by spaces.");
			System.exit(0);
		}

	
	/**
	 * The sender thread.
	 */
	private class Sender implements Runnable {
		private volatile boolean shouldRun = true;
		private javax.mail.Transport senderTransport;

		/**
		 * Initializes a sender with a Transport.
		 * @throws SMTPException if transport can not be connected.
		 */
		Sender() throws SMTPException {
			// Transports are connected one at a time under the shared monitor. A failed connect
			// throws out of startSenderThreads.
			synchronized(SMTPSender.this) {
				senderTransport = getTransport();
			}
		}
	
		public void run() {
			byte[] msgBytes = null;
			while (shouldRun) {
				msgBytes = null;
				synchronized(SMTPSender.this) {
					try {
						// Re-checks both conditions after every wakeup. stop() clears shouldRun
						// and notifies so a waiting sender can leave.
						while (shouldRun && queue.size() == 0) {
							SMTPSender.this.wait(); // wait until message has been queued or thread stopped
						}
					} catch (InterruptedException ie) {
					}
					// A message still queued after stop is taken and sent once more before the
					// loop ends.
					if (queue.size() > 0) {
						msgBytes = (byte[]) queue.remove(0);
						if (queue.size() == maxQueueSize - 1) { // queue was full when I removed a message
							SMTPSender.this.notifyAll(); // notify main process that there is room in the queue
						}
					}
				}
				if (msgBytes != null) {
					try {
						ByteArrayInputStream istream = new ByteArrayInputStream(msgBytes);
						MimeMessage msg = new MimeMessage(mailSession, istream);
						fixMessage(msg);
						senderTransport.sendMessage(msg, msg.getAllRecipients());
						istream.close();
						log.debug("Message sent: size=" + msgBytes.length + " bytes");
					} catch (IOException ioe) {
						log.warn("I/O exception sending message: " + ioe);
					} catch (MessagingException me) {
						log.warn("Messaging exception sending message: " + me);
					} catch (Exception e) {
						log.warn("Exception sending message: " + e);
					} finally {
						// Runs whether the send succeeded or failed, so the count still reaches
						// zero when messages fail. With 12 messages, the sender that handles the
						// twelfth stops all senders.
						boolean last;
						synchronized (SMTPSender.this) {
							last = (--messageCount == 0);
						}
						if (last) {
							// last message sent: stop all senders
							SMTPSender.this.stop();
						}
					}
				}
			}
			try {
				senderTransport.close();
			} catch (MessagingException me) {
				log.warn("Error closing SMTP transport: " + me);
			}
		}
	
		/**
		 * Stops the sender.
		 */
		public void stop() {
			synchronized(SMTPSender.this) {
				shouldRun = false;
				SMTPSender.this.notify();
			}
		}
	}
	

	/** 
	 * Enqueues one message.
	 */
	private synchronized void enqueue(byte[] msgBytes) {
		// Also called with the monitor already held by sendMessages; Java monitors are reentrant.
		log.debug("Adding message to queue: size = " + msgBytes.length + " bytes");
		queue.add(msgBytes);
		// notify wakes a single thread waiting on this monitor.
		this.notify();	// notify a waiting thread that a message has been queued
	}
	
	/**
	 * Starts sender threads and open transports.
	 * @throws SMTPException if a sender cannot be created by opening a transport.
	 */
	private void startSenderThreads() throws SMTPException {
		System.out.println("Starting sender threads...");
		for (int i = 0; i < nThreads; i++) { 
			Sender sender;
			try {
				sender = new Sender();
			} catch (SMTPException e) {
				stop();
				throw e;
			}
			senderList.add(sender);
			Thread t = new Thread(sender, "Sender_" + (i + 1));
			t.start();
		}
	}
    
	/**
	 * Sends all messages.
	 */
    private void sendMessages() {
		System.out.println("Sending messages...");
		log.debug("Sending Messages");
		// Each repetition queues every file in the order listed.
		for (int i = 0; i < nRepetitions; i++) {
			int j = 0;
			while (j < fileContent.length) {
				synchronized(this) {
					// Blocks while the queue is full, so it never holds more than maxQueueSize
					// entries; wait() releases the monitor so senders can dequeue.
					while (queue.size() >= maxQueueSize) {
						try {
							this.wait();
						} catch (InterruptedException ie) {}
					}
					enqueue(fileContent[j]);
					j++;
				}
			}
		}
	}
		
	/**
	 * Signals all members in the sender list to stop.
	 */
	private synchronized void stop() {
		// Called from a sender thread once the last message is counted.
		for (int i = 0; i < senderList.size(); i++) {
			Sender sender = (Sender) senderList.elementAt(i);
			sender.stop();
		}
	}
	
	public static void main(String[] args) {
		if (args.length == 0) {
			usage();
		}
		// usage() exits the JVM, so args[0] exists from here on.
		String configFile = args[0];
		if (configFile.equalsIgnoreCase("-h") || configFile.equalsIgnoreCase("--help")) {
			usage();
		}
		// Order matters: command-line overrides must be applied before checkConfig trims and
		// parses them, files must be in memory before the senders start, and the session must
		// exist before getTransport uses it.
		try {
			SMTPSender sender = new SMTPSender(configFile);

			sender.parseArguments(args);
			sender.checkConfig();
			sender.readFiles();
			sender.setSession();
			sender.startSenderThreads();
			// Returns once the last message is queued; the sender threads keep the JVM running
			// until the count reaches zero.
			sender.sendMessages();
		} catch (SMTPException me) {
			log.warn(me);
			System.out.println(me);
		}

	}
}
