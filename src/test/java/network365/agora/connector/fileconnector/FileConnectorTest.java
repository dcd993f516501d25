/*
 * Exercises the test server's file connector in both directions. A file dropped into files/inbound
 * must vanish and reappear as a file in files/outbound. Messages sent through a connection must
 * also be written there. Outbound files are matched by recipient number, awaited by polling, read
 * and then deleted. Each test therefore first clears files an earlier run left for its number.
 */
package network365.agora.connector.fileconnector;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;

import junit.framework.TestCase;

import network365.agora.TestServer;
import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.sms.SMSAddress;

/**
 * The file connector of conf/ (folders files/inbound and files/outbound, here under the test
 * server's home, numbers 4477700xxxx routed to its queue) in the started server.
 */
public class FileConnectorTest extends TestCase {

    /**
     * The expected file texts end their lines with the platform separator and are compared
     * exactly.
     */
    private static final String NL = System.getProperty("line.separator");

    public void testDroppedFileIsSentAndTheRoutedMessageWrittenAsFile() throws Exception {
        // Getting the server first ensures it is running with the shipped conf/ before its folders
        // are used.
        File inbound = new File(TestServer.get(null).home, "files/inbound");
        clearOutbound("44777000102");
        File dropped = new File(inbound, "test.txt");
        // The file is written under a .tmp name and then renamed, so test.txt appears only once
        // its content is complete.
        File tmp = new File(inbound, "test.tmp");
        Files.write(tmp.toPath(), ("From: SMS:44777000101" + NL + "To: SMS:44777000102" + NL + "Hello file" + NL).getBytes());
        // renameTo returns false on failure, which would otherwise go unnoticed.
        assertTrue(tmp.renameTo(dropped));

        // The outbound file must match the dropped file's From, To and body lines exactly.
        assertEquals("From: SMS:44777000101" + NL + "To: SMS:44777000102" + NL + "Hello file" + NL,
            awaitOutbound("44777000102"));
        // Checked after the outbound file appears, by which time the connector has removed the
        // file it picked up.
        assertFalse(dropped.exists());
    }

    public void testMessageWithoutContentTypeIsDiscardedAndTheNextWritten() throws Exception {
        TestServer.get(null);
        clearOutbound("44777000104");
        // This message gets no CONTENT_TYPE; the test expects it to be discarded without holding
        // up the next one.
        Message untyped = message("44777000103");
        Message plain = message("44777000104");
        plain.setString(Prop.CONTENT_TYPE, "text/plain");
        plain.setString(Prop.TEXT_CONTENT, "after the untyped one");

        // Logs in with the same app1 account that AppSdkClient uses.
        Connection connection = ConnectionFactory.getConnectionFactory(null, null).openConnection("app1", "secret");
        // Mode 1 opens a sending session, with no queue name, as AppSdkClient does.
        Session session = connection.openSession(1, null);
        session.send(untyped);
        session.send(plain);
        // Both sends take effect at the commit, so the outbound file can only be awaited after it.
        session.commit();
        session.close();
        connection.close();

        // Only the end is compared, because the file starts with the From and To header lines.
        assertTrue(awaitOutbound("44777000104").endsWith("after the untyped one" + NL));
    }

    private static Message message(String to) {
        Message message = MessageFactory.createMessage();
        // The sender is the same number, 44777000101, as in the dropped file of the first test.
        message.setPropertySetArray(Prop.FROM, new Address[] {new SMSAddress("44777000101", 1, 1).toAddress()});
        message.setPropertySetArray(Prop.TO, new Address[] {new SMSAddress(to, 1, 1).toAddress()});
        return message;
    }

    /** Deletes the outbound files of an earlier run for this recipient. */
    public static void clearOutbound(String number) throws Exception {
        // listFiles returns null when the folder does not exist, hence the null check in the loop.
        File[] files = outbound(number);
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
    }

    /** Waits for the file the connector writes for this recipient, returns its text and deletes it. */
    public static String awaitOutbound(final String number) throws Exception {
        // Polls for up to 20000 ms until at least one file matches; on timeout, the assertion
        // message names the number.
        assertTrue("no outbound file for " + number, TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception {
                File[] files = outbound(number);
                return files != null && files.length > 0;
            }
        }, 20000));
        // Only the first match is consumed, which is why clearOutbound removes leftovers first.
        File file = outbound(number)[0];
        String text = new String(Files.readAllBytes(file.toPath()));
        // Deleting the file means a later wait for the same number sees only newly written files.
        file.delete();
        return text;
    }

    private static File[] outbound(final String number) throws Exception {
        // Goes through TestServer.get(null), so a call may start the server if none is running.
        return new File(TestServer.get(null).home, "files/outbound").listFiles(new FileFilter() {
            public boolean accept(File f) {
                // The trailing underscore keeps number 4477700010 from matching files of
                // 44777000102, since the character after the prefix is 2, not an underscore.
                return f.getName().startsWith(number + "_") && f.getName().endsWith(".txt");
            }
        });
    }
}
