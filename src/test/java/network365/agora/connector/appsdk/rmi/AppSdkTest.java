/*
 * Runs AppSdkClient in a child JVM against the shared test server, once in each connector mode,
 * and checks the tail of the client's printed output.
 */
package network365.agora.connector.appsdk.rmi;

import junit.framework.TestCase;

import network365.agora.ChildJvm;
import network365.agora.TestServer;

/**
 * A client application in its own JVM sends and receives through the RMI SDK and the server's
 * RMI responder.
 */
public class AppSdkTest extends TestCase {

    protected void setUp() throws Exception {
        // Starts the server with the conf/ as shipped, or reuses it if it is already running,
        // before each test.
        TestServer.get(null);
    }

    public void testSendReceiveAndRefusedLogin() throws Exception {
        String output = runClient("failOver");
        // Only the tail is compared because the child merges its stderr into the same output,
        // which may add lines before these.
        assertTrue(output, output.endsWith("refused: network365.agora.api.AuthenticationException\n"
            + "unrouted: 44770009998\n"
            + "received: sdk failOver\n"));
    }

    public void testLoadBalanceSendsAfterFailedCall() throws Exception {
        String output = runClient("loadBalance");
        assertTrue(output, output.endsWith("failed: receive on a sending session\n"
            + "unrouted: 44770009998\n"
            + "received: sdk loadBalance\n"));
    }

    private static String runClient(String mode) throws Exception {
        // A null directory and class path give the child the test JVM's working directory and
        // class path.
        ChildJvm client = new ChildJvm(null, null, AppSdkClient.class.getName(), mode);
        // A nonzero exit means the client threw; the failure message shows its whole output.
        assertEquals(client.toString(), 0, client.exitCode);
        return client.output;
    }
}
