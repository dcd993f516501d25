package network365.agora.connector.http;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import network365.agora.TestServer;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.connector.fileconnector.FileConnectorTest;
import network365.agora.server.ServerConfig;
import network365.agora.server.ServiceConfig;
import peers.http.HttpEndpoint;

/**
 * The HTTP initiator of conf/ (numbers 4477600xxxx routed to its queue, XML posts to
 * localhost:8081) in the started server, with the endpoint stand-in as its HTTP server.
 * Replies to 4477700xxxx come back out through the file connector.
 */
public class HttpInitiatorTest extends TestCase {

    private HttpEndpoint endpoint;

    protected void setUp() throws Exception {
        TestServer.get(null);
        endpoint = new HttpEndpoint(8081);
    }

    protected void tearDown() {
        endpoint.stop();
    }

    private static void send(String from, String to, String text, String id) throws Exception {
        Message message = MessageFactory.createMessage();
        List list = new ArrayList();
        list.add(new SMSAddress(from).toAddress());
        message.setFromList(list);
        list = new ArrayList();
        String[] numbers = to.split(" ");
        for (int i = 0; i < numbers.length; i++)
            list.add(new SMSAddress(numbers[i]).toAddress());
        message.setToList(list);
        message.setString(Prop.MESSAGE_ID, id);
        message.setString(Prop.CONTENT_TYPE, "text/plain");
        message.setString(Prop.TEXT_CONTENT, text);
        Connection connection = ConnectionFactory.getConnectionFactory(null, null).openConnection("fileconnector", "password");
        Session session = connection.openSession(1, null);
        assertEquals(0, session.send(message).length);
        session.commit();
        session.close();
        connection.close();
    }

    public void testPostedMessageIsAnsweredByAReplyIntoTheServer() throws Exception {
        FileConnectorTest.clearOutbound("44777000201");
        send("44777000201", "44776000201", "ping", "http-reply-1");
        String nl = System.getProperty("line.separator");
        assertEquals("From: SMS:44776000201" + nl + "To: SMS:44777000201" + nl + "Re: ping" + nl,
            FileConnectorTest.awaitOutbound("44777000201"));
    }

    public void testPlainFormatRepliesComeFromEachRecipient() throws Exception {
        ServiceConfig service = ServerConfig.getServerConfig().getServiceManagerConfig()
            .openServiceGroup("connectors").openService("HttpInitiator");
        service.stop();
        service.setAttribute("HttpContentFormat", new Integer(1));
        service.start();
        try {
            FileConnectorTest.clearOutbound("44777000401");
            send("44777000401", "44776000401 44776000402", "ping", "http-plain-1");
            String replies = FileConnectorTest.awaitOutbound("44777000401") + FileConnectorTest.awaitOutbound("44777000401");
            assertTrue(replies, replies.indexOf("From: SMS:44776000401") >= 0 && replies.indexOf("From: SMS:44776000402") >= 0);
        } finally {
            service.stop();
            service.setAttribute("HttpContentFormat", new Integer(0));
            service.start();
        }
    }

    public void testPermanentFailureSendsNonDeliveryReportToSender() throws Exception {
        send("44776000301", "44776000302", "STATUS 404", "http-ndr-1");
        // the report goes to the sender, whose number routes back to the initiator and is posted
        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() {
                synchronized (endpoint.received()) {
                    for (int i = 0; i < endpoint.received().size(); i++) {
                        String body = endpoint.received().get(i);
                        if (body.indexOf("message/delivery-status") >= 0 && body.indexOf("http-ndr-1") >= 0
                                && body.indexOf("44776000301") >= 0 && body.indexOf("44776000302") >= 0)
                            return true;
                    }
                    return false;
                }
            }
        }, 20000));
    }
}
