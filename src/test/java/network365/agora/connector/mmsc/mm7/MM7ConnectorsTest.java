package network365.agora.connector.mmsc.mm7;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Base64;

import junit.framework.TestCase;

import mmsc.StandInMMSC;

import network365.agora.TestServer;
import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.mm7.MM7Prop;
import network365.agora.api.extensions.mm7.MMSAddress;
import network365.agora.api.extensions.mm7.MMSProp;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.server.ServerConfig;
import network365.agora.services.queueservers.SwiftMq50Service;

/**
 * The MM7 connectors of conf/ against the stand-in MMSC: MMS addresses go to the initiator's
 * queue (mm7con), the VASP short code 7800 to the application account mm7app.
 */
public class MM7ConnectorsTest extends TestCase {

    private static final String RESPONDER = "http://mmsc:secret@localhost:8091/mm7";

    private StandInMMSC mmsc;
    private SwiftMq50Service mq;
    private Connection connection;
    private Session app;

    protected void setUp() throws Exception {
        TestServer.get(null);
        mq = (SwiftMq50Service) ServerConfig.getServerConfig().getServiceManagerConfig()
            .openServiceGroup("core").openService("QueueServer").getPlugin();
        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception { return !"Not Available".equals(mq.report()); }
        }, 20000));
        connection = ConnectionFactory.getConnectionFactory(null, null).openConnection("mm7app", "secret");
        app = connection.openSession(3, "inbox");
        mmsc = new StandInMMSC(8090);
    }

    protected void tearDown() throws Exception {
        if (mmsc != null) {
            app.close();
            connection.close();
            mmsc.stop();
        }
    }

    /** The next message of mm7app's inbox, waiting for it at most 20 s. */
    private Message next() throws Exception {
        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception {
                String report = (String) mq.report();
                return report.indexOf("mm7app-inbox , ") >= 0 && report.indexOf("mm7app-inbox , 0 ") < 0;
            }
        }, 20000));
        Message message = app.receive();
        app.commit();
        return message;
    }

    public void testRoutedMmsReachesTheMmscAndTheSubmitRspComesBack() throws Exception {
        Message mms = MessageFactory.createMessage();
        mms.setPropertySetArray(Prop.FROM, new Address[] {new MMSAddress(0, MMSAddress.TORA.SHORTCODE, "7800").toAddress()});
        mms.setPropertySetArray(Prop.TO, new Address[] {new MMSAddress(0, MMSAddress.TORA.NUMBER, "44778000001").toAddress()});
        mms.setString(Prop.MESSAGE_ID, "mms-1");
        mms.setInt(MM7Prop.MESSAGE_TYPE, 0);
        mms.setString(MM7Prop.TRANSACTION_ID, "t-1");
        mms.setString(Prop.SUBJECT, "Greeting");
        mms.setString(Prop.CONTENT_TYPE, "text/plain");
        mms.setString(Prop.TEXT_CONTENT, "Hello handset");
        // sent while the MMSC is down: the initiator retries after 5 s until it is back
        mmsc.stop();
        assertEquals(0, app.send(mms).length);
        app.commit();
        Thread.sleep(1000);
        mmsc = new StandInMMSC(8090);

        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() { return !mmsc.submits.isEmpty(); }
        }, 20000));
        StandInMMSC.Submit submit = (StandInMMSC.Submit) mmsc.submits.get(0);
        assertEquals("t-1", submit.transactionID);
        assertEquals("[To Number 44778000001]", submit.recipients.toString());
        assertEquals("Greeting", submit.subject);
        assertEquals("Hello handset", submit.text);

        // the SubmitRsp comes back to the sender, correlated with the message
        Message rsp = next();
        assertEquals(1, rsp.getInt(MM7Prop.MESSAGE_TYPE));
        assertEquals("t-1", rsp.getString(MM7Prop.TRANSACTION_ID));
        assertEquals(submit.messageID, rsp.getString(Prop.MESSAGE_ID));
        assertEquals("mms-1", rsp.getStringArray(Prop.CORRELATION_ID)[0]);
        assertEquals(1000, rsp.getInt(Prop.DELIVERY_STATUS_REASON_CODE));
    }

    public void testMmsInItsCharsetReachesTheMmsRecipientsOnly() throws Exception {
        String text = "\u041f\u0440\u0438\u0432\u0435\u0442";
        Message mms = MessageFactory.createMessage();
        mms.setPropertySetArray(Prop.FROM, new Address[] {new MMSAddress(0, MMSAddress.TORA.SHORTCODE, "7800").toAddress()});
        mms.setPropertySetArray(Prop.TO, new Address[] {new SMSAddress("44770009996", 1, 1).toAddress(),
            new MMSAddress(0, MMSAddress.TORA.NUMBER, "44778000002").toAddress()});
        mms.setInt(MM7Prop.MESSAGE_TYPE, 0);
        mms.setString(MM7Prop.TRANSACTION_ID, "t-2");
        mms.setString(Prop.CONTENT_TYPE, "text/plain");
        mms.setString(Prop.CHARACTER_SET, "windows-1251");
        mms.setString(Prop.TEXT_CONTENT, text);
        app.send(mms);
        app.commit();

        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() { return !mmsc.submits.isEmpty(); }
        }, 20000));
        StandInMMSC.Submit submit = (StandInMMSC.Submit) mmsc.submits.get(0);
        assertEquals("[To Number 44778000002]", submit.recipients.toString());
        assertEquals(text, submit.text);
        assertEquals("t-2", next().getString(MM7Prop.TRANSACTION_ID));
    }

    public void testBinaryMmsLeavesNoTemporaryFile() throws Exception {
        Message mms = MessageFactory.createMessage();
        mms.setPropertySetArray(Prop.FROM, new Address[] {new MMSAddress(0, MMSAddress.TORA.SHORTCODE, "7800").toAddress()});
        mms.setPropertySetArray(Prop.TO, new Address[] {new MMSAddress(0, MMSAddress.TORA.NUMBER, "44778000003").toAddress()});
        mms.setInt(MM7Prop.MESSAGE_TYPE, 0);
        mms.setString(MM7Prop.TRANSACTION_ID, "t-3");
        mms.setString(Prop.CONTENT_TYPE, "image/jpeg");
        mms.setBytes(Prop.BINARY_CONTENT, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        mms.setString(MMSProp.FILE_NAME, "agoraphoto.jpg");
        app.send(mms);
        app.commit();

        assertEquals("t-3", next().getString(MM7Prop.TRANSACTION_ID));
        assertEquals(1, mmsc.submits.size());
        String[] left = new File(System.getProperty("java.io.tmpdir")).list(new FilenameFilter() {
            public boolean accept(File dir, String name) { return name.startsWith("agoraphoto"); }
        });
        assertEquals(0, left.length);
    }

    public void testMmscRequestsArriveAndAreAnswered() throws Exception {
        StandInMMSC.Reply reply = StandInMMSC.deliver(RESPONDER, "44778000001", "7800", "Hi", "Hello VASP");
        assertEquals("DeliverRsp 1000", reply.method + " " + reply.statusCode);
        Message deliver = next();
        assertEquals(2, deliver.getInt(MM7Prop.MESSAGE_TYPE));
        assertEquals("Hi", deliver.getString(Prop.SUBJECT));
        assertEquals("Hello VASP", deliver.getPropertySetArrayReadOnly(Prop.MULTIPART_CONTENT)[0].getString(Prop.TEXT_CONTENT));

        // reports name their recipient in the 3GPP form, <Recipient><ShortCode>7800</ShortCode></Recipient>
        reply = StandInMMSC.deliveryReport(RESPONDER, "mmsc-1", "7800", "44778000001", "Retrieved");
        assertEquals("DeliveryReportRsp 1000", reply.method + " " + reply.statusCode);
        Message report = next();
        assertEquals(8, report.getInt(MM7Prop.MESSAGE_TYPE));
        assertEquals("mmsc-1", report.getString(Prop.MESSAGE_ID));
        assertEquals(9, report.getInt(Prop.DELIVERY_STATUS));

        reply = StandInMMSC.readReply(RESPONDER, "mmsc-1", "7800", "44778000001", "Read");
        assertEquals("ReadReplyRsp 1000", reply.method + " " + reply.statusCode);
        Message readReply = next();
        assertEquals(10, readReply.getInt(MM7Prop.MESSAGE_TYPE));
        assertEquals(4, readReply.getInt(Prop.DELIVERY_STATUS));
    }

    public void testRequestThatIsNoSoapGetsAFaultWithAValidStatusLine() throws Exception {
        Socket socket = new Socket("localhost", 8091);
        try {
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(("POST /mm7 HTTP/1.1\r\nHost: localhost:8091\r\nAuthorization: Basic "
                + Base64.getEncoder().encodeToString("mmsc:secret".getBytes()) + "\r\n"
                + "Content-Type: text/xml\r\nContent-Length: 4\r\n\r\n<x/>").getBytes());
            socket.shutdownOutput();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            assertEquals("HTTP/1.1 200 OK", in.readLine());
            StringBuffer reply = new StringBuffer();
            for (String line = in.readLine(); line != null; line = in.readLine())
                reply.append(line);
            assertTrue(reply.toString(), reply.indexOf("<StatusCode>4004</StatusCode>") >= 0);
        } finally {
            socket.close();
        }
    }

    public void testResponderStopsWhileAConnectionIsIdle() throws Exception {
        final MM7Responder responder = (MM7Responder) ServerConfig.getServerConfig().getServiceManagerConfig()
            .openServiceGroup("connectors").openService("MM7Responder").getPlugin();
        Socket idle = new Socket("localhost", 8091);
        try {
            assertTrue(TestServer.waitFor(new TestServer.Condition() {
                public boolean holds() { return listenerRunning(); }
            }, 10000));
            Thread stopper = new Thread() {
                public void run() { responder.stop(); }
            };
            stopper.start();
            stopper.join(10000);
            assertFalse("stop hangs", stopper.isAlive());
            assertFalse(listenerRunning());
        } finally {
            idle.close();
            responder.start();
        }
        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() { return responder.getServiceState() == 2; }
        }, 10000));
    }

    private static boolean listenerRunning() {
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++)
            if (threads[i].getName().equals("MM7 Connection Listener"))
                return true;
        return false;
    }
}
