// Stand-in for a GSM terminal (modem) reached through a TCP serial bridge, the peer of the GSM
// terminal connector. It answers the AT dialogue of 3GPP TS 27.005 in PDU mode (TS 23.040):
// set-up commands, AT+CMGS (SMS-SUBMIT in, "+CMGS: <mr>" out), and for SMS received by the
// terminal a +CMTI (or +CDSI for a status report) followed by the AT+CMGL listing and AT+CMGD.
// A submit that asks for a status report gets one (delivered) in return.
package standin.gsm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import network365.agora.charset.gsm.GsmCharset;

public class GsmModem {

    private static final GsmCharset GSM = new GsmCharset();

    private final ServerSocket server;
    private Socket client;
    private OutputStream out;
    // SIM storage: index -> {stat, PDU hex with SCA}; stat 0 unread, 1 read
    private final TreeMap<Integer, Object[]> storage = new TreeMap<Integer, Object[]>();
    private final List<String> submitted = new ArrayList<String>();
    private int nextMr;
    private String sca = "";
    private int scaType = 0x91;
    private boolean announceSms;
    private boolean announceReports;

    public GsmModem(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("localhost"));
        Thread acceptor = new Thread("GSM modem stand-in") {
            public void run() {
                acceptLoop();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * java standin.gsm.GsmModem [port]; then on standard input: "sms <from> <text>" stores an
     * SMS for the terminal and announces it, "quit" ends.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3002;
        GsmModem modem = new GsmModem(port);
        System.out.println("GSM modem stand-in listening on localhost:" + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ", 3);
            if (w[0].equals("quit")) {
                break;
            } else if (w[0].equals("sms") && w.length == 3) {
                modem.deliver(w[1], w[2]);
            } else if (w[0].length() > 0) {
                System.out.println("commands: sms <from> <text> | quit");
            }
        }
        modem.close();
    }

    public void close() throws IOException {
        server.close();
        synchronized (this) {
            if (client != null) client.close();
        }
    }

    /**
     * The SMS-SUBMIT PDUs (hex as received, SCA octet included) of every accepted AT+CMGS.
     */
    public synchronized List<String> getSubmitted() {
        return new ArrayList<String>(submitted);
    }

    /**
     * The terminal receives an SMS-DELIVER from an international number: GSM 7-bit when the
     * text fits the alphabet, else UCS2.
     */
    public synchronized void deliver(String from, String text) throws IOException {
        StringBuilder pdu = new StringBuilder(scaField());
        pdu.append("04").append(address(from, 0x91)).append("00");
        byte[] ud;
        int udl;
        try {
            byte[] septets = GSM.toBytes(text, false);
            ud = pack(septets);
            udl = septets.length;
            pdu.append("00");
        } catch (UnsupportedEncodingException e) {
            ud = text.getBytes("UTF-16BE");
            udl = ud.length;
            pdu.append("08");
        }
        pdu.append(timestamp()).append(hex(udl)).append(hex(ud));
        store(pdu.toString(), false);
    }

    /**
     * Stores a received PDU (hex, SCA included) and announces it as +CMTI, or as +CDSI for a
     * status report, when AT+CNMI asked for it.
     */
    public synchronized void store(String pduHex, boolean statusReport) throws IOException {
        int index = 1;
        while (storage.containsKey(index)) index++;
        storage.put(index, new Object[] {0, pduHex});
        System.out.println((statusReport ? "status report" : "SMS") + " stored at " + index + ": " + pduHex);
        if (out != null && (statusReport ? announceReports : announceSms)) {
            write("\r\n" + (statusReport ? "+CDSI" : "+CMTI") + ": \"SM\"," + index + "\r\n");
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                try {
                    if (client != null) client.close();
                } catch (IOException e) {
                }
                client = s;
                out = null;
                announceSms = announceReports = false;
            }
            System.out.println("terminal connected");
            try {
                synchronized (this) {
                    out = s.getOutputStream();
                }
                serve(s.getInputStream());
            } catch (IOException e) {
                // connection gone
            }
            synchronized (this) {
                if (client == s) {
                    client = null;
                    out = null;
                }
            }
            System.out.println("terminal disconnected");
        }
    }

