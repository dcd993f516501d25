/*
 * Starts an SmtpPeer on port 2526 that stores mails in a temporary folder, then restarts the
 * shared test server so its SMTP connectors meet that peer. Inbound tests speak SMTP to port 2525,
 * either through the SMTPSender tool in a child JVM or through Dialogue, a line-by-line client
 * that checks each reply code. They then read the resulting message from smtpuser's inbox session.
 * Outbound tests send as smtpuser and poll the peer's stored mails, parsing them with JavaMail,
 * until the expected one appears. Every wait is bounded, so a lost message fails with a message
 * instead of blocking.
 */
package network365.agora.connector.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import network365.agora.ChildJvm;
import network365.agora.TestServer;
import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertySet;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.smtp.SMTPProp;
import network365.agora.utils.Base64;
import peers.SmtpPeer;

/**
 * The SMTP connectors of conf/ in the started server: the responder on 2525 takes mail from
 * SMTPSender and plain SMTP clients for the account smtpuser, the initiator sends what is routed
 * to @mail.example to the SMTP peer on 2526.
 */
public class SMTPConnectorTest {

    private static SmtpPeer peer;
    private static File peerFolder;
    /**
     * One connection serves the whole class; each test opens and closes its own sessions on it.
     */
    private static Connection smtpuser;

    @BeforeClass
    public static void startPeerThenServer() throws Exception {
        peerFolder = Files.createTempDirectory("smtppeer").toFile();
        peer = new SmtpPeer(2526, peerFolder);
        peer.start();
        // A fresh server, so the initiator finds its peer at once (it waits a minute after a
        // failed connect).
        TestServer.stop();
        TestServer.get(null);
        smtpuser = ConnectionFactory.getConnectionFactory(null, null).openConnection("smtpuser", "smtppass");
    }

    @AfterClass
    public static void stopPeer() {
        // Both checks cover a setup that failed before these fields were assigned.
        if (smtpuser != null)
            smtpuser.close();
        if (peer != null)
            peer.stop();
    }

    @Test
    public void senderWithTwoThreadsSendsAllMessagesIntoServer() throws Exception {
        // The assertions treat output as what the tool printed and timedOut as the flag that it
        // did not end.
        ChildJvm sender = new ChildJvm(new File("src/test/resources/smtp"), null, "network365.agora.tools.SMTPSender", "sender.conf");
        String printed = sender.output;
        assertTrue("SMTPSender did not end: " + printed, !sender.timedOut);
        // Any WARN in the printed text fails the test, and the whole text is shown as the failure
        // message.
        assertFalse(printed, printed.contains("WARN"));

        Session inbox = smtpuser.openSession(2, "inbox");
        // Six messages are expected, each committed before the next receive, so each loop takes a
        // new message off the queue.
        for (int i = 0; i < 6; i++) {
            Message msg = receive(inbox);
            assertEquals("sender@mail.example", msg.getPropertySetArrayReadOnly(Prop.FROM)[0].getString(Prop.ADDRESS));
            PropertySet to = msg.getPropertySetArrayReadOnly(Prop.TO)[0];
            assertEquals("smtpuser@mail.example", to.getString(Prop.ADDRESS));
            assertEquals("SMTP", to.getString(Prop.ADDRESS_TYPE));
            assertEquals("two threads", msg.getString(Prop.SUBJECT));
            inbox.commit();
        }
        inbox.close();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // The constructor has already read the 220 greeting.
        Dialogue smtp = new Dialogue();
        smtp.say("EHLO test", "250");
        // AUTH LOGIN carries the user name as an initial response, so the server asks only for the
        // password (334).
        smtp.say("AUTH LOGIN " + Base64.encodeString("smtpuser"), "334");
        // Under SMTP, 535 rejects the credentials and 530 then refuses MAIL on an unauthenticated
        // session.
        smtp.say(Base64.encodeString("wrong"), "535");
        smtp.say("MAIL FROM:<smtpuser@mail.example>", "530");
        smtp.say("QUIT", "221");
    }

