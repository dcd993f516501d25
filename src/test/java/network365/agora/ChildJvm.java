package network365.agora;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a child JVM on the test class path, as a user runs a client beside the
 * server (a JVM keeps the first connection factory it makes, so clients of the RMI SDK need
 * their own).
 */
public class ChildJvm {

    public final String output;
    public final int exitCode;

    public ChildJvm(File dir, String classPath, String mainClass, String... args) throws Exception {
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(classPath == null ? System.getProperty("java.class.path") : classPath);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("child", ".out");
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        if (!p.waitFor(60, TimeUnit.SECONDS))
            p.destroyForcibly().waitFor();
        output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        out.delete();
        exitCode = p.isAlive() ? -1 : p.exitValue();
    }

    public String toString() {
        return "exit " + exitCode + ":\n" + output;
    }
}
