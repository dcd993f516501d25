/*
 * Reads an SMS stress test's settings from a properties file named by the first argument, builds
 * one plain-text message from a fixed sender to a fixed recipient, and sends it over a connector
 * session in a loop. Each send is committed at once, then the loop sleeps for the current delay.
 * Whenever more than the configured interval has passed since the last change, the delay shrinks
 * by the decrement, and the loop ends once the delay goes negative. Session, connection and
 * factory are closed in that order both on normal exit and after a failed send or commit.
 */
package network365.agora.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import network365.agora.api.AgoraException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.sms.SMSAddress;

/**
 * Stress test tool - repeatedly sends an SMS message, decreasing the delay
 * between messages at a fixed interval until the delay drops below zero.
 */
public class StresstestMessageSender {

    private static final String DEFAULT_USERNAME = "user";
    private static final String DEFAULT_PASSWORD = "password";
    private static final String DEFAULT_INITIAL_DELAY = "100";
    private static final String DEFAULT_DELAY_DECREMENT = "10";
    private static final String DEFAULT_DELAY_INTERVAL = "60000";
    private static final String DEFAULT_FROM_STRING = "353870000000";
    private static final String DEFAULT_TO_STRING = "353870000001";

    // Total messages sent
    private static int messagesSent = 0;
    // Total committed messages
    private static int messagesCommited = 0;
    // Current delay
    private static int currentDelay = 0;

    /**
     * Fixed filler appended after the timestamp, so message bodies differ only in their leading
     * time digits.
     */
    private static final String payloadString = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    
    public static void main(String[] args) {
        // Without a config file name, the usage text is printed and the process exits with status
        // -1.
        if (args.length < 1) {
            System.out.println("Copyright (C) 2001 Example Corp. All Rights Reserved.");
            System.out.println("Usage: java -cp tools.jar:lib/agora-connector-sdk.jar network365.agora.tools.StresstestMessageSender <config file name>");
            System.out.println("Usage example: java -cp tools.jar:lib/agora-connector-sdk.jar network365.agora.tools.StresstestMessageSender stresstestsender.conf");
            System.exit(-1);
        }

        try {
            String configFilename = args[0];
            Properties config = new Properties();
            FileInputStream in = new FileInputStream(configFilename);
            config.load(in);
            in.close();

            // Get settings from config file
            String username = config.getProperty("stms.username", DEFAULT_USERNAME);
            String password = config.getProperty("stms.password", DEFAULT_PASSWORD);
            String toString = config.getProperty("stms.to", DEFAULT_TO_STRING);
            String fromString = config.getProperty("stms.from", DEFAULT_FROM_STRING);

            // Delays and the interval are milliseconds, used by Thread.sleep and compared with
            // currentTimeMillis differences; a value Long cannot parse throws
            // NumberFormatException, which neither catch below handles.
            long initialDelay = Long.valueOf(config.getProperty("stms.initialdelay", DEFAULT_INITIAL_DELAY)).longValue();
            long delayDecrement = Long.valueOf(config.getProperty("stms.delaydecrement", DEFAULT_DELAY_DECREMENT)).longValue();
            long delayInterval = Long.valueOf(config.getProperty("stms.delayinterval", DEFAULT_DELAY_INTERVAL)).longValue();

            System.out.println("=========================================");
            System.out.println("Copyright (C) 2001 Example Corp. All Rights Reserved.");
            System.out.println("StresstestMessageSender configuration");
            System.out.println("Username: " + username);
            System.out.println("Password: " + (password == null ? null : "********"));
            System.out.println("Initial delay: " + initialDelay);
            System.out.println("Delay decrement: " + delayDecrement);
            System.out.println("Delay interval: " + delayInterval);
            System.out.println("From: " + fromString);
            System.out.println("To: " + toString);
            System.out.println("=========================================");

            // The same message object is reused for every send; only its text content is replaced
            // inside the loop.
            Message message = MessageFactory.createMessage();

            ArrayList fromAddressList = new ArrayList();
            SMSAddress fromAddress = new SMSAddress(fromString);
            fromAddressList.add(fromAddress.toAddress());

            ArrayList toAddressList = new ArrayList();
            SMSAddress toAddress = new SMSAddress(toString);
            toAddressList.add(toAddress.toAddress());

            message.setString(Prop.CONTENT_TYPE, "text/plain");
            message.setFromList(fromAddressList);
            message.setToList(toAddressList);

            // The whole configuration, not just the stms keys, is handed to the factory.
            ConnectionFactory connectionFactory = ConnectionFactory.getConnectionFactory(null, config);
            Connection connection = connectionFactory.openConnection(username, password);
            Session session = connection.openSession(1, null);

            long currentDelay = initialDelay;
            long currentDelayInterval = System.currentTimeMillis();

            System.out.println("Started: " + currentDelayInterval);
            System.out.println("Delay: " + currentDelay);

            // With the defaults of 100, 10 and 60000 the delay goes 100, 90, ... 0. A zero delay
            // still sends back to back, and only the eleventh decrement, to -10, ends the loop,
            // after at least eleven intervals.
            while(currentDelay >= 0) {
                // Each body starts with its send time in milliseconds, then a comma, then the
                // payload.
                StringBuffer content = new StringBuffer(String.valueOf(System.currentTimeMillis())).append(',').append(payloadString);
                message.setString(Prop.TEXT_CONTENT, content.toString());
                try {
                    session.send(message);
                    session.commit();
                } catch(AgoraException ae) {
                    // Closes in reverse order of opening before rethrowing, so the outer catch
                    // only has to print the trace.
                    session.close();
                    connection.close();
                    connectionFactory.shutdown();
                    throw ae;
                }
                try {
                    // The sleep comes before the interval check, so a due change can be noticed up
                    // to one delay late and each interval runs slightly long.
                    Thread.sleep(currentDelay);
                } catch(InterruptedException ie) {}

                long timestamp = System.currentTimeMillis();
                // The comparison is strictly greater, so exactly delayInterval ms elapsed does not
                // yet lower the delay; the reference time then resets to the moment of each
                // change, not to the planned boundary.
                if (timestamp - currentDelayInterval > delayInterval) {
                    currentDelayInterval = timestamp;
                    currentDelay -= delayDecrement;
                    System.out.println("Delay: " + currentDelay);
                    System.out.println("Delay timestamp: " + timestamp);
                }
            }

            System.out.println("Stopped: " + System.currentTimeMillis());

            session.close();
            connection.close();
            connectionFactory.shutdown();
        } catch(AgoraException ae) {
            ae.printStackTrace();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