    @Test
    public void envelopeDsnOptionsReachTheMessage() throws Exception {
        Dialogue smtp = new Dialogue();
        smtp.login();
        // RET=HDRS is read back below as DSN_FULL_MESSAGE false, and ENVID is read back as
        // DSN_ENVELOPE_ID.
        smtp.say("MAIL FROM:<sender@mail.example> RET=HDRS ENVID=env-7", "250");
        // NOTIFY with SUCCESS is read back as DELIVERY_STATUS_REQUESTED, and the ORCPT address
        // after "rfc822;" is read back as ORIGINAL_ADDRESS.
        smtp.say("RCPT TO:<smtpuser@mail.example> NOTIFY=SUCCESS,FAILURE ORCPT=rfc822;orig@mail.example", "250");
        smtp.say("DATA", "354");
        // Headers, body and the lone dot go out in one write; say appends the final CRLF, so a
        // single 250 answers the whole message.
        smtp.say("To: smtpuser@mail.example\r\nSubject: dsn options\r\n\r\nHello.\r\n.", "250");
        smtp.say("QUIT", "221");

        Session inbox = smtpuser.openSession(2, "inbox");
        Message msg = receive(inbox);
        inbox.commit();
        inbox.close();
        assertEquals("env-7", msg.getString(SMTPProp.DSN_ENVELOPE_ID));
        assertFalse(msg.getBoolean(SMTPProp.DSN_FULL_MESSAGE));
        PropertySet to = msg.getPropertySetArrayReadOnly(Prop.TO)[0];
        assertEquals("smtpuser@mail.example", to.getString(Prop.ADDRESS));
        assertTrue(to.getBoolean(Prop.DELIVERY_STATUS_REQUESTED));
        assertEquals("orig@mail.example", to.getPropertySetReadOnly(Prop.ORIGINAL_ADDRESS).getString(Prop.ADDRESS));
    }

