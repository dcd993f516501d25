// Stand-in for an SMSC speaking UCP (EMI) over TCP, the peer of the UCP connector
// (connector/smsc/ucp/UCPInitiator). It listens on localhost, answers every O/51 submit once with
// an ACK and prints it, answers other operations with N/03, and sends O/52 (mobile-originated
// SMS) and O/53 (delivery notification) to the connected gateway on request. Frames are made
// and read with the project's own UCP codec.
package peers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network365.agora.connector.smsc.ucp.DefaultUcp50SeriesError;
import network365.agora.connector.smsc.ucp.DeliveryNotificationRequest;
import network365.agora.connector.smsc.ucp.DeliveryShortMessageRequest;
import network365.agora.connector.smsc.ucp.EncodeException;
import network365.agora.connector.smsc.ucp.ProtocolDataUnit;
import network365.agora.connector.smsc.ucp.SubmitShortMessageRequest;
import network365.agora.connector.smsc.ucp.SubmitShortMessageSuccess;
import network365.agora.connector.smsc.ucp.UCP;
import network365.agora.connector.smsc.ucp.Ucp50SeriesError;
import network365.agora.connector.smsc.ucp.Ucp50SeriesRequest;
import network365.agora.connector.smsc.ucp.UcpObject;

public class UcpSmsc implements Runnable
{
    private final ServerSocket server;
    private Socket conn;
    private OutputStream out;
    private int trn;
    private volatile boolean running = true;

    /** The O/51 requests received, in order. */
    public final List submits = new ArrayList();

    /** Responses of the gateway to our requests, by transaction reference. */
    private final Map responses = new HashMap();

