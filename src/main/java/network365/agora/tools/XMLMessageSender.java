/*
 * Reads settings from a properties file, parses each listed XML file in the configured encoding,
 * and turns each message child of each file's root into an API message through the transcoder. It
 * then sends the whole list repetitions times over a sending session. All files are parsed before
 * the connection opens, so a parse or decode error ends the run before anything is sent. Commits
 * happen after each send or once per pass over the list. After a connection failure it sleeps and
 * then retries the message or the pass. A background StatisticsLogger thread logs the two volatile
 * counters as CSV debug lines until main calls shutdown.
 */
package network365.agora.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import network365.agora.api.Address;
import network365.agora.api.AgoraException;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/** 
 * Sample application that translates XML documents into messages and sends them to the message server. 
 */
public class XMLMessageSender {
    
    /**
     * Only direct children of each root with this name are decoded; other elements are ignored.
     */
    private static final String MESSAGE_TAG = "message";
    
    /**
     * Default username.
     */
    private static final String DEFAULT_USERNAME = "user";
    
    /**
     * Default password.
     */
    private static final String DEFAULT_PASSWORD = "password";
    
    /**
     * Default repetitions.
     */
    private static final String DEFAULT_REPETITIONS = "1";
    
    /**
     * Default commit single message.
     */
    private static final String DEFAULT_COMMIT_SINGLE_MSG = "true";
    
    /**
     * Default name of the files to send.
     */
    private static final String DEFAULT_FILES_TO_SEND = "message1.xml";
    
    /**
     * Default document encoding.
     */
    private static final String DEFAULT_FILE_ENCODING = "US-ASCII";
    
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
    private static Category log = Category.getInstance("network365.agora.tools.XMLMessageSender");
    