    @Test
    public void routedMessageReachesPeerAsMail() throws Exception {
        Message msg = MessageFactory.createMessage();
        msg.setPropertySetArray(Prop.FROM, new Address[] {smtpAddress("smtpuser@mail.example", null)});
        // a display name outside ASCII, which the mail header carries encoded
        msg.setPropertySetArray(Prop.TO, new Address[] {smtpAddress("alice@mail.example", "Zo\u00eb Example")});
        // nanoTime makes the subject unique, so the poll below picks this mail out from any others
        // in the peer folder.
        String subject = "routed " + System.nanoTime();
        msg.setString(Prop.SUBJECT, subject);
        msg.setString(Prop.CONTENT_TYPE, "text/plain");
        msg.setString(Prop.TEXT_CONTENT, "Hello Alice.");
        Session out = smtpuser.openSession(1, null);
        // Zero unrouted recipients means a route took the address.
        assertEquals(0, out.send(msg).length);
        out.commit();
        out.close();

        final String wanted = subject;
        // A one-element array lets the anonymous Condition hand its result back to the test.
        final MimeMessage[] mail = new MimeMessage[1];
        assertTrue("no mail at the peer", TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception {
                // Each poll re-parses every stored file; if several match, the last one scanned is
                // kept.
                File[] files = peer.mails();
                for (int i = 0; i < files.length; i++) {
                    FileInputStream in = new FileInputStream(files[i]);
                    // A JavaMail session with empty properties serves only for parsing here.
                    MimeMessage m = new MimeMessage(javax.mail.Session.getInstance(new Properties()), in);
                    in.close();
                    if (wanted.equals(m.getSubject()))
                        mail[0] = m;
                }
                return mail[0] != null;
            }
        }, 30000));
        assertEquals("<alice@mail.example>", mail[0].getHeader("X-Envelope-To")[0]);
        InternetAddress to = (InternetAddress) mail[0].getRecipients(javax.mail.Message.RecipientType.TO)[0];
        assertEquals("alice@mail.example", to.getAddress());
        // getPersonal decodes the encoded display name back into the non-ASCII original.
        assertEquals("Zo\u00eb Example", to.getPersonal());
        assertEquals("smtpuser@mail.example", ((InternetAddress) mail[0].getFrom()[0]).getAddress());
        assertEquals("Hello Alice.", ((String) mail[0].getContent()).trim());
    }

    @Test
    public void relayedDeliveryReportKeepsLastAttemptDate() throws Exception {
        // The Last-Attempt-Date is rewritten to another zone offset, with the hour moved by that
        // offset, so the text changes but the instant does not.
        String report = new String(Files.readAllBytes(new File("samples/smtp/report1.mime").toPath()), "US-ASCII")
            .replace("Last-Attempt-Date: Mon, 2 Mar 2026 10:00:05 +0000", "Last-Attempt-Date: Mon, 2 Mar 2026 11:00:05 +0100");
        Dialogue smtp = new Dialogue();
        smtp.login();
        smtp.say("MAIL FROM:<mailer-daemon@mail.example>", "250");
        smtp.say("RCPT TO:<alice@mail.example>", "250");
        smtp.say("DATA", "354");
        // The sample has bare LF line ends, which SMTP DATA needs as CRLF; the final "." goes on
        // its own line after the report's last line break.
        smtp.say(report.replace("\n", "\r\n") + ".", "250");
        smtp.say("QUIT", "221");

        final String[] dsn = new String[1];
        assertTrue("no report at the peer", TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception {
                File[] files = peer.mails();
                for (int i = 0; i < files.length; i++) {
                    String mail = new String(Files.readAllBytes(files[i].toPath()), "US-ASCII");
                    // The relayed report is recognised by its Final-Recipient field.
                    if (mail.indexOf("Final-Recipient: rfc822;bob@mail.example") >= 0)
                        dsn[0] = mail;
                }
                return dsn[0] != null;
            }
        }, 30000));
        // Java's "." stops at line terminators, so group 1 is the rest of that header line only.
        Matcher date = Pattern.compile("Last-Attempt-Date: (.*)").matcher(dsn[0]);
        assertTrue(dsn[0], date.find());
        // the same instant, in whatever zone the gateway writes it
        assertEquals(1772445605000L, new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(date.group(1).trim()).getTime());
    }

    private static Address smtpAddress(String address, String name) {
        Address a = MessageFactory.createAddress();
        a.setString(Prop.ADDRESS_TYPE, "SMTP");
        a.setString(Prop.ADDRESS, address);
        // The friendly name is set only when one is given, so a null name leaves the property
        // absent.
        if (name != null)
            a.setString(SMTPProp.SMTP_FRIENDLYNAME, name);
        return a;
    }

    /** Receives with a bounded wait: the session is closed if nothing comes. */
    private static Message receive(final Session session) throws Exception {
        // receive runs on its own thread so get can give up after 30 s; the session is then
        // closed, and an AssertionError is thrown.
        FutureTask task = new FutureTask(new Callable() {
            public Object call() throws Exception { return session.receive(); }
        });
        new Thread(task).start();
        try {
            return (Message) task.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            session.close();
            throw new AssertionError("no message arrived");
        }
    }

    /** A plain SMTP client on the responder's port. */
    private static class Dialogue {
        private final Socket socket;
        private final BufferedReader in;
        private final OutputStream out;

        Dialogue() throws Exception {
            socket = new Socket("localhost", 2525);
            // Each readLine waits at most 30 s, then throws a timeout exception.
            socket.setSoTimeout(30000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            out = socket.getOutputStream();
            // Reads the greeting; every later reply is read by say.
            reply("220");
        }

        /** EHLO and AUTH LOGIN as smtpuser. */
        void login() throws Exception {
            say("EHLO test", "250");
            say("AUTH LOGIN", "334");
            say(Base64.encodeString("smtpuser"), "334");
            say(Base64.encodeString("smtppass"), "235");
        }

        void say(String line, String code) throws Exception {
            // say appends CRLF; a payload with embedded CRLFs, such as DATA content, goes out as
            // one write.
            out.write((line + "\r\n").getBytes("US-ASCII"));
            out.flush();
            reply(code);
            // After 221 the dialogue is over, so the socket is closed here.
            if (code.equals("221"))
                socket.close();
        }

        private void reply(String code) throws Exception {
            String line;
            // A '-' in the fourth position marks a continuation line; for example,
            // "250-PIPELINING" is skipped and "250 HELP" ends the reply.
            do {
                line = in.readLine();
                assertTrue("connection closed", line != null);
            } while (line.length() > 3 && line.charAt(3) == '-');
            // The code must be followed by a space, so "2500" or a continuation line never passes
            // as "250".
            assertTrue(line, line.startsWith(code + " "));
        }
    }
}
