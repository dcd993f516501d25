// Stand-in for an SMSC (SMPP 3.4 message centre), the peer of SMPPInitiator, built on jsmpp's
// server session: it accepts binds with its system_id/password, answers submit_sm, submit_multi
// and data_sm with a message id, sends a delivery receipt when one is asked for, and sends MO
// deliver_sm to its bound receivers.
package network365.agora.connector.smsc.smpp;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsmpp.SMPPConstant;
import org.jsmpp.bean.Address;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.BroadcastSm;
import org.jsmpp.bean.CancelBroadcastSm;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.MessageType;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.QueryBroadcastSm;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.bean.UnsuccessDelivery;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.BroadcastSmResult;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QueryBroadcastSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.SubmitMultiResult;
import org.jsmpp.session.SubmitSmResult;
import org.jsmpp.util.MessageId;

import network365.agora.connector.smsc.smpp.protocolobjects.SmppConstants;

public class JsmppSmsc implements ServerMessageReceiverListener, Runnable, Closeable
{
    private final SMPPServerSessionListener listener;
    private final String systemId;
    private final String password;
    private final List sessions = Collections.synchronizedList(new ArrayList());
    private volatile boolean running = true;
    private int lastId;

    /** One line per message taken: "<id> <from> <to> <text>". */
    public final List received = Collections.synchronizedList(new ArrayList());

    public JsmppSmsc(int port, String systemId, String password) throws IOException
    {
        this.systemId = systemId;
        this.password = password;
        listener = new SMPPServerSessionListener(port);
        listener.setTimeout(500);
        listener.setMessageReceiverListener(this);
        new Thread(this, "SMSC " + port).start();
    }

    public void run()
    {
        while (running) {
            try {
                final SMPPServerSession session = listener.accept();
                new Thread("SMSC bind") {
                    public void run() {
                        bind(session);
                    }
                }.start();
            } catch (IOException e) {
                // accept timed out, or the listener was closed
            }
        }
    }

    private void bind(SMPPServerSession session)
    {
        try {
            BindRequest request = session.waitForBind(10000);
            if (!systemId.equals(request.getSystemId()) || !password.equals(request.getPassword())) {
                System.out.println("bind refused for " + request.getSystemId());
                request.reject(SMPPConstant.STAT_ESME_RINVPASWD);
                return;
            }
            request.accept("SMSC");
            sessions.add(session);
            System.out.println(request.getBindType() + " bound: " + request.getSystemId());
        } catch (Exception e) {
            System.out.println("bind failed: " + e);
            session.close();
        }
    }

    /** Sends an MO message as deliver_sm to every session bound as receiver or transceiver. */
    public int deliver(String from, String to, String text) throws Exception
    {
        return deliver(from, to, new ESMClass(), text.getBytes(StandardCharsets.ISO_8859_1), new OptionalParameter[0]);
    }

    private int deliver(String from, String to, ESMClass esm, byte[] body, OptionalParameter[] tlvs) throws Exception
    {
        // Sessions that are not bound as receiver or transceiver are skipped, and nothing is kept
        // for a later bind. With no such session, a receipt or MO message is dropped, and receipt
        // still prints "sent". A real SMSC stores messages until they can be delivered.
        Object[] bound = sessions.toArray();
        int sent = 0;
        for (int i = 0; i < bound.length; i++) {
            SMPPServerSession s = (SMPPServerSession) bound[i];
            if (!s.getSessionState().isReceivable())
                continue;
            s.deliverShortMessage("", TypeOfNumber.INTERNATIONAL, NumberingPlanIndicator.ISDN, from,
                TypeOfNumber.INTERNATIONAL, NumberingPlanIndicator.ISDN, to, esm, (byte) 0, (byte) 0,
                new RegisteredDelivery(0), new GeneralDataCoding(Alphabet.ALPHA_DEFAULT), body, tlvs);
            sent++;
        }
        return sent;
    }

    private synchronized int nextId()
    {
        return ++lastId;
    }

