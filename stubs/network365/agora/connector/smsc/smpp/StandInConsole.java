// Console of the SMPP peer stand-ins (JsmppSmsc, JsmppEsme, SmppV4Smsc): each line read from
// standard input, "<from> <to> <text>", is handed to the stand-in and its answer printed.
package network365.agora.connector.smsc.smpp;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

abstract class StandInConsole
{
    /** Acts on one line; returns what to print. */
    abstract String line(String from, String to, String text) throws Exception;

    /** Reads standard input to its end. */
    final void run() throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] f = line.trim().split(" ", 3);
            if (f.length < 3) {
                System.out.println("type: <from> <to> <text>");
                continue;
            }
            try {
                System.out.println(line(f[0], f[1], f[2]));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
    }

    /** Closes the stand-in when the JVM exits (Ctrl-C). */
    static void closeOnExit(final Closeable standIn)
    {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    standIn.close();
                } catch (IOException ignored) {
                }
            }
        });
    }
}
