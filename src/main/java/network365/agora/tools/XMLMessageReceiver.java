/*
 * Reads settings from a properties file, opens a receiving session on a queue and receives a
 * configured number of messages. Each message is encoded to XML by the transcoder and written to a
 * timestamp-named file, to standard output, both, or discarded. Commits happen after each message
 * or once after the whole batch. After a connection failure it sleeps for the retry interval and
 * then redoes either the failed message or the whole batch. A background StatisticsLogger thread
 * reads the two volatile counters that main updates and logs them as CSV debug lines until main
 * calls shutdown.
 */
package network365.agora.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import network365.agora.api.AgoraException;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/** 
 * Sample application that receives messages from the message server
 * and writes them as XML documents.
 */
public class XMLMessageReceiver
{
	/** 
	 * A message XML tag
	 */
    private static final String MESSAGE_TAG = "message";
    
	/** 
	 * Root XML tag
	 */
    private static final String ROOT_MESSAGE_TAG = "messages";

    /**
     * Default username.
     */
    private static final String DEFAULT_USERNAME = "user";
    
    /**
     * Default password.
     */
    private static final String DEFAULT_PASSWORD = "password";
    
    
    
    /**
     * Default queue name.
     */
    private static final String DEFAULT_QUEUE = null;
    
    /**
     * Default repetitions.
     */
    private static final String DEFAULT_REPETITIONS = "1";
    
    /**
     * Default commit single message.
     */
    private static final String DEFAULT_COMMIT_SINGLE_MSG = "true";
    
    /**
     * Default value for saving to file.
     */
    private static final String DEFAULT_SAVE_MSG = "true";
    
    /**
     * Default value for dumping to stdout.
     */
    private static final String DEFAULT_STDOUT_MSG = "false";
    
    /**
     * Default value for discarding.
     */
    private static final String DEFAULT_DISCARD_MSG = "false";
    
    /**
     * Default value for log4j config file.
     */
    private static final String DEFAULT_LOG4J_CONFIGFILE = "log4j.conf";
    
    /**
     * Default value for logging interval.
     */
    private static final String DEFAULT_LOGGING_INTERVAL = "10000";
    
    /**
     * Default wait time before retrying after a connection failure.
     */
    private static final String DEFAULT_RETRY_INTERVAL = "30000";
    
    /**
     * log4j logger object for this class.
     */
    private static Category log = Category.getInstance("network365.agora.tools.XMLMessageReceiver");
    
    /**
     * Number of messages received so far. Used for statistics logging thread.
     */
    private static volatile int messagesReceived;
    
    /**
     * Number of messages commited so far. Used for statistics logging thread.
     */
    private static volatile int messagesCommited;

    /**
     * Inner class for log message usage.
     */
	private static class StatisticsLogger extends Thread {
		/**
		 * Running mode.
		 */
		private boolean keepRunning = true;
		/**
		 * Sleep time in milliseconds.
		 */
		private int timer;

		/**
		 * Class constructor.
		 * @param sleepTime logging interval in milliseconds.
		 */
		public StatisticsLogger(int sleepTime) {
			// Logs the CSV header and a first sample as soon as the logger is built, before the
			// thread starts.
			timer = sleepTime;
			log.debug("timestamp,sentCount,commitCount");
			log.debug(
					new StringBuffer().append(System.currentTimeMillis()).append(",")
							.append(messagesReceived).append(",")
							.append(messagesCommited).toString());
		}

		/**
		 * Start log message thread.
		 */
		public void run() {
			// Each pass logs one sample and then sleeps. When shutdown interrupts the sleep, the
			// loop checks the flag again and ends without logging another sample.
			while (keepRunning) {
				log.debug(
						new StringBuffer().append(System.currentTimeMillis()).append(",")
								.append(messagesReceived).append(",")
								.append(messagesCommited).toString());
				try {
					sleep(timer);
				} catch (InterruptedException ie) {
					// sleep is interrupted - time to shutdown
				}
			}
		}

		/**
		 * Stop message logging thread.
		 */
		void shutdown() {
			// The flag is cleared before the interrupt so the woken thread sees it and stops. The
			// sample logged here records the closing totals.
			keepRunning = false;
			log.debug(
					new StringBuffer().append(System.currentTimeMillis()).append(",")
							.append(messagesReceived).append(",")
							.append(messagesCommited).toString());
			interrupt();
		}
	}

