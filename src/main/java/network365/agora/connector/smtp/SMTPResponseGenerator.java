/*
 * Formats SMTP reply lines and writes them to the connected socket through a buffered PrintWriter.
 * Each reply is written as the code, a space or hyphen, an optional local host name, the text and
 * CRLF, and is flushed at once. Lines from hyphenRespond form a multi-line reply, which must end
 * with a line from respond. The greeting texts are built from SMTPResource lookups and the remote
 * host name and IP given to the constructor, and the 220 banner also carries the current GMT time.
 */
package network365.agora.connector.smtp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import network365.agora.server.EventLogContext;

class SMTPResponseGenerator
{

   // Event Logging
   private static final EventLogContext log = new EventLogContext("SMTP Response Generator");

   /**
    * Created once in the constructor and used for every reply; close() closes it, which through
    * the buffered stream also closes the socket's output stream.
    */
   private PrintWriter writer;

   private String localHostName;
   private String remoteHostName;
   private String remoteHostIp;

   /*===========================================
                     CONSTRUCTOR
     ===========================================*/

   SMTPResponseGenerator(Socket socket, String localHostName, String remoteHostName, String remoteHostIp) throws Exception
   {

      OutputStream ostream = null;
      BufferedOutputStream bstream = null;

      try
      {

         this.localHostName = localHostName;
         this.remoteHostName = remoteHostName;
         this.remoteHostIp = remoteHostIp;

         ostream = socket.getOutputStream();
         bstream = new BufferedOutputStream(ostream);
         writer = new PrintWriter(bstream);

      }
      catch (IOException ioe)
      {

         try
         {
            if (ostream != null) ostream.close();
            if (bstream != null) bstream.close();
            if (writer != null) writer.close();
         }
         catch (IOException ioe2)
         {
         }

         // Any I/O failure while getting the socket stream is reported as a plain Exception that
         // does not carry the original IOException.
         throw new Exception("Error creating SMTP response generator");

      }

   }

   /*===========================================
                  INSTANCE METHODS
     ===========================================*/

   void hyphenRespond(int code, String message, boolean hasLocalHost) throws IOException
   {

      log.debug("Code=" + code + ", Message=" + message);

      writer.print(code);
      writer.print("-");
      writeResponse(message, hasLocalHost);

   }

   void respond(int code, String message) throws IOException
   {

      respond(code, message, false);

   }

   void respond(int code, String message, boolean hasLocalHost) throws IOException
   {

      log.debug("Code=" + code + ", Message=" + message);

      // A code of 0 writes no code and no space, so only the text and CRLF go out.
      if (code != 0)
      {

         writer.print(code);
         writer.print(" ");

      }

      writeResponse(message, hasLocalHost);

   }

   void connectionMessage() throws IOException
   {

      StringBuffer buffer = new StringBuffer();

      buffer.append(SMTPResource.translate("connection"));
      buffer.append(" [");
      buffer.append(getDate());
      buffer.append("]");

      respond(220, buffer.toString(), true);

   }

   void heloMessage() throws IOException
   {

      respond(250, welcomeString(), true);

   }

   void ehloMessage() throws IOException
   {

      // In the EHLO reply, every line but the last is written as "250-" and the last as "250 ",
      // which tells the client the list has ended; the lines advertise AUTH LOGIN, DSN and HELP.
      hyphenRespond(250, welcomeString(), true);
      hyphenRespond(250, "AUTH LOGIN", false);
      hyphenRespond(250, "DSN", false);
      respond(250, "HELP", false);

   }

   void okMessage() throws IOException
   {

      log.debug("Code=250, Message=OK");

      // Writes the fixed "250 OK" line directly instead of going through respond(), so it never
      // adds the local host name.
      writer.print(250);
      writer.print(" OK\r\n");
      writer.flush();

   }

   void close()
   {

      if (writer != null) writer.close();

   }

   /*===========================================
                 PRIVATE INSTANCE METHODS
     ===========================================*/

   private void writeResponse(String message, boolean hasLocalHost) throws IOException
   {

      // For respond(250, "ready", true) with localHostName "mx1", the line sent is "250 mx1 ready"
      // followed by CRLF.
      if (hasLocalHost)
      {
         writer.print(localHostName);
         writer.print(" ");
      }

      writer.print(message);
      writer.print("\r\n");
      writer.flush();

   }

   private String welcomeString()
   {

      StringBuffer buffer = new StringBuffer();

      buffer.append(SMTPResource.translate("welcome1"));
      buffer.append(" ");
      buffer.append(remoteHostName);
      buffer.append(" [");
      buffer.append(remoteHostIp);
      buffer.append("], ");
      buffer.append(SMTPResource.translate("welcome2"));

      return buffer.toString();

   }

   private String getDate()
   {

      SimpleTimeZone timeZone = new SimpleTimeZone(0, "GMT");
      // The pattern gives the abbreviated day name, a comma, the day, month name, four-digit year,
      // 24-hour time and zone, and the fixed zero-offset GMT zone set below makes the time
      // independent of the server's own zone.
      SimpleDateFormat formatter = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss z");
      formatter.setTimeZone(timeZone);
      Date date = new Date();

      return formatter.format(date);

   }

}
