// Stand-in for an outside SMTP server (the mail relay), the peer of the SMTP initiator
// (connector/smtp/SMTPInitiator). It runs the SMTP server of the subethasmtp package on localhost,
// takes every mail without authentication and keeps each one for inspection: the message as
// received goes to <folder>/mail-<n>.eml, with its envelope sender and recipients in
// X-Envelope-From and X-Envelope-To lines in front of it, and one line about it is printed.
package peers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

public class SmtpPeer implements MessageHandlerFactory
{
    private final File folder;
    private final SMTPServer server;
    private int count;

    public SmtpPeer(int port, File folder)
    {
        this.folder = folder;
        folder.mkdirs();
        server = SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress())
            .messageHandlerFactory(this).build();
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop();
    }

    /** The mail kept so far, oldest first. */
    public synchronized File[] mails()
    {
        File[] files = new File[count];
        for (int i = 0; i < count; i++)
            files[i] = new File(folder, "mail-" + (i + 1) + ".eml");
        return files;
    }

    public MessageHandler create(MessageContext context)
    {
        return new MessageHandler() {
            private String from;
            private final List recipients = new ArrayList();

            public void from(String from)
            {
                this.from = from;
            }

            public void recipient(String recipient)
            {
                recipients.add(recipient);
            }

            public String data(InputStream data) throws IOException
            {
                ByteArrayOutputStream mail = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = data.read(buffer)) != -1; )
                    mail.write(buffer, 0, n);
                keep(from, recipients, mail.toByteArray());
                return null;
            }

            public void done()
            {
            }
        };
    }

    private synchronized void keep(String from, List recipients, byte[] mail) throws IOException
    {
        File file = new File(folder, "mail-" + (count + 1) + ".eml");
        OutputStream out = new FileOutputStream(file);
        out.write(("X-Envelope-From: <" + from + ">\r\n").getBytes("US-ASCII"));
        for (int i = 0; i < recipients.size(); i++)
            out.write(("X-Envelope-To: <" + recipients.get(i) + ">\r\n").getBytes("US-ASCII"));
        out.write(mail);
        out.close();
        count++;
        System.out.println("Mail from <" + from + "> to " + recipients + ", " + mail.length
            + " bytes, kept in " + file);
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length > 2 || (args.length > 0 && args[0].startsWith("-"))) {
            System.out.println("Usage: java peers.SmtpPeer [port [folder]]  (default 2526 mail)");
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2526;
        File folder = new File(args.length > 1 ? args[1] : "mail");
        new SmtpPeer(port, folder).start();
        System.out.println("SMTP peer listening on localhost:" + port + ", keeping mail in "
            + folder.getAbsolutePath());
    }
}
