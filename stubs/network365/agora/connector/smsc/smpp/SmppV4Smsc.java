// Stand-in for an SMPP v4.0 SMSC, the peer of SMPPV4Initiator (no served package speaks 4.0):
// built on the project's own v4.0 session and PDU classes in the message-centre role, it accepts
// transmitter and receiver binds with its system_id/password, answers submit_sm with an
// sc_msg_reference and sends MO deliver_sm to its bound receivers.
package network365.agora.connector.smsc.smpp;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import network365.agora.api.Message;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppConfig;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppProtocolException;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSession;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSessionException;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4Constants;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindReceiver;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindReceiverResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindRequest;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindResponse;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindTransmitter;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindTransmitterResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliverSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduSubmitSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduSubmitSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4SmeAddress;

public class SmppV4Smsc implements Runnable, Closeable
{
    private final ServerSocket serverSocket;
    private final String systemId;
    private final String password;
    private final List sessions = Collections.synchronizedList(new ArrayList());
    private volatile boolean running = true;
    private int lastRef;

    /** One line per message taken: "<sc_msg_reference> <from> <to> <text>". */
    public final List received = Collections.synchronizedList(new ArrayList());

    public SmppV4Smsc(int port, String systemId, String password) throws IOException
    {
        this.systemId = systemId;
        this.password = password;
        serverSocket = new ServerSocket(port);
        serverSocket.setSoTimeout(500);
        new Thread(this, "SMSC v4.0 " + port).start();
    }

    public void run()
    {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                McSession session = new McSession();
                session.start(socket);
                sessions.add(session);
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                if (running)
                    System.out.println("accept failed: " + e);
            }
        }
    }

    private synchronized String nextRef()
    {
        String hex = "0000000" + Integer.toHexString(++lastRef).toUpperCase();
        return hex.substring(hex.length() - 8);
    }

    /** Sends an MO message as deliver_sm to every session bound as receiver. */
    public int deliver(String from, String to, String text) throws Exception
    {
        Object[] bound = sessions.toArray();
        int sent = 0;
        for (int i = 0; i < bound.length; i++) {
            McSession s = (McSession) bound[i];
            if (s.getState() != SmppSession.State.BOUND_RX)
                continue;
            SmppV4PduDeliverSm req = new SmppV4PduDeliverSm(s.context);
            req.setSourceAddrTon(1);
            req.setSourceAddrNpi(1);
            req.setSourceAddr(from);
            req.setDestAddrTon(1);
            req.setDestAddrNpi(1);
            req.setDestinationAddr(to);
            req.setMessageReference(nextRef());
            req.setSubmitTimeStamp(new java.util.Date());
            req.setShortMessage(text.getBytes(StandardCharsets.US_ASCII));
            if (s.deliverSm(req).getStatus() == 0)
                sent++;
        }
        return sent;
    }

    public void close() throws IOException
    {
        running = false;
        serverSocket.close();
        Object[] all = sessions.toArray();
        for (int i = 0; i < all.length; i++)
            ((McSession) all[i]).stop();
    }

    /** The message-centre end of one connection. */
    private final class McSession extends SmppV4ConnectorSession
    {
        final ConnectionContext context;

        McSession()
        {
            this(new ConnectionContext(null));
        }

        private McSession(ConnectionContext context)
        {
            super(context, new SmppConfig(), Role.MC, null);
            this.context = context;
            context.protocolVersion = ConnectionContext.ProtocolVersion.SMPP_4_0;
        }

        void start(Socket socket) throws IOException, SmppSessionException
        {
            startSession(socket);
        }

        protected Message[] onOutboundMessage(Message msg)
        {
            return null;
        }

        private SmppV4PduBindResponse bind(SmppV4PduBindRequest req, SmppV4PduBindResponse resp, String type)
        {
            resp.setSystemId("SMSC");
            if (!systemId.equals(req.getSystemId()) || !password.equals(req.getPassword())) {
                System.out.println("bind refused for " + req.getSystemId());
                resp.setStatus(SmppV4Constants.PduHeaderParameters.CommandStatus.ESME_RINVPASWD);
            } else {
                System.out.println(type + " bound: " + req.getSystemId());
            }
            return resp;
        }

        public SmppV4PduBindTransmitterResp onBindTransmitter(SmppV4PduBindTransmitter req)
        {
            return (SmppV4PduBindTransmitterResp) bind(req, new SmppV4PduBindTransmitterResp(context), "transmitter");
        }

        public SmppV4PduBindReceiverResp onBindReceiver(SmppV4PduBindReceiver req)
        {
            return (SmppV4PduBindReceiverResp) bind(req, new SmppV4PduBindReceiverResp(context), "receiver");
        }

        public SmppV4PduSubmitSmResp onSubmitSm(SmppV4PduSubmitSm req) throws SmppProtocolException
        {
            // The response gets a reference but never an error status, whatever the destinations
            // or text hold, where an SMPP SMSC may refuse a submit_sm with an error
            // command_status.
            SmppV4PduSubmitSmResp resp = new SmppV4PduSubmitSmResp(context);
            String ref = nextRef();
            resp.setScMsgReference(ref);
            String text = new String(req.getShortMessage(), StandardCharsets.ISO_8859_1);
            SmppV4SmeAddress[] to = req.getDestAddress();
            for (int i = 0; i < to.length; i++) {
                String line = ref + " " + req.getSourceAddr() + " " + to[i].getAddress() + " " + text;
                received.add(line);
                System.out.println("message " + line);
            }
            return resp;
        }
    }

    /**
     * Usage: SmppV4Smsc <port> <system_id> <password>. Each line read from standard input,
     * "<from> <to> <text>", goes out as an MO deliver_sm to the receivers; Ctrl-C stops it.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 3) {
            System.out.println("usage: SmppV4Smsc <port> <system_id> <password>");
            System.exit(2);
        }
        final SmppV4Smsc smsc = new SmppV4Smsc(Integer.parseInt(args[0]), args[1], args[2]);
        StandInConsole.closeOnExit(smsc);
        System.out.println("SMSC (SMPP v4.0) listening on port " + args[0]);
        new StandInConsole() {
            String line(String from, String to, String text) throws Exception {
                return "MO sent to " + smsc.deliver(from, to, text) + " receiver(s)";
            }
        }.run();
    }
}
