package network365.agora.connector.appsdk.rmi;

import java.util.Properties;

import network365.agora.api.Address;
import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.sms.SMSAddress;

/**
 * A client application of the RMI SDK (AppSdkTest runs it in a child JVM): a login with a wrong
 * password, then as app1 a send to a routed and an unrouted number and a receive from its inbox.
 * Argument: the connector mode; in loadBalance mode the sending session first fails a call.
 */
public class AppSdkClient {

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        config.setProperty("mzone.agora.connector.mode", args[0]);
        config.setProperty("mzone.agora.connector.loadBalanceWeighting", "3");
        ConnectionFactory factory = ConnectionFactory.getConnectionFactory(null, config);
        try {
            factory.openConnection("app1", "wrong");
        } catch (AuthenticationException e) {
            System.out.println("refused: " + e.getClass().getName());
        }
        Connection connection = factory.openConnection("app1", "secret");
        Session sender = connection.openSession(1, null);
        if (args[0].equals("loadBalance")) {
            try {
                sender.receive();
            } catch (ConnectionException e) {
                System.out.println("failed: receive on a sending session");
            }
        }
        Message message = MessageFactory.createMessage();
        message.setString(Prop.SUBJECT, "sdk " + args[0]);
        message.setPropertySetArray(Prop.TO, new Address[] {
            new SMSAddress("44770000004").toAddress(), new SMSAddress("44770009998").toAddress()});
        Address[] unrouted = sender.send(message);
        sender.commit();
        for (int i = 0; i < unrouted.length; i++)
            System.out.println("unrouted: " + unrouted[i].getString(Prop.ADDRESS));
        Session receiver = connection.openSession(2, "inbox");
        System.out.println("received: " + receiver.receive().getString(Prop.SUBJECT));
        receiver.commit();
        receiver.close();
        sender.close();
        connection.close();
        factory.shutdown();
    }
}
