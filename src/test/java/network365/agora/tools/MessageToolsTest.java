/*
 * Runs each message tool in a child JVM whose working directory is a temporary copy of samples/,
 * so the tools find their .conf files there. The XML sender runs first and its message is then
 * fetched by the XML receiver, so that test depends on the order of the two runs. The stress
 * sender runs with its config rewritten for a short run, and the server's messages.log is polled
 * for its recipient. The trawler runs on a jar built from target/classes, and its tag map must
 * equal the one the XML transcoder ships.
 */
package network365.agora.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import junit.framework.TestCase;

import network365.agora.ChildJvm;
import network365.agora.TestServer;
import network365.agora.api.Prop;

/**
 * The message tools as the README runs them, each in its own JVM, against the server: the XML
 * sender and receiver with the sample files of samples/, the stress sender, and the trawler
 * that makes the tag-name map the XML transcoder reads.
 */
public class MessageToolsTest extends TestCase {

    /**
     * Working directory of every child JVM in a test; setUp makes a new one for each test method.
     */
    private File dir;

    protected void setUp() throws Exception {
        dir = Files.createTempDirectory("tools").toFile();
        // The samples are copied rather than used in place because the tests write into dir: the
        // receiver saves messages there and the stress test rewrites stresstest.conf.
        File[] samples = new File("samples").listFiles();
        for (int i = 0; i < samples.length; i++)
            Files.copy(samples[i].toPath(), new File(dir, samples[i].getName()).toPath());
    }

    public void testXmlSenderAndReceiverCarrySampleMessage() throws Exception {
        TestServer.get(null);
        // sender.conf is a relative path, resolved in dir. The output must contain Stopped: and
        // must not contain Failed to deliver.
        ChildJvm sender = new ChildJvm(dir, null, XMLMessageSender.class.getName(), "sender.conf");
        assertTrue(sender.toString(), sender.output.indexOf("Stopped: ") >= 0);
        assertTrue(sender.toString(), sender.output.indexOf("Failed to deliver") < 0);
        ChildJvm receiver = new ChildJvm(dir, null, XMLMessageReceiver.class.getName(), "receiver.conf");
        assertEquals(receiver.toString(), 0, receiver.exitCode);
        // The receiver's saved files are those named only by digits with .xml, and exactly one
        // must exist. For example, 1234.xml matches, but sender.xml does not.
        File[] saved = dir.listFiles((d, name) -> name.matches("\\d+\\.xml"));
        assertEquals(receiver.toString(), 1, saved.length);
        String xml = new String(Files.readAllBytes(saved[0].toPath()), "UTF-8");
        assertTrue(xml, xml.indexOf("<string name=\"SUBJECT\" id=\"0x8000010\">Hello</string>") >= 0);
        assertTrue(xml, xml.indexOf("<string name=\"ADDRESS\" id=\"0x8100001\">44770000001</string>") >= 0);
        // The receiver must also print the same XML it saved; trim drops whitespace at the ends of
        // the file, which the printed text need not have.
        assertTrue(receiver.output, receiver.output.indexOf(xml.trim()) >= 0);
    }

    public void testStresstestSenderSendsUntilDelayRunsOut() throws Exception {
        final TestServer server = TestServer.get(null);
        // The sample config is loaded, three keys are overridden and it is stored back under the
        // same name, so the child JVM reads the changed copy.
        Properties conf = load(new FileInputStream(new File(dir, "stresstest.conf")));
        conf.setProperty("stms.to", "44770009995");
        conf.setProperty("stms.initialdelay", "20");
        conf.setProperty("stms.delayinterval", "100");
        FileOutputStream out = new FileOutputStream(new File(dir, "stresstest.conf"));
        conf.store(out, null);
        out.close();
        ChildJvm stress = new ChildJvm(dir, null, StresstestMessageSender.class.getName(), "stresstest.conf");
        assertEquals(stress.toString(), 0, stress.exitCode);
        // The expected line follows from the values set above: the initial delay of 20 less the
        // interval of 100 gives -80.
        assertTrue(stress.toString(), stress.output.indexOf("Delay: -80\n") >= 0);
        // Delivery is checked on the server side: waitFor must report true within its limit of
        // 10000, once messages.log names the recipient 44770009995 and the account app2.
        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception {
                return server.log("messages.log").indexOf("Recipients: To:SMS:44770009995 Account: app2") >= 0;
            }
        }, 10000));
    }

    public void testTrawlerMakesShippedTagMap() throws Exception {
        File jar = new File(dir, "agora.jar");
        // Packs target/classes into agora.jar with the JDK's jar tool; inheritIO sends the tool's
        // output to the test's console, and an exit code other than 0 fails the test.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jar").getPath(),
            "cf", jar.getPath(), "-C", "target/classes", ".").inheritIO().start();
        assertEquals(0, p.waitFor());
        // The jar is put ahead of the test classpath. The arguments are a colon-separated package
        // list, the PropertyDefinitions class, -q and the output file, which is written into dir.
        ChildJvm trawler = new ChildJvm(dir, jar.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
            PropertyDefinitionsTrawler.class.getName(),
            "network365.agora.api.extensions.sms:network365.agora.api.extensions.smpp"
            + ":network365.agora.api.extensions.smtp:network365.agora.api.extensions.mm7"
            + ":network365.agora.connector.appsdk.rmi:network365.agora.server:network365.agora.api.server:network365.agora.api",
            "network365.agora.api.PropertyDefinitions", "-q", "map.properties");
        assertEquals(trawler.toString(), 0, trawler.exitCode);
        Properties made = load(new FileInputStream(new File(dir, "map.properties")));
        // The map made now must equal the XMLTagIdMapping.properties resource next to
        // XMLMessageTranscoder. Both sides are compared as Properties, so the order of entries and
        // comments does not matter.
        assertEquals(load(XMLMessageTranscoder.class.getResourceAsStream("XMLTagIdMapping.properties")), made);
        // Each value is the decimal string of the constant in Prop; CONTENT_TYPE is checked by
        // name as one example.
        assertEquals(String.valueOf(Prop.CONTENT_TYPE), made.getProperty("CONTENT_TYPE"));
    }

    /**
     * Closes the stream only after load returns; if load throws, the stream stays open.
     */
    private static Properties load(InputStream in) throws Exception {
        Properties properties = new Properties();
        properties.load(in);
        in.close();
        return properties;
    }
}