	/**
	 * Core method for message receiver.
	 * @param args String[].
	 */
    public static void main(String[] args) {
    	StatisticsLogger statsLog = null;
        // With no config file name, prints usage and exits with status -1 before anything is
        // opened.
        if (args.length < 1) {
            System.out.println("Copyright (C) 2001 Example Systems Inc. All Rights Reserved.");
            System.out.println("Usage: java -cp tools.jar:lib/log4j.jar:lib/agora-connector-sdk.jar:lib/jdom.jar:lib/xerces.jar network365.agora.tools.XMLMessageReceiver <config file name>");
            System.out.println("Usage example: java -cp tools.jar:lib/log4j.jar:lib/agora-connector-sdk.jar:lib/jdom.jar:lib/xerces.jar network365.agora.tools.XMLMessageReceiver receiver.conf");
            System.exit(-1);
        }
        try {
            String configFilename = args[0];
            Properties config = new Properties();
            // A missing file throws FileNotFoundException, which is caught as an IOException at
            // the bottom; statsLog is still null at that point, so no shutdown is attempted.
            FileInputStream in = new FileInputStream(configFilename);
            config.load(in);
            in.close();
            String username = config.getProperty("xmlmr.username", DEFAULT_USERNAME);
            String password = config.getProperty("xmlmr.password", DEFAULT_PASSWORD);
            // If the property is absent the queue name stays null and is passed to openSession as
            // null.
            String queue = config.getProperty("xmlmr.queue", DEFAULT_QUEUE);
            // A non-numeric value throws NumberFormatException, which none of the catch clauses
            // handles. For the booleans below, any text other than "true" in any case gives false.
            int repetitions = new Integer(config.getProperty("xmlmr.repetitions", DEFAULT_REPETITIONS)).intValue();
            boolean commitSingleMsg = new Boolean(config.getProperty("xmlmr.commitsinglemsg", DEFAULT_COMMIT_SINGLE_MSG)).booleanValue();
            boolean saveMsg = new Boolean(config.getProperty("xmlmr.save", DEFAULT_SAVE_MSG)).booleanValue();
            boolean stdoutMsg = new Boolean(config.getProperty("xmlmr.stdout", DEFAULT_STDOUT_MSG)).booleanValue();
            boolean discardMsg = new Boolean(config.getProperty("xmlmr.discard", DEFAULT_DISCARD_MSG)).booleanValue();
            String log4jConfigFile = config.getProperty("xmlmr.log4jconfig", DEFAULT_LOG4J_CONFIGFILE);
            int logInterval = new Integer(config.getProperty("xmlmr.loginterval", DEFAULT_LOGGING_INTERVAL)).intValue();
            long retryInterval = new Long(config.getProperty("xmlmr.retryinterval", DEFAULT_RETRY_INTERVAL)).longValue();
             
            // print configuration
            System.out.println("=========================================");
            System.out.println("XMLMessageReceiver configuration");
            System.out.println(new StringBuffer().append("Username: ").append(username).toString());
            System.out.println(new StringBuffer().append("Password: ").append("********").toString());
            System.out.println(new StringBuffer().append("Queue: ").append(queue).toString());
            System.out.println(new StringBuffer().append("Repetitions: ").append(repetitions).toString());
            System.out.println(new StringBuffer().append("Commit single message: ").append(String.valueOf(commitSingleMsg)).toString());
            System.out.println(new StringBuffer().append("Save messages to disc: ").append(String.valueOf(saveMsg)).toString());
            System.out.println(new StringBuffer().append("Print messages to the standard output: ").append(String.valueOf(stdoutMsg)).toString());
            System.out.println(new StringBuffer().append("Discard messages: ").append(String.valueOf(discardMsg)).toString());
            System.out.println(new StringBuffer().append("Log4j config file: ").append(log4jConfigFile).toString());
            System.out.println(new StringBuffer().append("Logging interval: ").append(logInterval).toString());
            System.out.println(new StringBuffer().append("Retry interval: ").append(retryInterval).toString());
            System.out.println("=========================================");
            // log4j is configured only after the settings are printed, and before the statistics
            // thread first logs.
            PropertyConfigurator.configure(log4jConfigFile);
            
            XMLMessageTranscoder xmlMessageTranscoder  = new XMLMessageTranscoder();
            // The transcoder is initialised once and reused to encode every received message.
            xmlMessageTranscoder.init(null);
            
            //Format the XML to print it into the file
            XMLOutputter xmlOutputter = new XMLOutputter();
            // Output is indented by one space per level, split onto new lines, and text content is
            // normalised.
            xmlOutputter.setIndent(" ");
            xmlOutputter.setNewlines(true);
            xmlOutputter.setTextNormalize(true);

            // The whole Properties object goes to the factory, so connection settings can come
            // from the same file as the xmlmr keys.
            ConnectionFactory connectionFactory = ConnectionFactory.getConnectionFactory(null, config);

            Connection connection = connectionFactory.openConnection(username, password);
            // session type 2: receiving session
            Session session = connection.openSession(2, queue);
            
            // start statistics logging
            statsLog = new StatisticsLogger(logInterval);
            statsLog.start();
            
            // receive the messages
			boolean commited = false;
			// The outer loop repeats the batch until it is committed. In per-message mode it
			// always ends after one pass; in batch mode a failed final commit runs the whole batch
			// again.
			while (!commited) {
				for (int i = 0; i < repetitions; i++) {
					try {
						System.out.println("Waiting for the message to receive");
						Message msg = session.receive();
						System.out.println("Message received");
						if (!discardMsg) {
							System.out.println("Creating a JDOM Element.");
							Element root = new Element(ROOT_MESSAGE_TAG);

							// Each message becomes its own document: a messages root holding the
							// single message element returned by encode.
							root.addContent(xmlMessageTranscoder.encode(msg, MESSAGE_TAG, "", ""));

							Document msgDoc = new Document(root);

							if (saveMsg) {
								// The file name is the current time in milliseconds, moved on past any
								// existing file, for example 1000000000000.xml.
								long stamp = System.currentTimeMillis();
								while (new File(new StringBuffer().append(String.valueOf(stamp)).append(".xml").toString()).exists()) {
									stamp++;
								}
								FileOutputStream out = new FileOutputStream(
										new StringBuffer().append(
												String.valueOf(stamp)).append(
												".xml").toString());
								// The stream is closed even if writing fails; the IOException
								// still reaches the outer catch and ends the run.
								try {
									xmlOutputter.output(msgDoc, out);
								} finally {
									out.close();
								}
							}
							if (stdoutMsg) {
								xmlOutputter.output(msgDoc, System.out);
							}
							// Counts only messages that were written or printed; discarded
							// messages are not counted here.
							messagesReceived++;
						}
						// commit single message
						if (commitSingleMsg) {
							session.commit();
							messagesCommited++;
						}
					} catch (ConnectionException ce) {
						// With repetitions 3 and a failure at i=1, per-message mode sets i to 0 so
						// the i++ retries index 1. Batch mode sets i to -1 so the i++ restarts the
						// batch at 0, and messages already received in that batch are counted
						// again.
						if (commitSingleMsg) {
							i--;
						} else {
							i = -1;
						}
						// Prefers the nested cause for the warning text, falling back to the
						// exception itself.
						Throwable t = ce.getNestedException();
						if (t == null) {
							t = ce;
						}
						System.out.println(
								new StringBuffer().append(
                                    "WARNING: Failure on connection: ").append(
                                        t.toString()).append(". ").append("Retry after ").append(
                                            retryInterval).append("ms.").toString());
						// wait
						try {
							// An interrupt only shortens the wait; the retry goes ahead either
							// way.
							Thread.sleep(retryInterval);
						} catch (InterruptedException ie) {
						}
					}
                }
                if (!commitSingleMsg) {
                    try {
                        // On success the whole batch counts as committed, adding repetitions even
                        // when messages were discarded. On failure commited stays false, so the
                        // while loop runs the batch again.
                        session.commit();
                        commited = true;
                        messagesCommited += repetitions;
                    } catch (ConnectionException ce) {
                        System.out.println(
                                new StringBuffer().append(
                                        "WARNING: Connection lost. ").append(
                                            repetitions).append(
                                                " message(s) rolled back.\n").append(
                                                    "Resending after ").append(
                                                        retryInterval).append(
                                                            "ms.").toString());
                        // wait
                        try {
                            Thread.sleep(retryInterval);
                        } catch (InterruptedException ie) {
                        }
                    }
                } else {
                    commited = true;
                }
            }
            // Closed in order session, connection, factory; this is reached only when the loop
            // finishes without an uncaught exception.
            session.close();
            connection.close();
            connectionFactory.shutdown();
        } catch (AgoraException ae) {
            ae.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Runs after normal completion and after a caught AgoraException or IOException; statsLog
        // is null if the failure came before it was created.
        if (statsLog != null) {
        	statsLog.shutdown();
        }
    }
}
