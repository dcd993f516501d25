/*
 * Each test sends a message as one account through a sending session and checks which recipient
 * addresses come back unrouted. It then waits, through the queue server's report, until one
 * message sits on the receiving account's queue, and takes that message off. The address acceptors
 * decide which queue each address reaches; the parity test switches to the "parity" configuration.
 * The log tests poll the server's log files with a regex until a matching line appears.
 */
package network365.agora.server;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import network365.agora.TestServer;
import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.Tag;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.services.queueservers.SwiftMq50Service;

/**
 * Routing by the address acceptors of conf/accounts.xml, the charge sender filter and the
 * message and charge log services, through the server's own sessions as its connectors use them.
 */
public class RoutingTest extends TestCase {

    private TestServer server;

    protected void setUp() throws Exception {
        server = TestServer.get(null);
    }

    public void testNumberRangeTakesItsNumbersOfItsTonOnly() throws Exception {
        // The same number is sent with TON 1 and TON 2; only one copy is routed, and the other
        // comes back unrouted.
        assertUnrouted(send("app2", sms("44770004999", 1), sms("44770004999", 2)), "44770004999");
        assertReceived("app1", "inbox");
    }

    public void testNumberSetTakesListedNumbersOnly() throws Exception {
        // Of the two numbers, only the first is routed to app2's inbox.
        assertUnrouted(send("app1", sms("44770005002", 1), sms("44770005003", 1)), "44770005003");
        assertReceived("app2", "inbox");
    }

    public void testExactMatchTakesItsAddressOnly() throws Exception {
        assertUnrouted(send("app2", address("SMTP", "app1@app.example"), address("SMTP", "app9@app.example")),
            "app9@app.example");
        assertReceived("app1", "inbox");
    }

    public void testAddressTypeTakesItsTypeOnly() throws Exception {
        // The CONNECTOR-type address is routed to app2; the FAX one comes back unrouted.
        assertUnrouted(send("app1", address("CONNECTOR", "anything"), address("FAX", "anything")), "anything");
        assertReceived("app2", "inbox");
    }

    public void testLastDigitMatchSplitsByParity() throws Exception {
        server = TestServer.get("parity");
        // One number ending in an even digit and one ending in an odd digit each reach their own
        // queue; the SMTP address is taken by neither.
        assertUnrouted(send("app3", sms("44770009998", 1), sms("44770009997", 1), address("SMTP", "x@app.example")),
            "x@app.example");
        assertReceived("app3", "even");
        assertReceived("app3", "odd");
    }

    public void testDateArrayKeepsItsOrderOnTheQueue() throws Exception {
        // A multi-valued date tag; the list comparison below fails if the queue reorders the
        // values.
        int tag = Tag.makeMvTag(Tag.Type.DATE, Tag.Domain.APPLICATION, 1);
        Date[] dates = {new Date(1000000000000L), new Date(2000000000000L)};
        Message message = message(sms("44770000004", 1));
        message.setDateArray(tag, dates);
        assertUnrouted(send("app2", message));
        assertEquals(Arrays.asList(dates), Arrays.asList(assertReceived("app1", "inbox").getDateArray(tag)));
    }

    public void testChargeSenderWritesCdrLine() throws Exception {
        Message message = message(sms("44770000002", 1));
        // The message's originator is this number with TON 2, which appears in the CDR number
        // field.
        message.setPropertySetArray(Prop.FROM, new Address[] {sms("44770009005", 2)});
        assertUnrouted(send("app1", message));
        assertReceived("app1", "inbox");
        // 0,<sequence>,<service id>,<name>,<category>,<TBCD time>,<TON><NPI><length><TBCD number>,<units>,<info>&
        Matcher cdr = awaitLogLine("cdr.log", "0,\\d+,100,AppSdk,1,(\\d{14}),21114477009000F5,1,sent by app1&");
        // The time field is stored with digit pairs swapped, so it is swapped back before parsing.
        String time = swapPairs(cdr.group(1));
        long age = System.currentTimeMillis() - new SimpleDateFormat("yyyyMMddHHmmss").parse(time).getTime();
        // Allows 2 s of clock skew ahead and up to 60 s of delay before the line is written.
        assertTrue(time, age > -2000 && age < 60000);
    }

