package network365.agora.connector.smsc.smpp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import network365.agora.TestServer;
import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.server.ConnectionFactoryImpl;
import network365.agora.server.ServerConfig;

/**
 * The SMPP connectors of conf/services.xml in the started server, each with its peer stand-in:
 * SMPPInitiator with the SMPP 3.4 SMSC on 2775, SMPPResponder (2776) with an ESME, and
 * SMPPV4Initiator with the SMPP 4.0 SMSC on 2777. Numbers 4477100xxxx route to the initiator's
 * queue, 4477200xxxx to account esme1's and 4477300xxxx to the 4.0 initiator's.
 */
public class SmppConnectorsTest extends TestCase {

    /**
     * Returned as Object because callers either cast it to SMPPV4Initiator or reach its status
     * through reflection.
     */
    private static Object plugin(String name) throws Exception {
        return ServerConfig.getServerConfig().getServiceManagerConfig()
            .openServiceGroup("connectors").openService(name).getPlugin();
    }

    /**
     * A new esme1 session for each message. The addresses get TON 1 and NPI 1, and the test
     * requires send to return an empty array. The commit comes before close.
     */
    private static void send(String from, String to, String text) throws Exception {
        Session session = new ConnectionFactoryImpl().openConnection("esme1", "secret").openSession(1, null);
        Message message = MessageFactory.createMessage();
        message.setPropertySetArray(Prop.FROM, new Address[] { new SMSAddress(from, 1, 1).toAddress() });
        message.setPropertySetArray(Prop.TO, new Address[] { new SMSAddress(to, 1, 1).toAddress() });
        message.setString(Prop.CONTENT_TYPE, "text/plain");
        message.setString(Prop.TEXT_CONTENT, text);
        assertEquals(0, session.send(message).length);
        session.commit();
        session.close();
    }

    /**
     * getSMPPConnectionStatus is found by reflection, so the same check works for both initiator
     * classes. If it returns null, equals is false and polling goes on.
     */
    private static boolean hasStatus(final Object connector, final String status, long timeoutMs) throws Exception {
        return TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception {
                return status.equals(connector.getClass().getMethod("getSMPPConnectionStatus").invoke(connector));
            }
        }, timeoutMs);
    }

    /** Waits for a line of the list to end with the given text. */
    private static boolean received(final List lines, final String end) throws Exception {
        return TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() {
                Object[] all = lines.toArray();
                for (int i = 0; i < all.length; i++)
                    if (((String) all[i]).endsWith(end))
                        return true;
                return false;
            }
        }, 20000);
    }

    public void testInitiatorSubmitsToTheSmscAndTakesItsMoIntoTheServer() throws Exception {
        JsmppSmsc smsc = new JsmppSmsc(2775, "agora", "secret");
        Session session = null;
        try {
            TestServer.get(null);
            // The same session is kept in two variables: session is closed in finally, and the
            // final inbox is what the reader thread needs.
            final Session inbox = session = new ConnectionFactoryImpl().openConnection("esme1", "secret").openSession(2, "inbox");
            assertTrue(hasStatus(plugin("SmppInitiator"), "Connected.", 20000));

            send("44772000001", "44771000001", "to the smsc");
            assertTrue(received(smsc.received, " 44772000001 44771000001 to the smsc"));

            // the SMSC's MO to an esme1 number is routed to esme1's queue
            final List texts = Collections.synchronizedList(new ArrayList());
            // receive blocks until a message arrives. When the session is closed in finally, the
            // exception it throws ends the loop, and that exception is ignored. Commit after each
            // message takes it off the queue.
            Thread reader = new Thread() {
                public void run() {
                    try {
                        while (true) {
                            Message message = inbox.receive();
                            if (message.containsProperty(Prop.TEXT_CONTENT))
                                texts.add(message.getString(Prop.TEXT_CONTENT));
                            inbox.commit();
                        }
                    } catch (Exception closed) {
                    }
                }
            };
            reader.start();
            // The test requires deliver to return 1. The source is an initiator number and the
            // destination is esme1's, so the reply comes through the inbox session.
            assertEquals(1, smsc.deliver("44771000001", "44772000002", "from the handset"));
            assertTrue(received(texts, "from the handset"));

            // a dropped session shows at once, not only at the next attempt after the retry interval
            smsc.close();
            assertTrue(hasStatus(plugin("SmppInitiator"), "Disconnected.", 4000));
        } finally {
            if (session != null)
                session.close();
            smsc.close();
        }
    }

    public void testEsmeSubmitsToTheResponderAndReceivesItsQueuedMessage() throws Exception {
        TestServer.get(null);
        // The server is started first, since the ESME binds to the responder on 2776 as esme1.
        JsmppEsme esme = new JsmppEsme("localhost", 2776, "esme1", "secret");
        try {
            assertNotNull(esme.submit("44772000001", "44772000002", "to my own queue"));
            // 44772000002 routes to esme1's own queue, so the responder hands the submitted
            // message back to this same ESME as a "message" line.
            assertTrue(received(esme.received, "message 44772000001 44772000002 to my own queue"));
        } finally {
            esme.close();
        }
    }

    public void testV4InitiatorSubmitsToTheSmsc() throws Exception {
        SmppV4Smsc smsc = new SmppV4Smsc(2777, "agora", "secret");
        try {
            TestServer.get(null);
            SMPPV4Initiator initiator = (SMPPV4Initiator) plugin("SmppV4Initiator");
            // The plugin object is fetched again after the restart, because the old reference
            // belongs to the stopped server.
            if (initiator.getServiceState() == 0) {
                // it used up its reconnection attempts before the stand-in listened
                TestServer.stop();
                TestServer.get(null);
                initiator = (SMPPV4Initiator) plugin("SmppV4Initiator");
            }
            // conf/ leaves SMSCMode at its default, transmitter
            assertTrue(hasStatus(initiator, "Connected.", 20000));

            // The count is read before sending, so the check is relative: for example, 5 before
            // must be 6 after, whatever earlier tests sent.
            long sent = initiator.getCountOfMessagesSent().longValue();
            send("44772000001", "44773000001", "to the v4 smsc");
            assertTrue(received(smsc.received, " 44772000001 44773000001 to the v4 smsc"));
            assertEquals(sent + 1, initiator.getCountOfMessagesSent().longValue());

            smsc.close();
            assertTrue(hasStatus(initiator, "Disconnected.", 4000));
        } finally {
            smsc.close();
        }
    }

    public void testV4InitiatorWithoutFailoverHostRaisesTheConnectFailedAlert() throws Exception {
        // The server reference is kept so that its events.log can be read.
        final TestServer server = TestServer.get(null);
        final SMPPV4Initiator initiator = (SMPPV4Initiator) plugin("SmppV4Initiator");
        // The connector is stopped first and started again after the changes. The test expects the
        // connection to port 21401 to fail. One attempt with a one-unit retry interval makes it
        // give up quickly and log that it is stopping.
        initiator.stop();
        initiator.setSMSCPort(new Integer(21401));
        initiator.setMaxReconnectionAttempts(new Integer(1));
        initiator.setRetryInterval(new Integer(1));
        initiator.start();
        try {
            assertTrue(TestServer.waitFor(new TestServer.Condition() {
                public boolean holds() throws Exception {
                    // indexOf on the whole log matches the host:port ending and the stop notice
                    // anywhere in the file.
                    return server.log("events.log").indexOf("localhost:21401]. Connector is being stopped.") >= 0;
                }
            }, 20000));
        } finally {
            // The initiator now differs from conf/, so the server is stopped. The next
            // TestServer.get then builds a new one.
            TestServer.stop();
        }
    }
}