    private void serve(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int pduLength = -1;
        int c;
        while ((c = in.read()) >= 0) {
            if (pduLength >= 0) {
                // PDU input after the "> " prompt: ends with Ctrl-Z, Esc cancels
                if (c == 0x1A) {
                    submit(line.toString().trim(), pduLength);
                    line.setLength(0);
                    pduLength = -1;
                } else if (c == 0x1B) {
                    line.setLength(0);
                    pduLength = -1;
                    write("\r\nOK\r\n");
                } else {
                    line.append((char) c);
                }
            } else if (c == '\r') {
                pduLength = command(line.toString().trim());
                line.setLength(0);
            } else if (c != '\n') {
                line.append((char) c);
            }
        }
    }

    /**
     * Runs one command line ("AT" then commands separated by ';'). Returns the PDU length
     * that AT+CMGS announced (PDU input follows), else -1.
     */
    private synchronized int command(String cmd) throws IOException {
        if (cmd.length() == 0) return -1;
        System.out.println("<- " + cmd);
        if (!cmd.toUpperCase().startsWith("AT")) {
            write("\r\nERROR\r\n");
            return -1;
        }
        StringBuilder reply = new StringBuilder();
        String[] parts = cmd.substring(2).split(";");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            String u = p.toUpperCase();
            // Commands are never echoed and the basic ones are accepted without effect, so E0/E1
            // and V0/V1 change nothing and results are always verbose text, whereas under V.250 a
            // modem echoes by default and ATV0 switches to numeric result codes.
            if (!u.startsWith("+")) {
                // basic commands (Z, E0, S4=10, V1, X ...); Z resets the settings
                if (u.startsWith("Z")) announceSms = announceReports = false;
            } else if (u.equals("+CGMI")) {
                reply.append("\r\nStand-in\r\n");
            } else if (u.equals("+CGMM")) {
                reply.append("\r\nGSM modem\r\n");
            } else if (u.equals("+CGMR")) {
                reply.append("\r\n1.0\r\n");
            } else if (u.equals("+CMGF=0")) {
                // PDU mode, the only one offered
            } else if (u.startsWith("+CNMI=")) {
                String[] v = (p.substring(6) + ",,,,").split(",");
                announceSms = v[1].trim().equals("1");
                announceReports = v[3].trim().equals("2");
            } else if (u.startsWith("+CSCA=")) {
                String[] v = p.substring(6).split(",");
                sca = v[0].replace("\"", "").trim();
                if (v.length > 1) scaType = Integer.parseInt(v[1].trim());
            } else if (u.startsWith("+CMGL=")) {
                int stat = Integer.parseInt(u.substring(6).trim());
                for (Integer index : storage.keySet()) {
                    Object[] e = storage.get(index);
                    if (stat != 4 && stat != (Integer) e[0]) continue;
                    String pdu = (String) e[1];
                    int tpdu = pdu.length() / 2 - 1 - Integer.parseInt(pdu.substring(0, 2), 16);
                    reply.append("\r\n+CMGL: ").append(index).append(',').append(e[0]).append(",,")
                        .append(tpdu).append("\r\n").append(pdu);
                    e[0] = 1;
                }
                if (reply.length() > 0) reply.append("\r\n");
            } else if (u.startsWith("+CMGD=")) {
                int index = Integer.parseInt(u.substring(6).split(",")[0].trim());
                if (storage.remove(index) == null) {
                    write("\r\n+CMS ERROR: 321\r\n");
                    return -1;
                }
                System.out.println("deleted " + index);
            } else if (u.startsWith("+CMGS=")) {
                write("\r\n> ");
                return Integer.parseInt(u.substring(6).trim());
            } else {
                write("\r\nERROR\r\n");
                return -1;
            }
        }
        write(reply.append("\r\nOK\r\n").toString());
        return -1;
    }

    /**
     * Takes an SMS-SUBMIT PDU; checks it against TS 23.040 and the announced TPDU length.
     */
    private synchronized void submit(String pdu, int tpduLength) throws IOException {
        String text;
        String da;
        int daType;
        boolean srr;
        try {
            byte[] b = unhex(pdu);
            int i = (b[0] & 0xFF) + 1;
            if (b.length - i != tpduLength) throw new IllegalArgumentException("length");
            int fo = b[i++] & 0xFF;
            if ((fo & 0x03) != 1) throw new IllegalArgumentException("not a submit");
            srr = (fo & 0x20) != 0;
            i++; // TP-MR, set by the modem
            int digits = b[i++] & 0xFF;
            daType = b[i++] & 0xFF;
            da = digits(b, i, digits);
            i += (digits + 1) / 2;
            i++; // TP-PID
            int dcs = b[i++] & 0xFF;
            int vpf = (fo >> 3) & 0x03;
            i += vpf == 0 ? 0 : vpf == 2 ? 1 : 7;
            int udl = b[i++] & 0xFF;
            int alphabet = (dcs & 0xF0) == 0xF0 ? dcs & 0x04 : dcs & 0x0C;
            int octets = alphabet == 0 ? (udl * 7 + 7) / 8 : udl;
            if (b.length - i != octets) throw new IllegalArgumentException("user data length");
            int udh = (fo & 0x40) != 0 ? (b[i] & 0xFF) + 1 : 0;
            if (alphabet == 0) {
                byte[] septets = unpack(b, i, udl);
                int skip = (udh * 8 + 6) / 7;
                text = GSM.toString(septets, skip, udl - skip);
            } else if (alphabet == 8) {
                text = new String(b, i + udh, udl - udh, "UTF-16BE");
            } else {
                text = "binary " + hex(java.util.Arrays.copyOfRange(b, i + udh, i + udl));
            }
        } catch (RuntimeException e) {
            System.out.println("refused PDU " + pdu + ": " + e);
            write("\r\n+CMS ERROR: 304\r\n");
            return;
        }
        int mr = nextMr;
        nextMr = (nextMr + 1) & 0xFF;
        submitted.add(pdu);
        System.out.println("SMS " + mr + " sent to " + da + ": " + text);
        write("\r\n+CMGS: " + mr + "\r\n\r\nOK\r\n");
        // The report is stored right after the submit and always says delivered, whereas a network
        // sends it only once the message reaches or fails to reach its recipient.
        if (srr) {
            // SMS-STATUS-REPORT: delivered (TP-ST 0)
            String now = timestamp();
            store(scaField() + "06" + hex(mr) + address(da, daType) + now + now + "00", true);
        }
    }

    private void write(String s) throws IOException {
        if (out != null) {
            out.write(s.getBytes("ISO-8859-1"));
            out.flush();
        }
    }

    private String scaField() {
        if (sca.length() == 0) return "00";
        String a = address(sca, scaType);
        // the SCA length counts octets (type included), not digits
        return hex(a.length() / 2 - 1) + a.substring(2);
    }

    private static String address(String number, int type) {
        StringBuilder s = new StringBuilder(hex(number.length())).append(hex(type));
        String n = number.length() % 2 == 1 ? number + "F" : number;
        for (int i = 0; i < n.length(); i += 2) {
            s.append(n.charAt(i + 1)).append(n.charAt(i));
        }
        return s.toString();
    }

    private static String digits(byte[] b, int off, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            int o = b[off + i / 2] & 0xFF;
            s.append(Character.forDigit(i % 2 == 0 ? o & 0x0F : o >> 4, 16));
        }
        return s.toString();
    }

    /**
     * Service centre time stamp, UTC: seven octets of swapped decimal digits.
     */
    private static String timestamp() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] v = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < v.length; i++) s.append(v[i] % 10).append(v[i] / 10);
        return s.toString();
    }

    private static byte[] pack(byte[] septets) {
        byte[] packed = new byte[(septets.length * 7 + 7) / 8];
        for (int i = 0; i < septets.length * 7; i++) {
            if ((septets[i / 7] >> (i % 7) & 1) != 0) packed[i / 8] |= 1 << (i % 8);
        }
        return packed;
    }

    private static byte[] unpack(byte[] b, int off, int count) {
        byte[] septets = new byte[count];
        for (int i = 0; i < count * 7; i++) {
            if ((b[off + i / 8] >> (i % 8) & 1) != 0) septets[i / 7] |= 1 << (i % 7);
        }
        return septets;
    }

    private static String hex(int octet) {
        return String.format("%02X", octet);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) s.append(hex(b[i] & 0xFF));
        return s.toString();
    }

    private static byte[] unhex(String s) {
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