    public void testMessageLogWritesRoutedAndUnroutableMessages() throws Exception {
        Message message = message(sms("44770000003", 1), sms("44770009996", 1));
        message.setString(Prop.SUBJECT, "logged");
        assertUnrouted(send("app2", message), "44770009996");
        assertReceived("app1", "inbox");
        // The same recipient list appears in both log lines, once for the routed outcome and once
        // for the unroutable one.
        String recipients = " Recipients: To:SMS:44770000003, To:SMS:44770009996 Account: app2<";
        awaitLogLine("messages.log", "Reason: Message sent\\. .*" + recipients);
        awaitLogLine("messages.log", "Reason: No route for message recipients\\. .*" + recipients);
        String log = server.log("messages.log");
        // The log also holds the message's properties, including the subject.
        assertTrue(log, log.indexOf("<string name=\"SUBJECT\" id=\"0x8000010\">logged</string>") >= 0);
    }

    private static Address sms(String number, int ton) {
        return new SMSAddress(number, ton, 1).toAddress();
    }

    private static Address address(String type, String value) {
        Address address = MessageFactory.createAddress();
        address.setString(Prop.ADDRESS_TYPE, type);
        address.setString(Prop.ADDRESS, value);
        return address;
    }

    private static Message message(Address... to) {
        Message message = MessageFactory.createMessage();
        message.setString(Prop.CONTENT_TYPE, "text/plain");
        message.setPropertySetArray(Prop.TO, to);
        return message;
    }

    private static Address[] send(String account, Address... to) throws Exception {
        return send(account, message(to));
    }

    /** Sends the message as the account, commits, and returns the recipients nothing took. */
    private static Address[] send(String account, Message message) throws Exception {
        Connection connection = ConnectionFactory.getConnectionFactory(null, null).openConnection(account, "secret");
        Session session = connection.openSession(1, null);
        // send returns the recipients nothing took; the commit comes before close so the message
        // leaves the session.
        Address[] unrouted = session.send(message);
        session.commit();
        session.close();
        connection.close();
        return unrouted;
    }

    private static void assertUnrouted(Address[] unrouted, String... addresses) throws Exception {
        // The unrouted array must match the expected addresses in count and in order.
        assertEquals(addresses.length, unrouted.length);
        for (int i = 0; i < addresses.length; i++)
            assertEquals(addresses[i], unrouted[i].getString(Prop.ADDRESS));
    }

    /** Waits until one message is on the account's queue, then takes it off and returns it. */
    private Message assertReceived(String account, String queue) throws Exception {
        // The QueueServer plugin of the core group, whose report text lists each queue as
        // "<account>-<queue> , <count>".
        final SwiftMq50Service mq = (SwiftMq50Service) ServerConfig.getServerConfig().getServiceManagerConfig()
            .openServiceGroup("core").openService("QueueServer").getPlugin();
        // For app1 and inbox this finds "app1-inbox , 1" only at the start or after whitespace,
        // and \b rejects ", 10".
        final Pattern count = Pattern.compile("(^|\\s)" + account + "-" + queue + " , 1\\b");
        assertTrue(account + "-" + queue, TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception { return count.matcher((String) mq.report()).find(); }
        }, 10000));
        Connection connection = ConnectionFactory.getConnectionFactory(null, null).openConnection(account, "secret");
        Session session = connection.openSession(2, queue);
        Message received = session.receive();
        assertNotNull(received);
        session.commit();
        session.close();
        connection.close();
        return received;
    }

    /** Waits for a line of the log file that the pattern finds and returns its match. */
    private Matcher awaitLogLine(final String log, String regex) throws Exception {
        // The matcher starts on empty input and is reset onto a fresh read of the log on each
        // poll.
        final Matcher line = Pattern.compile(regex).matcher("");
        assertTrue(regex, TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception { return line.reset(server.log(log)).find(); }
        }, 10000));
        // Returned after a successful find, so callers can read its groups.
        return line;
    }

    /** TBCD keeps each pair of digits swapped. */
    private static String swapPairs(String digits) {
        StringBuffer plain = new StringBuffer();
        // Steps two digits at a time and drops a trailing odd digit; for example, "2103" becomes
        // "1230".
        for (int i = 0; i + 1 < digits.length(); i += 2)
            plain.append(digits.charAt(i + 1)).append(digits.charAt(i));
        return plain.toString();
    }
}
