package network365.agora.message;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.api.extensions.smtp.SMTPAddress;
import network365.agora.props.PropertySetEncDec;

/**
 * A message built as the connectors build it survives the wire format.
 */
public class MessageModelTest extends TestCase {

    public void testMessageRoundTripsThroughWireFormat() throws Exception {
        Message message = MessageFactory.createMessage();
        message.setString(Prop.SUBJECT, "hello");
        message.setString(Prop.TEXT_CONTENT, "text body");
        List from = new ArrayList();
        from.add(new SMSAddress("447700900001", SMSAddress.TON.INTERNATIONAL, SMSAddress.NPI.ISDN).toAddress());
        message.setFromList(from);
        List to = new ArrayList();
        to.add(new SMTPAddress("user@example.com", "User").toAddress());
        to.add(new SMSAddress("12345").toAddress());
        message.setToList(to);

        PropertySetEncDec encDec = new PropertySetEncDec();
        byte[] bytes = encDec.encode(message);
        Message decoded = (Message) encDec.decode(bytes, MessageFactory.createMessage());

        assertEquals("hello", decoded.getString(Prop.SUBJECT));
        assertEquals("text body", decoded.getString(Prop.TEXT_CONTENT));
        List decodedFrom = new ArrayList();
        decoded.getFromList(decodedFrom);
        SMSAddress sender = SMSAddress.fromAddress((Address) decodedFrom.get(0));
        assertEquals("447700900001", sender.getAddress());
        assertEquals(SMSAddress.TON.INTERNATIONAL, sender.getTON());
        List decodedTo = new ArrayList();
        decoded.getToList(decodedTo);
        assertEquals(2, decodedTo.size());
        assertEquals("user@example.com", SMTPAddress.fromAddress((Address) decodedTo.get(0)).getAddress());
        assertEquals("12345", SMSAddress.fromAddress((Address) decodedTo.get(1)).getAddress());
        assertTrue(decoded.compareTo(message));
        try {
            decoded.getString(Prop.CHARACTER_SET);
            fail("absent property");
        } catch (PropertyNotFoundException e) {
        }
    }
}
