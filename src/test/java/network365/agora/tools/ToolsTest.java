/*
 * Runs the console tools CreateMQ, SwitchMqServer and PostInstall in child JVMs through runJava,
 * with their answers fed as lines on standard input, and checks the files they write. runJava
 * stores the child's exit code in a field that the test reads right after the call.
 * AgoraVersionTagConstructor runs in the test's own JVM on a copy of Version.java. Each test works
 * in its own TemporaryFolder, apart from CreateMQ, which runs in src/ so that it finds the
 * templates.
 */
package network365.agora.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import network365.agora.ChildJvm;

/**
 * The console tools as their users run them. Tools that call System.exit run in a child JVM with
 * the answers on its standard input.
 */
public class ToolsTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the files of one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by each runJava call and read by the caller afterwards, so it holds the exit code of the
     * most recent child only.
     */
    private int exitCode;

    /** Runs mainClass in a child JVM in directory dir and returns its output. */
    private String runJava(File dir, String input, String[] jvmArgs, String mainClass, String... args) throws Exception {
        // A timed-out child throws before exitCode is set, so a tool left waiting for more input
        // fails the test instead of leaving a stale exit code.
        ChildJvm child = new ChildJvm(dir, null, input, jvmArgs, mainClass, args);
        if (child.timedOut)
            throw new AssertionError("timed out: " + mainClass);
        exitCode = child.exitCode;
        return child.output;
    }

    /**
     * Reads the whole file as UTF-8 text for the contains checks.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void createMqSwiftMq21FillsTemplates() throws Exception {
        // The answers are, in order: choice 1, which is the SwiftMQ 2.1 branch by this test's
        // name, then the target folder, the router name, the port, the admin user and the
        // password. Each of them must then appear in the files that are filled in.
        File mq = new File(tmp.getRoot(), "mq");
        // CreateMQ reads ../templates, so it runs from a folder beside templates/.
        String out = runJava(new File("src").getAbsoluteFile(), "1\n" + mq + "\nrouterA\n4100\nadminX\nsecretY\n",
                new String[0], "network365.agora.tools.CreateMQ");
        assertEquals(out, 0, exitCode);
        String config = read(new File(mq, "conf/routerconfig.xml"));
        assertTrue(config, config.contains("<router name=\"routerA\">"));
        assertTrue(config, config.contains("port=\"4100\""));
        assertTrue(config, config.contains("<user name=\"adminX\" group=\"agora-servers\" password=\"secretY\"/>"));
        // No ${ left in the config means that every placeholder of the template was replaced.
        assertFalse(config, config.contains("${"));
        assertTrue(read(new File(mq, "scripts/smqr.sh")).contains("router routerA (port 4100, administrator adminX)"));
        // The filled file takes the place of its tpl. template, which must be gone afterwards.
        assertFalse(new File(mq, "conf/tpl.routerconfig.xml").exists());
    }

    @Test
    public void createMqSwiftMq50StopsWithoutLicensedDistribution() throws Exception {
        // Choice 2 must stop the tool with exit status 255 and the licence message before it asks
        // for a server directory.
        String out = runJava(new File("src").getAbsoluteFile(), "2\n", new String[0], "network365.agora.tools.CreateMQ");
        assertEquals(out, 255, exitCode);
        assertTrue(out, out.contains("requires access to a licensed SwiftMQ 5.0 distribution"));
        assertFalse(out, out.contains("Enter the JMS server directory"));
    }

    @Test
    public void switchMqServerPointsQueueServerPluginAtChosenVersion() throws Exception {
        File install = tmp.newFolder("install");
        File buildFile = new File(install, "build.xml");
        // build.xml is copied into the install folder, and its path is passed as the tool's
        // argument.
        Files.copy(new File("build.xml").toPath(), buildFile.toPath());
        File plugins = new File(install, "conf/plugins.xml");
        plugins.getParentFile().mkdirs();
        // The plugins file starts on the 2.1 service class, so the first switch has something to
        // change.
        Files.write(plugins.toPath(), ("<plugins><services>\n"
                + "  <plugin name=\"QueueServer\" class=\"network365.agora.services.queueservers.SwiftMq21Service\"/>\n"
                + "</services></plugins>\n").getBytes("UTF-8"));
        // A fake 5.0 distribution holds only jars/client.jar with three bytes; after the switch it
        // must appear as lib/client.jar in the install folder.
        File dist = tmp.newFolder("swiftmq50");
        new File(dist, "jars").mkdir();
        Files.write(new File(dist, "jars/client.jar").toPath(), new byte[] {1, 2, 3});

        // Y confirms, then 5.0 is the version and dist is the distribution folder.
        String out = runJava(install, "Y\n5.0\n" + dist + "\n", new String[0], "network365.agora.tools.SwitchMqServer", buildFile.getPath());
        assertTrue(out, out.contains("Successfully switched SwiftMQ version to 5.0."));
        assertTrue(read(plugins), read(plugins).contains("class=\"network365.agora.services.queueservers.SwiftMq50Service\""));
        assertTrue(new File(install, "lib/client.jar").isFile());

        // Switching back to 2.1 is given no distribution folder, and the plugin class must return
        // to the 2.1 service.
        out = runJava(install, "Y\n2.1\n", new String[0], "network365.agora.tools.SwitchMqServer", buildFile.getPath());
        assertTrue(out, out.contains("Successfully switched SwiftMQ version to 2.1."));
        assertTrue(read(plugins), read(plugins).contains("class=\"network365.agora.services.queueservers.SwiftMq21Service\""));
    }

    @Test
    public void versionTagConstructorBumpsProjectVersionFile() throws Exception {
        // Works on a copy, so the project's own Version.java is not bumped by the test.
        File version = new File(tmp.getRoot(), "Version.java");
        Files.copy(new File("src/main/java/network365/agora/Version.java").toPath(), version.toPath());
        File tag = new File(tmp.getRoot(), "cvstag.properties");
        // Called in this JVM, not through runJava. The arguments are the version file, the
        // properties file to write and the name of the counter to bump.
        AgoraVersionTagConstructor.main(new String[] {version.getPath(), tag.getPath(), "BRANCH_BUILD_NUMBER"});
        String text = read(version);
        // The assertions expect BUILD_NUMBER to be 500 and the bumped branch counter to be 1, and
        // the written cvstag to end in both numbers, as 500-1.
        assertTrue(text, text.contains("protected static int BUILD_NUMBER = 500;"));
        assertTrue(text, text.contains("protected static int BRANCH_BUILD_NUMBER = 1;"));
        Properties props = new Properties();
        FileReader reader = new FileReader(tag);
        props.load(reader);
        reader.close();
        assertEquals("R3-1-500-1", props.getProperty("cvstag"));
    }

    @Test
    public void postInstallCopiesListedEntriesIntoPatchJar() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "lib").mkdir();
        new File(home, "conf").mkdir();
        // The real jmxentries.conf is used, so the entries it lists decide what the patch jar
        // gets.
        Files.copy(new File("conf/jmxentries.conf").toPath(), new File(home, "conf/jmxentries.conf").toPath());
        // Stands in for the host program's weblogic.jar.
        File weblogic = new File(tmp.getRoot(), "weblogic.jar");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(weblogic));
        // Two entries under javax/management and one weblogic class; only the first two are
        // expected in the patch jar.
        String[] names = {"javax/management/ObjectName.class", "weblogic/Server.class", "javax/management/MBeanServer.class"};
        for (int i = 0; i < names.length; i++) {
            jar.putNextEntry(new JarEntry(names[i]));
            jar.write(("content of " + names[i]).getBytes("US-ASCII"));
        }
        jar.close();

        // mdp.home points the installer at home, and the one stdin answer is the path of the jar
        // to copy from.
        String out = runJava(home, weblogic + "\n", new String[] {"-Dmdp.home=" + home}, "network365.agora.install.PostInstall");
        assertEquals(out, 0, exitCode);
        JarFile patch = new JarFile(new File(home, "lib/weblogicjmx.jar"));
        List entries = new ArrayList();
        // Each copied entry must keep its bytes, which are the content of plus its own name.
        for (JarEntry e : Collections.list(patch.entries())) {
            entries.add(e.getName());
            assertEquals("content of " + e.getName(), new String(patch.getInputStream(e).readAllBytes(), "US-ASCII"));
        }
        patch.close();
        // Both the set of entries and their order are checked; the expected order is not the order
        // in which they were written into weblogic.jar.
        assertEquals(Arrays.asList("javax/management/MBeanServer.class", "javax/management/ObjectName.class"), entries);
    }
}