    /**
     * Records a message and, when registered delivery asks for it, sends its receipt after the
     * response; the receipt carries the message's user_message_reference back, if it had one.
     */
    private MessageId take(String from, String to, byte dcs, byte[] body, byte registeredDelivery,
        final OptionalParameter reference) throws ProcessRequestException
    {
        final int id = nextId();
        final String hexId = Integer.toHexString(id).toUpperCase();
        String text = new String(body == null ? new byte[0] : body,
            dcs == 8 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
        String line = hexId + " " + from + " " + to + " " + text;
        received.add(line);
        System.out.println("message " + line);
        // Only bit 0 of registered_delivery is checked, and a receipt is sent only when it is set,
        // so a request for a receipt on failure only gets none; the real SMSC would decide from
        // the real outcome.
        if ((registeredDelivery & 1) != 0) {
            final String src = to;
            final String dst = from;
            new Thread("SMSC receipt") {
                public void run() {
                    receipt(id, hexId, src, dst, reference);
                }
            }.start();
        }
        try {
            return new MessageId(hexId);
        } catch (Exception e) {
            throw new ProcessRequestException(e.toString(), SMPPConstant.STAT_ESME_RSYSERR);
        }
    }

    private void receipt(int id, String hexId, String from, String to, OptionalParameter reference)
    {
        // Every receipt reports stat:DELIVRD err:000 with submit and done dates both taken now,
        // unlike a real SMSC, which reports the actual delivery outcome and times of the message.
        String body = "id:" + String.format("%010d", id) + " sub:001 dlvrd:001 submit date:"
            + new java.text.SimpleDateFormat("yyMMddHHmm").format(new java.util.Date())
            + " done date:" + new java.text.SimpleDateFormat("yyMMddHHmm").format(new java.util.Date())
            + " stat:DELIVRD err:000 text:";
        try {
            // give the submit response time to reach the ESME first
            Thread.sleep(200);
            List tlvs = new ArrayList();
            tlvs.add(new OptionalParameter.COctetString(OptionalParameter.Tag.RECEIPTED_MESSAGE_ID.code(), hexId));
            tlvs.add(new OptionalParameter.Byte(OptionalParameter.Tag.MESSAGE_STATE.code(), (byte) SmppConstants.PduOptionalParameters.MessageState.Value.DELIVERED));
            if (reference != null)
                tlvs.add(reference);
            deliver(from, to, new ESMClass(MessageType.SMSC_DEL_RECEIPT.value()),
                body.getBytes(StandardCharsets.ISO_8859_1), (OptionalParameter[]) tlvs.toArray(new OptionalParameter[0]));
            System.out.println("receipt " + hexId + " sent to " + to);
        } catch (Exception e) {
            System.out.println("receipt " + hexId + " failed: " + e);
        }
    }

    public SubmitSmResult onAcceptSubmitSm(SubmitSm sm, SMPPServerSession session) throws ProcessRequestException
    {
        return new SubmitSmResult(take(sm.getSourceAddr(), sm.getDestAddress(), sm.getDataCoding(),
            sm.getShortMessage(), sm.getRegisteredDelivery(), sm.getOptionalParameter(OptionalParameter.Tag.USER_MESSAGE_REFERENCE)),
            new OptionalParameter[0]);
    }

    public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti sm, SMPPServerSession session) throws ProcessRequestException
    {
        String firstId = null;
        for (int i = 0; i < sm.getDestAddresses().length; i++) {
            Address to = (Address) sm.getDestAddresses()[i];
            String id = take(sm.getSourceAddr(), to.getAddress(), sm.getDataCoding(), sm.getShortMessage(),
                sm.getRegisteredDelivery(), sm.getOptionalParameter(OptionalParameter.Tag.USER_MESSAGE_REFERENCE)).getValue();
            if (firstId == null)
                firstId = id;
        }
        return new SubmitMultiResult(firstId, new UnsuccessDelivery[0], new OptionalParameter[0]);
    }

    public DataSmResult onAcceptDataSm(DataSm sm, Session session) throws ProcessRequestException
    {
        OptionalParameter payload = sm.getOptionalParameter(OptionalParameter.Tag.MESSAGE_PAYLOAD);
        byte[] body = payload == null ? new byte[0] : ((OptionalParameter.OctetString) payload).getValue();
        return new DataSmResult(take(sm.getSourceAddr(), sm.getDestAddress(), sm.getDataCoding(), body,
            sm.getRegisteredDelivery(), sm.getOptionalParameter(OptionalParameter.Tag.USER_MESSAGE_REFERENCE)),
            new OptionalParameter[0]);
    }

    private static ProcessRequestException unsupported(String operation)
    {
        return new ProcessRequestException(operation + " not supported", SMPPConstant.STAT_ESME_RINVCMDID);
    }

    /**
     * query_sm, replace_sm, cancel_sm and the broadcast operations are all refused with
     * ESME_RINVCMDID here. SMPP 3.4 defines query_sm, replace_sm and cancel_sm as operations an
     * SMSC answers.
     */
    public QuerySmResult onAcceptQuerySm(QuerySm sm, SMPPServerSession session) throws ProcessRequestException
    {
        throw unsupported("query_sm");
    }

    public void onAcceptReplaceSm(ReplaceSm sm, SMPPServerSession session) throws ProcessRequestException
    {
        throw unsupported("replace_sm");
    }

    public void onAcceptCancelSm(CancelSm sm, SMPPServerSession session) throws ProcessRequestException
    {
        throw unsupported("cancel_sm");
    }

    public BroadcastSmResult onAcceptBroadcastSm(BroadcastSm sm, SMPPServerSession session) throws ProcessRequestException
    {
        throw unsupported("broadcast_sm");
    }

    public void onAcceptCancelBroadcastSm(CancelBroadcastSm sm, SMPPServerSession session) throws ProcessRequestException
    {
        throw unsupported("cancel_broadcast_sm");
    }

    public QueryBroadcastSmResult onAcceptQueryBroadcastSm(QueryBroadcastSm sm, SMPPServerSession session) throws ProcessRequestException
    {
        throw unsupported("query_broadcast_sm");
    }

    /** Unbinds the bound sessions and stops listening. */
    public void close() throws IOException
    {
        running = false;
        Object[] bound = sessions.toArray();
        for (int i = 0; i < bound.length; i++)
            ((SMPPServerSession) bound[i]).unbindAndClose();
        listener.close();
    }

    /**
     * Usage: JsmppSmsc <port> <system_id> <password>. Each line read from standard input,
     * "<from> <to> <text>", goes out as an MO deliver_sm; Ctrl-C unbinds and stops the SMSC.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 3) {
            System.out.println("usage: JsmppSmsc <port> <system_id> <password>");
            System.exit(2);
        }
        final JsmppSmsc smsc = new JsmppSmsc(Integer.parseInt(args[0]), args[1], args[2]);
        StandInConsole.closeOnExit(smsc);
        System.out.println("SMSC listening on port " + args[0]);
        new StandInConsole() {
            String line(String from, String to, String text) throws Exception {
                return "MO sent to " + smsc.deliver(from, to, text) + " receiver(s)";
            }
        }.run();
    }
}
