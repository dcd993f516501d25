/*
 * Checks the remote admin client against a server obtained through TestServer.get. The factory
 * must refuse a wrong admin password. An admin connection then creates an account, a queue in it
 * and a NumberRange acceptor in that queue, sets one acceptor attribute and reads it back. Each
 * enumeration must list what was created, and the account is deleted before the connection closes.
 */
package network365.agora.services.remoteadmin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import network365.agora.TestServer;
import network365.agora.api.admin.AdminAccount;
import network365.agora.api.admin.AdminAddressAcceptor;
import network365.agora.api.admin.AdminConnection;
import network365.agora.api.admin.AdminConnectionException;
import network365.agora.api.admin.AdminConnectionFactory;
import network365.agora.api.admin.AdminQueue;

/**
 * The remote admin client library against the started server's RemoteAdminService.
 */
public class RemoteAdminTest extends TestCase {

    /**
     * Drains an admin enumeration into a list so that it can be checked with contains or compared
     * with equals.
     */
    private static List list(Iterator iter) {
        List names = new ArrayList();
        while (iter.hasNext())
            names.add(iter.next());
        return names;
    }

    public void testAdminClientCreatesAnAccountWithQueueAndAcceptorAndListsThem() throws Exception {
        TestServer.get(null);
        AdminConnectionFactory factory = AdminConnectionFactory.getAdminConnectionFactory(null, null);

        // The wrong password must end in AdminConnectionException; if a connection comes back
        // instead, fail is reached and the test stops there.
        try {
            factory.openAdminConnection("admin", "wrong");
            fail("a wrong admin password was accepted");
        } catch (AdminConnectionException expected) {
        }

        AdminConnection connection = factory.openAdminConnection("admin", "password");
        try {
            AdminAccount account = connection.createAccount("adminuser");
            AdminQueue queue = account.createQueue("orders");
            AdminAddressAcceptor acceptor = queue.createAcceptor("range", "NumberRange");
            // The value is a Long, and the read-back must be an equal Long, so a value returned as
            // another number type would fail the assertEquals.
            acceptor.setAttribute("FirstNumber", new Long(447700900000L));
            assertEquals(new Long(447700900000L), acceptor.getAttribute("FirstNumber"));

            // contains is used here because the server may hold other accounts; the queue and
            // acceptor lists must match exactly, since the new account has nothing else.
            assertTrue(list(connection.enumerateAccounts()).contains("adminuser"));
            assertEquals(Arrays.asList(new String[] {"orders"}), list(account.enumerateQueues()));
            assertEquals(Arrays.asList(new String[] {"range"}), list(queue.enumerateAcceptors()));
            // The delete sits inside the try, so a failed assertion above leaves adminuser on the
            // server, while the finally still closes the connection.
            connection.deleteAccount("adminuser");
        } finally {
            connection.close();
        }
    }
}