    /**
     * Number of messages sent so far. Used for statistics logging thread.
     */
    private static volatile int messagesSent;
    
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
            // Logs the CSV header and a first sample at construction, before the thread starts.
            timer = sleepTime;
            log.debug("timestamp,sentCount,commitCount");
            log.debug(new StringBuffer().append(System.currentTimeMillis()).append(",").append(messagesSent).append(",").append(messagesCommited).toString());
        }
        
        /**
         * Start log message thread.
         */
        public void run() {
            // One sample per pass. shutdown interrupts the sleep, after which the loop sees the
            // cleared flag and ends.
            while (keepRunning) {
                log.debug(new StringBuffer().append(System.currentTimeMillis()).append(",").append(messagesSent).append(",").append(messagesCommited).toString());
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
            // The flag is cleared before the interrupt so the woken thread exits; this sample
            // gives the final totals.
            keepRunning = false;
            log.debug(new StringBuffer().append(System.currentTimeMillis()).append(",").append(messagesSent).append(",").append(messagesCommited).toString());
            interrupt();
        }
    }

    /**
     * Core method for sending XML document-based message.
     * @param args String[].
     */
    public static void main(String[] args) {
        
        StatisticsLogger statsLog = null;
        // Without a config file name, prints usage and exits with status -1.
        if (args.length < 1) {
            System.out.println("Copyright (C) 2001 Example Systems Inc. All Rights Reserved.");
            System.out.println("Usage: java -cp tools.jar:lib/log4j.jar:lib/agora-connector-sdk.jar:lib/jdom.jar:lib/xerces.jar network365.agora.tools.XMLMessageSender <config file name>");
            System.out.println("Usage example: java -cp tools.jar:lib/log4j.jar:lib/agora-connector-sdk.jar:lib/jdom.jar:lib/xerces.jar network365.agora.tools.XMLMessageSender sender.conf");
            System.exit(-1);
        }
        try {
            String configFilename = args[0];
            Properties config = new Properties();
            FileInputStream in = new FileInputStream(configFilename);
            config.load(in);
            // A missing config file surfaces as an IOException caught at the bottom, before
            // statsLog exists.
            in.close();
            String username = config.getProperty("xmlms.username", DEFAULT_USERNAME);
            String password = config.getProperty("xmlms.password", DEFAULT_PASSWORD);
            // A non-numeric value throws NumberFormatException, which is not caught by main;
            // non-"true" booleans become false.
            int repetitions = new Integer(config.getProperty("xmlms.repetitions", DEFAULT_REPETITIONS)).intValue();
            boolean commitSingleMsg = new Boolean(config.getProperty("xmlms.commitsinglemsg", DEFAULT_COMMIT_SINGLE_MSG)).booleanValue();
            String filesToSend = config.getProperty("xmlms.filestosend", DEFAULT_FILES_TO_SEND);
            // Charset name for InputStreamReader; an unknown name throws
            // UnsupportedEncodingException, an IOException that ends the run.
            String fileEncoding = config.getProperty("xmlms.fileencoding", DEFAULT_FILE_ENCODING);            
            String log4jConfigFile = config.getProperty("xmlms.log4jconfig", DEFAULT_LOG4J_CONFIGFILE);
            int logInterval = new Integer(config.getProperty("xmlms.loginterval", DEFAULT_LOGGING_INTERVAL)).intValue();
            long retryInterval = new Long(config.getProperty("xmlms.retryinterval", DEFAULT_RETRY_INTERVAL)).longValue();

            // print configuration
            System.out.println("=========================================");
            System.out.println("Copyright (C) 2001 Example Systems Inc. All Rights Reserved.");
            System.out.println("XMLSender configuration");
            System.out.println(new StringBuffer().append("Username: ").append(username).toString());
            System.out.println(new StringBuffer().append("Password: ").append("********").toString());
            System.out.println(new StringBuffer().append("Repetitions: ").append(repetitions).toString());
            System.out.println(new StringBuffer().append("Commit single message: ").append(String.valueOf(commitSingleMsg)).toString());
            System.out.println(new StringBuffer().append("Files to send: ").append(filesToSend).toString());
            System.out.println(new StringBuffer().append("Log4j config file: ").append(log4jConfigFile).toString());
            System.out.println(new StringBuffer().append("Logging interval: ").append(logInterval).toString());
            System.out.println(new StringBuffer().append("Retry interval: ").append(retryInterval).toString());
            System.out.println("=========================================");
            
            PropertyConfigurator.configure(log4jConfigFile);
            
            // init XML transcoder
            XMLMessageTranscoder xmlMessageTranscoder = new XMLMessageTranscoder();
            xmlMessageTranscoder.init(null);
            
            // parse input file content
            SAXBuilder saxBuilder = new SAXBuilder();
            ArrayList messagesArrayList = new ArrayList();
            // Splits only on single spaces, so "a.xml b.xml" gives two files while tabs stay
            // inside a name. An empty value gives no messages, and the loops below then send
            // nothing.
            StringTokenizer messageFilenames = new StringTokenizer(filesToSend, " ");
            while (messageFilenames.hasMoreTokens()) {
                String messageFilename = messageFilenames.nextToken();                
                InputStreamReader reader = new InputStreamReader(new FileInputStream(messageFilename), fileEncoding);
                Document document;
                try {
                    document = saxBuilder.build(reader);
                } finally {
                    reader.close();
                }
                Element root = document.getRootElement();
                List messageElements = root.getChildren(MESSAGE_TAG);
                Iterator messageElementsIterator = messageElements.iterator();
                while (messageElementsIterator.hasNext()) {
                    Element element = (Element) messageElementsIterator.next();
                    // Each element is decoded into a fresh message from the factory; a decode
                    // failure throws XMLMessageFormatException and ends the run.
                    messagesArrayList.add(xmlMessageTranscoder.decode(element, MessageFactory.createMessage()));
                }   
            }
            // An array allows indexed access, so a failed send can step j back and retry the same
            // message.
            Message[] messages = (Message[])messagesArrayList.toArray(new Message[0]);
            int messagesLength = messages.length;
                        
            // open connection and session
            ConnectionFactory connectionFactory = ConnectionFactory.getConnectionFactory(null, config);
            Connection connection = connectionFactory.openConnection(username, password);
            // session type 1: sending session
            Session session = connection.openSession(1, null);
            
            // The start and stop timestamps printed around the send loop let the run time be
            // worked out.
            System.out.println(new StringBuffer().append("Started: ").append(System.currentTimeMillis()).toString());
            
            // start statistics logging
            statsLog = new StatisticsLogger(logInterval);
            statsLog.start();
            
            // send the messages
            for (int i = 0; i < repetitions; i++) {
                for (int j = 0; j < messagesLength; j++) {
                    try {
                        Address[] failedRecipients = session.send(messages[j]);
                        // A non-empty result lists recipients that could not be reached. The send
                        // still counts as sent, and a recipient missing either property is printed
                        // as unrecognized.
                        if (failedRecipients.length > 0) {
                            System.out.println("Failed to deliver to:");
                            for (int k = 0; k < failedRecipients.length; k++) {
                                try {
                                    System.out.println(new StringBuffer().append(failedRecipients[k].getString(Prop.ADDRESS_TYPE)).append(":").append(failedRecipients[k].getString(Prop.ADDRESS)).toString());
                                } catch (PropertyNotFoundException pnfe) {
                                    System.out.println("Unrecognized recipient");
                                }
                            }
                        }
                        // Counted right after the send and before any commit, so a message retried
                        // after a failed commit is counted again.
                        messagesSent++;
                        
                        // commit single message
                        if (commitSingleMsg) {
                            session.commit();
                            messagesCommited++;
                        }
                    } catch (ConnectionException ce) {
                        // With a failure at j=2, per-message mode sets j to 1 so the j++ resends
                        // message 2. Batch mode sets j to -1 so the pass restarts at message 0,
                        // because nothing in it was committed yet.
                        if (commitSingleMsg) {
                            j--;
                        } else {
                            j = -1;
                        }
                        // Prefers the nested cause for the warning text, falling back to the
                        // exception itself.
                        Throwable t = ce.getNestedException();
                        if (t == null) {
                            t = ce;
                        }
                        System.out.println(new StringBuffer().append("WARNING: Failure on connection: ").append(t.toString()).append(". ").append("Retry after ").append(retryInterval).append("ms.").toString());
                        // wait
                        try {
                            // An interrupt only shortens the wait; the retry goes ahead
                            // regardless.
                            Thread.sleep(retryInterval);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
                // commit whole batch
                if (!commitSingleMsg) {
                    try {
                        // Commits the whole pass and adds the message count to the committed
                        // total.
                        session.commit();
                        messagesCommited += messagesLength;
                    } catch (ConnectionException ce) {
                        // Stepping i back makes the for loop's i++ rerun the same pass, so every
                        // message in it is sent again.
                        i--;
                        System.out.println(new StringBuffer().append("WARNING: Connection lost. ").append(messagesLength).append(" message(s) rolled back.\n").append("Resending after ").append(retryInterval).append("ms.").toString());
                        // wait
                        try {
                            Thread.sleep(retryInterval);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
            // Printed only when every pass finished without an uncaught exception.
            System.out.println(new StringBuffer().append("Stopped: ").append(System.currentTimeMillis()).toString());
            
            session.close();
            connection.close();
            // Closed in order session, connection, factory after all sends and commits.
            connectionFactory.shutdown();
        } catch (AgoraException ae) {
            ae.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (XMLMessageFormatException xmlmfe) {
            xmlmfe.printStackTrace();
        } catch (JDOMException jdome) {
            jdome.printStackTrace();
        }
        // Stops the statistics thread after normal completion or any of the four caught
        // exceptions; null if the failure came before it started.
        if (statsLog != null) {
            statsLog.shutdown();
        }
    }
}
