package network365.agora;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import network365.agora.server.agent.Agent;

/**
 * Runs the server in the test JVM as Main does: the sample configuration of conf/ is copied
 * into a fresh home folder (with the files of src/test/resources/<overlay>/ laid over it), then
 * the Agent loads it and starts. Test classes asking for the same overlay share one running
 * server; another overlay stops it and starts a new one. Servers of test JVMs on this machine
 * take turns through a file lock, since they use the same ports. The last server is stopped
 * when the run ends (Stopper, a listener of the pom's surefire set-up), while the broker is up.
 */
public class TestServer {

    private static RandomAccessFile lockFile;
    private static TestServer current;

    public final File home;
    public final Agent agent;
    private final String overlay;

    private TestServer(String overlay) throws Exception {
        this.overlay = overlay;
        home = Files.createTempDirectory("agora").toFile();
        File conf = new File(home, "conf");
        conf.mkdirs();
        copyXml(new File("conf"), conf);
        if (overlay != null)
            copyXml(new File("src/test/resources", overlay), conf);
        File services = new File(conf, "services.xml");
        String xml = new String(Files.readAllBytes(services.toPath()));
        Files.write(services.toPath(), xml.replace(">files/", ">" + home.getPath() + "/files/").getBytes());
        System.setProperty("mzone.agora.connectionfactory.classname",
            "network365.agora.server.ConnectionFactoryImpl");
        agent = new Agent();
        agent.setHomeDir(home.getPath());
        agent.setConfigDir(conf.getPath());
        agent.loadConfig();
        agent.start();
    }

    private static void copyXml(File from, File to) throws Exception {
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++)
            if (files[i].isFile())
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The running server for this overlay (null: conf/ as shipped), started if needed.
     */
    public static synchronized TestServer get(String overlay) throws Exception {
        if (current != null && (overlay == null ? current.overlay == null : overlay.equals(current.overlay)))
            return current;
        stop();
        if (lockFile == null) {
            lockFile = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "agora-test-server.lock"), "rw");
            lockFile.getChannel().lock();
        }
        current = new TestServer(overlay);
        return current;
    }

    /** The text of a log file of this server's logs/ folder, empty while it does not exist. */
    public String log(String name) throws Exception {
        File file = new File(home, "logs/" + name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    public static synchronized void stop() {
        if (current != null) {
            current.agent.stop();
            current = null;
        }
    }

    public static class Stopper extends RunListener {
        public void testRunFinished(Result result) {
            stop();
        }
    }

    /**
     * Polls the condition every 50 ms until it holds or the time is up.
     */
    public static boolean waitFor(Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
        return true;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
