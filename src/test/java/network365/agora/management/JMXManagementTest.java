/*
 * Connects to the server's JMX RMI connector with account credentials and reads the server
 * version. It then creates an account through the AccountManager bean, checks that account in
 * ServerConfig, reads one of its attributes and deletes it. Finally it waits for audit.log to
 * record the delete and expects a wrong password to be refused with a SecurityException.
 */
package network365.agora.management;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import junit.framework.TestCase;

import network365.agora.TestServer;
import network365.agora.server.ServerConfig;

/**
 * A JMX client of the started server: login with account credentials, the configuration
 * tree of conf/agent.xml, and the audit log of its calls.
 */
public class JMXManagementTest extends TestCase {

    private static JMXConnector connect(String user, String password) throws Exception {
        // The credentials go as a String array of user and password under
        // JMXConnector.CREDENTIALS.
        Map env = new HashMap();
        env.put(JMXConnector.CREDENTIALS, new String[] {user, password});
        return JMXConnectorFactory.connect(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:1099/rmiconnector"), env);
    }

    public void testClientLogsInReadsAndCreatesAnAccountAndIsAudited() throws Exception {
        final TestServer server = TestServer.get(null);

        JMXConnector connector = connect("app1", "secret");
        try {
            MBeanServerConnection mbs = connector.getMBeanServerConnection();
            // An ObjectName must match every key the server registered, not only type and name.
            ObjectName serverBean = new ObjectName("Agora:type=Server,name=Server,parentType=DomainRoot,displayName=Server");
            assertEquals(ServerConfig.getServerVersion(), mbs.getAttribute(serverBean, "ServerVersion"));

            ObjectName accounts = new ObjectName("Agora:type=AccountManager,name=Accounts,parentType=DomainRoot,displayName=Accounts");
            // createAccount returns the ObjectName of the new account's bean, which is used below
            // to read its attribute.
            ObjectName account = (ObjectName) mbs.invoke(accounts, "createAccount",
                new Object[] {"jmxuser"}, new String[] {"java.lang.String"});
            // The new account is checked in the server configuration itself, not only through JMX.
            assertEquals("jmxuser", ServerConfig.getServerConfig().getAccountManagerConfig().openAccount("jmxuser").getName());
            // an is-getter attribute
            assertEquals(Boolean.FALSE, mbs.getAttribute(account, "SystemAccount"));
            // The account is deleted so the next run can create it again.
            mbs.invoke(accounts, "deleteAccount", new Object[] {"jmxuser"}, new String[] {"java.lang.String"});
        } finally {
            connector.close();
        }

        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() throws Exception {
                // matches() must cover the whole log, and (?s) lets .* run across lines, so one
                // matching entry anywhere is enough.
                return server.log("audit.log").matches("(?s).*User 'app1' via 'JMXRMIConnector' invoked object '[^']*AccountManager[^']*'"
                    + " using method 'invoke' operation 'deleteAccount' Parameters array: 'jmxuser'.*");
            }
        }, 5000));

        try {
            // connect throws on the wrong password; if it returns instead, it is closed and the
            // test fails.
            connect("app1", "wrong").close();
            fail("a wrong password was accepted");
        } catch (SecurityException expected) {
        }
    }
}
