/*
 * Starts the server through TestServer and checks that a configured attribute reached the queue
 * server plugin. It then passes a message through the queue server pool's write and read-write
 * sessions. Next it asks the agent manager port to stop the server and checks that the
 * configuration was saved with a backup copy. The other tests start variant configurations to
 * check saving without the agent manager, a description round trip through save and load, and
 * account queues created by the older queue server.
 */
package network365.agora.server;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

import network365.agora.TestServer;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.server.agent.AgentManager;
import network365.agora.services.queueservers.SwiftMq21Service;
import network365.agora.services.queueservers.SwiftMq50Service;

/**
 * The server as Main runs it: configuration load, start, the agent manager's stop request,
 * the queue server, and the save on stop.
 */
public class ServerStartTest extends TestCase {

    public void testStartCarryQueueAndStopOnShutdownRequest() throws Exception {
        final TestServer server = TestServer.get(null);

        // a configured attribute reached its service
        ServiceConfig queueServer = ServerConfig.getServerConfig().getServiceManagerConfig()
            .openServiceGroup("core").openService("QueueServer");
        final SwiftMq50Service mq = (SwiftMq50Service) queueServer.getPlugin();
        assertEquals("router1", mq.getJmsRouterName());
        // Polls until the pool hands out a write session, for up to 20 s.
        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            public boolean holds() { return MqServerPool.getServerPool().openWriteSession(new QualityOfServiceInfo(true, 1)) != null; }
        }, 20000));

        // the queue server carries a message from one session to another and reports it
        MqQueueInfo inbox = RoutingRegistry.getRegistry().findAccountByName("app1").getQueueByName("inbox");
        Message message = MessageFactory.createMessage();
        message.setString(Prop.SUBJECT, "carried");
        MqWriteSession writer = MqServerPool.getServerPool().openWriteSession(new QualityOfServiceInfo(true, 1));
        // The message is committed and the session is released before the report is read.
        writer.sendMessage(message, inbox);
        writer.commit();
        writer.release();
        String report = (String) mq.report();
        // After the commit, the report lists exactly one message on app1's inbox.
        assertTrue(report, report.indexOf("app1-inbox , 1") >= 0);
        MqReadWriteSession reader = MqServerPool.getServerPool().openReadWriteSession(
            new QualityOfServiceInfo(true, 1), inbox, new MqRwSessionWaitContext());
        // Reading back from a read-write session on the same queue shows the message crossed
        // between sessions.
        assertEquals("carried", reader.receiveMessage().getString(Prop.SUBJECT));
        reader.commit();
        reader.release();

        // a shutdown request on the agent manager port ends the wait with the shutdown code
        AgentManager.shutdownExternalAgent(7001, "secret", false);
        assertEquals(ServerConfig.RUNSTATE_SHUTDOWN, server.agent.waitForStopRequest());
        TestServer.stop();

        // the configuration was saved back, the old version kept
        File conf = new File(server.home, "conf");
        // The .000 file holds the previous configuration, and the rewritten accounts.xml contains
        // values marked {HASH}.
        assertTrue(new File(conf, "accounts.xml.000").exists());
        assertTrue(new String(Files.readAllBytes(new File(conf, "accounts.xml").toPath())).indexOf("{HASH}") >= 0);
    }

    public void testConfigurationIsSavedWithTheAgentManagerDisabled() throws Exception {
        // This variant has no agent manager, and stopping must still save a backup of
        // accounts.xml.
        TestServer server = TestServer.get("noagentmanager");
        TestServer.stop();
        assertTrue(new File(server.home, "conf/accounts.xml.000").exists());
    }

    public void testPluginInstanceDescriptionIsSavedAndLoaded() throws Exception {
        TestServer.get(null);
        AddressAcceptorConfig acceptor = ServerConfig.getServerConfig().getAccountManagerConfig()
            .openAccount("app1").openQueue("inbox").openAddressAcceptor("range");
        acceptor.setDescription("app1 numbers");
        // A fresh acceptor config is loaded from the saved form of the edited one, so the
        // description must survive save and load.
        AddressAcceptorConfig loaded = new AddressAcceptorConfig(ServerConfig.getServerConfig(), null, "range", "NumberRange");
        loaded.load(acceptor.save());
        assertEquals("app1 numbers", loaded.getDescription());
    }

    public void testSwiftMq21QueueServerCreatesTheAccountQueues() throws Exception {
        TestServer.get("queueserver21");
        final SwiftMq21Service mq = (SwiftMq21Service) ServerConfig.getServerConfig().getServiceManagerConfig()
            .openServiceGroup("core").openService("QueueServer").getPlugin();
        assertTrue(TestServer.waitFor(new TestServer.Condition() {
            // The chargelogger inbox listed with zero messages shows that the queue was created at
            // start.
            public boolean holds() throws Exception { return ((String) mq.report()).indexOf("chargelogger-inbox , 0") >= 0; }
        }, 20000));
        TestServer.stop();
    }
}
