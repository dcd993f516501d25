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
    /** True when the child had not ended after 60 s and was killed. */
    public final boolean timedOut;

    public ChildJvm(File dir, String classPath, String mainClass, String... args) throws Exception {
        this(dir, classPath, null, new String[0], mainClass, args);
    }

    /**
     * input (may be null) is the child's standard input; jvmArgs go before the main class.
     */
    public ChildJvm(File dir, String classPath, String input, String[] jvmArgs, String mainClass, String... args)
            throws Exception {
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(classPath == null ? System.getProperty("java.class.path") : classPath);
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("child", ".out");
        ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out);
        File in = null;
        if (input != null) {
            in = File.createTempFile("child", ".in");
            Files.write(in.toPath(), input.getBytes("UTF-8"));
            builder.redirectInput(in);
        }
        Process p = builder.start();
        timedOut = !p.waitFor(60, TimeUnit.SECONDS);
        if (timedOut)
            p.destroyForcibly().waitFor();
        output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        out.delete();
        if (in != null)
            in.delete();
        exitCode = p.exitValue();
    }

    public String toString() {
        return "exit " + exitCode + ":\n" + output;
    }
}
