/*
 * Runs the gateway's UCP connector for the ucp account against a UcpSmsc peer on port 3001.
 * Outgoing messages go through the sender session and are checked as the submit requests the peer
 * recorded. Incoming deliveries and notifications are injected by the peer and read back from the
 * inbox session. All tests share one connection, both sessions and the peer, which are opened once
 * before the class and closed after it. One test swaps in a new peer, so the static field is
 * reassigned while the class runs.
 */
package network365.agora.connector.smsc.ucp;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import network365.agora.api.extensions.sms.SMSProp;
import peers.UcpSmsc;

/**
 * The UCP connector of conf/ (account ucp: queue outbox goes to the SMSC on localhost:3001,
 * queue inbox takes 44774005000-44774009999) against the stand-in SMSC.
 */
public class UCPInitiatorTest {

    /**
     * Reassigned by the silent-SMSC test, so later tests and stop() use whichever peer is current
     * at that moment.
     */
    private static UcpSmsc smsc;
    private static Connection connection;
    private static Session sender;
    private static Session inbox;

    @BeforeClass
    public static void start() throws Exception {
        // The peer listens before the server starts, so the gateway's first connect finds an open
        // port.
        smsc = new UcpSmsc(3001);
        TestServer.get(null);
        connection = ConnectionFactory.getConnectionFactory(null, null).openConnection("ucp", "secret");
        // Used only with send below; the inbox session, opened with 2 and a queue name, is the one
        // used with receive.
        sender = connection.openSession(1, null);
        inbox = connection.openSession(2, "inbox");
        // Every test needs the gateway linked to the peer, so setup fails here if that link is not
        // made within 20 s.
        assertTrue("gateway connects", TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() { return smsc.isConnected(); }
        }, 20000));
    }

    @AfterClass
    public static void stop() throws Exception {
        smsc.close();
        // connection stays null if setup failed before openConnection returned; in that case the
        // sessions are not closed.
        if (connection != null) {
            inbox.close();
            sender.close();
            connection.close();
        }
    }

    /**
     * Only sets one SMS recipient and one SMS originator; callers add the content type and body
     * they need.
     */
    private static Message sms(String to, String from) {
        Message msg = MessageFactory.createMessage();
        msg.setPropertySetArray(Prop.TO, new Address[] { new SMSAddress(to).toAddress() });
        msg.setPropertySetArray(Prop.FROM, new Address[] { new SMSAddress(from).toAddress() });
        return msg;
    }

    private static Message text(String to, String from, String body, int pid) {
        Message msg = sms(to, from);
        msg.setString(Prop.CONTENT_TYPE, "text/plain");
        msg.setString(Prop.TEXT_CONTENT, body);
        // The protocol identifier is narrowed to a byte; for example, 0xC1 is stored as (byte)
        // 0xC1 and is read back at the peer through getReplacePid.
        msg.setByte(SMSProp.SMS_PROTOCOL_IDENTIFIER, (byte) pid);
        return msg;
    }

    private static void send(Message msg) throws Exception {
        // An empty array from send means no recipient was left unrouted; the commit then hands the
        // message on.
        assertEquals(0, sender.send(msg).length);
        sender.commit();
    }

    /** The next message of the ucp inbox; the session is closed (and the test fails) after 20 s. */
    private static Message receive() throws Exception {
        // A daemon timer never holds up JVM exit; it is cancelled in finally whether receive
        // returns or throws.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() { inbox.close(); }
        }, 20000);
        try {
            Message msg = inbox.receive();
            // Committed before returning, because every caller consumes the message here.
            inbox.commit();
            return msg;
        } finally {
            timer.cancel();
        }
    }

    /** Receives a delivery status addressed to "to" that reports the recipient with the given status. */
    private static void receiveDeliveryStatus(String to, String recipient, int deliveryStatus) throws Exception {
        Message msg = receive();
        // Reads only the first TO and the first delivery-status recipient entry; the reports in
        // these tests carry one of each.
        assertEquals("message/delivery-status", msg.getString(Prop.CONTENT_TYPE));
        assertEquals(to, msg.getPropertySetArrayReadOnly(Prop.TO)[0].getString(Prop.ADDRESS));
        PropertySet status = msg.getPropertySetArrayReadOnly(Prop.DELIVERY_STATUS_RECIPIENTS)[0];
        assertEquals(recipient, status.getString(Prop.ADDRESS));
        assertEquals(deliveryStatus, status.getInt(Prop.DELIVERY_STATUS));
    }

    @Test
    public void textAndBinarySmsReachTheSmscAsO51() throws Exception {
        Message text = text("44774000001", "44774005001", "Hello @", 0xC1);
        Message binary = sms("44774000002", "44774005001");
        // The binary body has 5 bytes, so the bit count of 40 is 5 × 8.
        binary.setString(Prop.CONTENT_TYPE, "application/x-network365-agora-gsm-binary");
        binary.setBytes(Prop.BINARY_CONTENT, new byte[] { 0x06, 0x05, 0x04, 0x15, (byte) 0x82 });
        binary.setInt(Prop.BINARY_CONTENT_BITCOUNT, 40);
        // The peer adds to submits from its own thread, so clearing is done under its lock. The
        // clear leaves index 0 for the text message and index 1 for the binary one, in send order.
        synchronized (smsc.submits) {
            smsc.submits.clear();
        }
        send(text);
        send(binary);
        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() { synchronized (smsc.submits) { return smsc.submits.size() == 2; } }
        }, 20000));

        // The list is read without the lock, but only after the size check has seen both entries.
        SubmitShortMessageRequest o51 = (SubmitShortMessageRequest) smsc.submits.get(0);
        assertEquals("44774000001", o51.getRecipientAddress());
        assertEquals("44774005001", o51.getOriginatorAddress());
        assertEquals("Hello @", o51.getAlphanumericBody());
        assertEquals(0xC1, o51.getReplacePid());
        o51 = (SubmitShortMessageRequest) smsc.submits.get(1);
        assertEquals("44774000002", o51.getRecipientAddress());
        // The binary message is submitted as message type 4, with its bit count and bytes
        // unchanged.
        assertEquals(4, o51.getMessageType());
        assertEquals(40, o51.getTransparentDataBitcount());
        assertArrayEquals(new byte[] { 0x06, 0x05, 0x04, 0x15, (byte) 0x82 }, o51.getTransparentDataBody());
    }

    @Test
    public void mobileOriginatedO52ArrivesAsMessage() throws Exception {
        // The peer injects a delivery and returns the gateway's answer; a success answer means the
        // gateway took the message in.
        assertTrue(smsc.sendDeliverySM("44774005001", "44774000001", "Hi there") instanceof DeliveryShortMessageSuccess);
        Message msg = receive();
        assertEquals("text/plain", msg.getString(Prop.CONTENT_TYPE));
        assertEquals("Hi there", msg.getString(Prop.TEXT_CONTENT));
        assertEquals("44774000001", msg.getPropertySetArrayReadOnly(Prop.FROM)[0].getString(Prop.ADDRESS));
        // The delivery carries no protocol identifier, so the property must stay absent rather
        // than be filled with a default.
        assertFalse(msg.containsProperty(SMSProp.SMS_PROTOCOL_IDENTIFIER));
    }

    @Test
    public void unroutedMobileOriginatedSmsIsRefusedAndRolledBack() throws Exception {
        // This recipient lies outside the inbox range, so the gateway answers with an error object
        // carrying code 6.
        UcpObject refused = smsc.sendDeliverySM("44779000001", "44774000001", "to nobody");
        assertEquals(6, ((DeliveryShortMessageError) refused).getErrorCode());
        // the next MO's commit must not carry the refused one along to the unroutable log
        assertTrue(smsc.sendDeliverySM("44774005001", "44774000001", "after") instanceof DeliveryShortMessageSuccess);
        assertEquals("after", receive().getString(Prop.TEXT_CONTENT));
        final TestServer server = TestServer.get(null);
        // A false result means the refused recipient did not appear in messages.log within 3 s.
        assertFalse(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception {
                return server.log("messages.log").indexOf("44779000001") >= 0;
            }
        }, 3000));
    }

    @Test
    public void deliveryNotificationO53ArrivesAsDeliveryStatus() throws Exception {
        // The report comes back addressed to the first number and names the second number as the
        // recipient, with status 0.
        assertTrue(smsc.sendDeliveryNotification("44774005001", "44774000001", 0, 0) instanceof DeliveryNotificationSuccess);
        receiveDeliveryStatus("44774005001", "44774000001", 0);
    }

    @Test
    public void unansweredSubmitIsGivenUpAndSentAgain() throws Exception {
        // the SMSC goes silent: its port takes the submit and answers nothing
        smsc.close();
        Socket silent;
        ServerSocket port = new ServerSocket(3001);
        try {
            // The accept below fails with a timeout if the gateway does not reconnect within 20 s.
            port.setSoTimeout(20000);
            Message msg = sms("44774000009", "44774005009");
            msg.setString(Prop.CONTENT_TYPE, "text/plain");
            msg.setString(Prop.TEXT_CONTENT, "unanswered");
            // The message is sent before the accept, so the gateway's submit goes to the silent
            // socket once it connects.
            send(msg);
            silent = port.accept();
        } finally {
            // Only the listening port is closed; the accepted socket stays open and silent.
            port.close();
        }
        // A new peer is bound at once, so the gateway's next connect reaches an SMSC that answers.
        smsc = new UcpSmsc(3001);
        try {
            // the gateway gives up waiting and closes the connection
            silent.setSoTimeout(45000);
            InputStream in = silent.getInputStream();
            // Reads until end of stream, which is when the gateway has closed its side.
            while (in.read() != -1)
                ;
        } finally {
            silent.close();
        }
        // and sends the message again, to the SMSC that answers
        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() {
                synchronized (smsc.submits) {
                    // Scans every recorded submit for this recipient instead of relying on a fixed
                    // index.
                    for (int i = 0; i < smsc.submits.size(); i++)
                        if (((SubmitShortMessageRequest) smsc.submits.get(i)).getRecipientAddress().equals("44774000009"))
                            return true;
                    return false;
                }
            }
        }, 30000));
    }

    @Test
    public void invalidReplacePidIsReportedAsNonDelivery() throws Exception {
        // A replace PID of 0x30 is not sent; instead, a delivery status with status 2 comes back
        // to the originator.
        send(text("44774000003", "44774005002", "not sent", 0x30));
        receiveDeliveryStatus("44774005002", "44774000003", 2);
    }
}
