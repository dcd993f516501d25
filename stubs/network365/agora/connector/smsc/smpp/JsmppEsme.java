// Stand-in for an ESME (an SMPP 3.4 client application), the peer of SMPPResponder, built on
// jsmpp's client session: it binds as transceiver, submits messages as submit_sm and takes the
// deliver_sm the responder sends (messages and delivery receipts).
package network365.agora.connector.smsc.smpp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsmpp.SMPPConstant;
import org.jsmpp.bean.AlertNotification;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.DeliverSm;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.MessageType;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.MessageReceiverListener;
import org.jsmpp.session.SMPPSession;
import org.jsmpp.session.Session;

public class JsmppEsme implements MessageReceiverListener
{
    private final SMPPSession session = new SMPPSession();
    private short lastReference;

    /** One line per deliver_sm taken: "message <from> <to> <text>" or "receipt <from> <to> <text>". */
    public final List received = Collections.synchronizedList(new ArrayList());

    public JsmppEsme(String host, int port, String systemId, String password) throws IOException
    {
        session.setMessageReceiverListener(this);
        session.connectAndBind(host, port, new BindParameter(BindType.BIND_TRX, systemId, password, "",
            TypeOfNumber.INTERNATIONAL, NumberingPlanIndicator.ISDN, ""));
    }

    /**
     * Submits a text as submit_sm with a delivery receipt requested and the next
     * user_message_reference; returns the message id.
     */
    public synchronized String submit(String from, String to, String text) throws Exception
    {
        return session.submitShortMessage("", TypeOfNumber.INTERNATIONAL, NumberingPlanIndicator.ISDN, from,
            TypeOfNumber.INTERNATIONAL, NumberingPlanIndicator.ISDN, to, new ESMClass(), (byte) 0, (byte) 1,
            null, null, new RegisteredDelivery(1), (byte) 0, new GeneralDataCoding(Alphabet.ALPHA_DEFAULT),
            (byte) 0, text.getBytes(StandardCharsets.ISO_8859_1),
            new OptionalParameter.Short(OptionalParameter.Tag.USER_MESSAGE_REFERENCE, ++lastReference)).getMessageId();
    }

    public void onAcceptDeliverSm(DeliverSm sm) throws ProcessRequestException
    {
        String kind = MessageType.SMSC_DEL_RECEIPT.containedIn(sm.getEsmClass()) ? "receipt" : "message";
        String text = new String(sm.getShortMessage(), sm.getDataCoding() == 8 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
        // an SMPP 3.4 receipt names its message in a TLV
        OptionalParameter id = sm.getOptionalParameter(OptionalParameter.Tag.RECEIPTED_MESSAGE_ID);
        if (id != null)
            text = "receipted_message_id " + ((OptionalParameter.COctetString) id).getValueAsString() + " " + text;
        String line = kind + " " + sm.getSourceAddr() + " " + sm.getDestAddress() + " " + text;
        received.add(line);
        System.out.println(line);
    }

    public void onAcceptAlertNotification(AlertNotification alert)
    {
    }

    public DataSmResult onAcceptDataSm(DataSm sm, Session source) throws ProcessRequestException
    {
        throw new ProcessRequestException("data_sm not supported", SMPPConstant.STAT_ESME_RINVCMDID);
    }

    public void close()
    {
        session.unbindAndClose();
    }

    /**
     * Usage: JsmppEsme <host> <port> <system_id> <password>. Each line read from standard input,
     * "<from> <to> <text>", is submitted; what the responder delivers is printed. End of input
     * unbinds.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 4) {
            System.out.println("usage: JsmppEsme <host> <port> <system_id> <password>");
            System.exit(2);
        }
        final JsmppEsme esme = new JsmppEsme(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("bound to " + args[0] + ":" + args[1] + " as " + args[2]);
        new StandInConsole() {
            String line(String from, String to, String text) throws Exception {
                return "submitted, message id " + esme.submit(from, to, text);
            }
        }.run();
        esme.close();
        System.exit(0);
    }
}