    public UcpSmsc(int port) throws IOException
    {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "UCP SMSC");
        t.setDaemon(true);
        t.start();
    }

    public void run()
    {
        while (running)
        {
            try
            {
                // Connections are served one after another on this one thread, so while a gateway
                // is connected a second one waits unaccepted, where an SMSC would serve several
                // sessions at once.
                Socket s = server.accept();
                synchronized (this)
                {
                    conn = s;
                    out = s.getOutputStream();
                }
                System.out.println("gateway connected from " + s.getRemoteSocketAddress());
                try
                {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    int b;
                    while ((b = in.read()) >= 0)
                    {
                        if (b == UCP.PDU_START_MARK)
                            frame.reset();
                        frame.write(b);
                        if (b == UCP.PDU_END_MARK)
                            onFrame(frame.toByteArray());
                    }
                    System.out.println("gateway disconnected");
                }
                finally
                {
                    synchronized (this)
                    {
                        out = null;
                    }
                    s.close();
                }
            }
            catch (IOException ex)
            {
                if (running)
                    System.out.println("connection ended: " + ex.getMessage());
            }
        }
    }

    private void onFrame(byte[] buf) throws IOException
    {
        ProtocolDataUnit pdu = new ProtocolDataUnit();
        UcpObject obj = null;
        int error = UCP.Error.SYNTAX;
        try
        {
            pdu.decode(buf);
            obj = pdu.getObject();
        }
        catch (Exception ex)
        {
            System.out.println("bad frame (" + ex.getMessage() + "): " + new String(buf, 1, buf.length - 2, "ISO-8859-1"));
            if (pdu.getProtocolPduType() != 'O')
                return;
        }
        if (pdu.getProtocolPduType() == 'R')
        {
            synchronized (responses)
            {
                responses.put(new Integer(pdu.getTransactionReference()), obj);
                responses.notifyAll();
            }
            return;
        }
        UcpObject reply;
        if (obj instanceof SubmitShortMessageRequest)
        {
            SubmitShortMessageRequest ssm = (SubmitShortMessageRequest) obj;
            synchronized (submits)
            {
                submits.add(ssm);
            }
            System.out.println("O/51 " + describe(ssm));
            reply = new SubmitShortMessageSuccess();
        }
        else
        {
            if (obj != null)
                error = UCP.Error.OP_NOT_SUPPORTED;
            Ucp50SeriesError nack = new DefaultUcp50SeriesError(pdu.getProtocolOpType());
            nack.setErrorCode(error);
            reply = nack;
        }
        write(pdu.getTransactionReference(), reply);
    }

    private static String describe(Ucp50SeriesRequest r)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("AdC=").append(r.getRecipientAddress()).append(" OAdC=").append(r.getOriginatorAddress());
        if (r.getReplacePid() != -1)
            sb.append(" RPID=").append(r.getReplacePid());
        if (r.getMessageType() == Ucp50SeriesRequest.MsgType.TRANSPARENT_DATA)
        {
            sb.append(" MT=4 NB=").append(r.getTransparentDataBitcount()).append(" TMsg=");
            byte[] pb = r.getTransparentDataBody();
            for (int i = 0; pb != null && i < pb.length; i++)
                sb.append(Integer.toHexString((pb[i] & 0xFF) | 0x100).substring(1).toUpperCase());
        }
        else
            sb.append(" MT=3 AMsg=\"").append(r.getAlphanumericBody()).append('"');
        return sb.toString();
    }

    private synchronized int write(int ref, UcpObject obj) throws IOException
    {
        if (out == null)
            throw new IOException("no gateway connected");
        ProtocolDataUnit pdu = new ProtocolDataUnit();
        pdu.setTransactionReference(ref);
        try
        {
            pdu.setObject(obj);
            out.write(pdu.encode());
        }
        catch (EncodeException ex)
        {
            throw new IOException(ex.getMessage());
        }
        out.flush();
        return ref;
    }

    /** Sends a request to the gateway and returns its response (null after 10 seconds). */
    private UcpObject request(Ucp50SeriesRequest req) throws IOException, InterruptedException
    {
        Integer ref;
        synchronized (this)
        {
            trn = (trn + 1) % 100;
            ref = new Integer(write(trn, req));
        }
        long end = System.currentTimeMillis() + 10000;
        synchronized (responses)
        {
            while (!responses.containsKey(ref) && System.currentTimeMillis() < end)
                responses.wait(Math.max(1, end - System.currentTimeMillis()));
            return (UcpObject) responses.remove(ref);
        }
    }

    private static String now()
    {
        return new SimpleDateFormat("ddMMyyHHmmss").format(new Date());
    }

    /** O/52: an SMS from the mobile oadc to adc, as text. */
    public UcpObject sendDeliverySM(String adc, String oadc, String text) throws IOException, InterruptedException
    {
        DeliveryShortMessageRequest req = new DeliveryShortMessageRequest();
        req.setRecipientAddress(adc);
        req.setOriginatorAddress(oadc);
        req.setServiceCenterTimestamp(now());
        req.setMessageType(Ucp50SeriesRequest.MsgType.ALPHANUMERIC);
        req.setAlphanumericBody(text);
        return request(req);
    }

    /** O/53: the status (0 delivered, 1 buffered, 2 not delivered) of an SMS adc sent to oadc. */
    public UcpObject sendDeliveryNotification(String adc, String oadc, int status, int reason) throws IOException, InterruptedException
    {
        DeliveryNotificationRequest req = new DeliveryNotificationRequest();
        req.setRecipientAddress(adc);
        req.setOriginatorAddress(oadc);
        String ts = now();
        req.setServiceCenterTimestamp(ts);
        req.setDeliveryStatus(status);
        req.setDeliveryStatusReasonCode(reason);
        req.setDeliveryTimestamp(ts);
        req.setMessageType(Ucp50SeriesRequest.MsgType.ALPHANUMERIC);
        return request(req);
    }

    public synchronized boolean isConnected()
    {
        return out != null;
    }

    public void close() throws IOException
    {
        running = false;
        server.close();
        synchronized (this)
        {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * java peers.UcpSmsc [port]; then on standard input:
     * mo ADC OADC TEXT (an O/52) or dr ADC OADC STATUS REASON (an O/53).
     */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3001;
        UcpSmsc smsc = new UcpSmsc(port);
        System.out.println("UCP SMSC listening on 127.0.0.1:" + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] w = line.trim().split("\\s+", 4);
            try
            {
                UcpObject r;
                if (w[0].equals("mo") && w.length == 4)
                    r = smsc.sendDeliverySM(w[1], w[2], w[3]);
                else if (w[0].equals("dr") && w.length == 4)
                {
                    String[] sr = w[3].split("\\s+");
                    r = smsc.sendDeliveryNotification(w[1], w[2], Integer.parseInt(sr[0]),
                        sr.length > 1 ? Integer.parseInt(sr[1]) : 0);
                }
                else
                {
                    System.out.println("commands: mo ADC OADC TEXT | dr ADC OADC STATUS [REASON]");
                    continue;
                }
                System.out.println("response: " + r);
            }
            catch (Exception ex)
            {
                System.out.println("failed: " + ex);
            }
        }
        // Without standard input (run in the background) it serves until killed.
        Thread.currentThread().join();
    }
}
