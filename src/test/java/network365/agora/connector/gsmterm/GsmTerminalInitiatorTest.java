package network365.agora.connector.gsmterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import network365.agora.TestServer;
import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertySet;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.sms.SMSAddress;
import standin.gsm.GsmModem;

/**
 * The GSM terminal connector of conf/ (account gsm, queue outbox) against the stand-in modem
 * on localhost:3002; the account gsmapp sends to it and receives what the terminal receives.
 */
public class GsmTerminalInitiatorTest {

    private static GsmModem modem;
    private static Connection connection;

    @BeforeClass
    public static void start() throws Exception {
        modem = new GsmModem(3002);
        TestServer.get(null);
        connection = ConnectionFactory.getConnectionFactory(null, null).openConnection("gsmapp", "password");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (connection != null) connection.close();
        if (modem != null) modem.close();
    }

    @Test
    public void queueSmsReachesTheModemAsPdu() throws Exception {
        final int before = modem.getSubmitted().size();
        // '[', '€' and ']' are GSM extension characters of two septets each
        send("44775000001", "Hi [5€]", false);
        assertTrue(TestServer.waitFor(() -> modem.getSubmitted().size() > before, 20000));
        assertEquals("0001000b914477050000f100000ac83468c3ab6dca1b1f", modem.getSubmitted().get(before));
    }

    @Test
    public void smsTheModemAnnouncesArrivesWithItsText() throws Exception {
        modem.deliver("447700900002", "Hello from a phone");
        Message m = receive();
        assertEquals("text/plain", m.getString(Prop.CONTENT_TYPE));
        assertEquals("Hello from a phone", m.getString(Prop.TEXT_CONTENT));
        assertEquals("447700900002", m.getPropertySetArrayReadOnly(Prop.FROM)[0].getString(Prop.ADDRESS));
    }

    @Test
    public void statusReportArrivesAsDeliveryStatus() throws Exception {
        send("44775000002", "Report please", true);
        Message m = receive();
        assertEquals("message/delivery-status", m.getString(Prop.CONTENT_TYPE));
        PropertySet recipient = m.getPropertySetArrayReadOnly(Prop.DELIVERY_STATUS_RECIPIENTS)[0];
        assertEquals("44775000002", recipient.getString(Prop.ADDRESS));
        assertEquals(0, recipient.getInt(Prop.DELIVERY_STATUS));
    }

    @Test
    public void sevenBitTextAfterASixOctetHeaderIsKept() throws Exception {
        // SMS-DELIVER with UDHI, header 08 04 1234 02 01 (concatenation, 16-bit reference): the
        // header with its length octet fills 8 septets
        modem.store("00440C914477009000200000622171200000001006080412340201D0B09C0E7ABBCB", false);
        assertEquals("Part one", receive().getString(Prop.TEXT_CONTENT));
    }

    private static void send(String to, String text, boolean report) throws Exception {
        Message m = MessageFactory.createMessage();
        List<Address> from = new ArrayList<Address>();
        from.add(new SMSAddress("44775009999").toAddress());
        m.setFromList(from);
        List<Address> recipients = new ArrayList<Address>();
        recipients.add(new SMSAddress(to).toAddress());
        m.setToList(recipients);
        m.setString(Prop.CONTENT_TYPE, "text/plain");
        m.setString(Prop.TEXT_CONTENT, text);
        m.setBoolean(Prop.DELIVERY_STATUS_REQUESTED, report);
        Session session = connection.openSession(1, null);
        assertEquals(0, session.send(m).length);
        session.commit();
        session.close();
    }

    /**
     * The next message of gsmapp's inbox, waited for at most 20 s.
     */
    private static Message receive() throws Exception {
        final Session session = connection.openSession(2, "inbox");
        final AtomicReference<Message> got = new AtomicReference<Message>();
        Thread receiver = new Thread() {
            public void run() {
                try {
                    Message m = session.receive();
                    session.commit();
                    got.set(m);
                } catch (Exception e) {
                    // cancelled by close
                }
            }
        };
        receiver.start();
        try {
            TestServer.waitFor(() -> got.get() != null, 20000);
        } finally {
            session.close();
            receiver.join(5000);
        }
        assertNotNull("nothing arrived", got.get());
        return got.get();
    }
}
