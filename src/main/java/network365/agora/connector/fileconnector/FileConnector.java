/*
 * Moves messages between a message service and two directories, one text file per message.
 * runService checks or creates the inbound and outbound directories, opens a connection with the
 * configured account, and then starts two threads. A MessageReader polls the inbound directory and
 * sends each parsed file through a session. A MessageWriter receives messages from a session and
 * writes one file per recipient into the outbound directory. Both threads share the connection and
 * the FileConnectorConfig held here, and runService restarts the pair whenever either thread ends.
 */
package network365.agora.connector.fileconnector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import network365.agora.api.Address;
import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.QueueNotFoundException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.Session;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.connector.ServiceImpl;

/**
 * <p>
 * The File Connector monitors designated directories for inbound and outbound
 * messages. It reads/writes one message per file.
 * <p>
 * <p>
 * In writing directory, all messages are placed in files with files ending with
 * ".txt".
 * <p>
 * <p>
 * In reading directory any file that ends with ".txt" will be read and the
 * message sent.
 * <p>
 */
public final class FileConnector extends ServiceImpl {
  
  /**
   * First line of every message file. The reader strips exactly this prefix, trailing space
   * included, before parsing the originator address.
   */
  private static final String FROM_HEADER = "From: ";
  
  /**
   * Second line of every message file, handled the same way as the From: header.
   */
  private static final String TO_HEADER = "To: ";
  
  /**
   * Joins address type and address on the header lines, e.g. "T:abc". The reader splits at the
   * first occurrence only, so "T:a:b" yields type "T" and address "a:b".
   */
  private static final char ADDRESS_SEPARATOR = ':';
  
  /**
   * Outbound files are created with this extension and renamed to MSG_FILE_EXT only after every
   * recipient's file for a message has been written.
   */
  private static final String TMP_FILE_EXT = "tmp";
  
  private static final String MSG_FILE_EXT = "txt";
  
  /**
   * The platform separator is written between headers and after the body. On reading,
   * BufferedReader.readLine accepts any of the usual line endings, and body lines are rejoined
   * with this separator.
   */
  private static final String LINE_SEPARATOR = System
      .getProperty("line.separator");
  
  private MessageWriter writerThread;
  
  private MessageReader readerThread;
  
  /**
   * Shared by both worker threads, which read it on each use. The poll interval is read on every
   * reader pass, and the queue name and charsets are read each time a session is opened or a file
   * is written, so setter changes apply without a restart.
   */
  private FileConnectorConfig fileConnectorConfig = new FileConnectorConfig();
  
  /**
   * Assigned in runService before either thread starts. Both threads open their own sessions on
   * it.
   */
  protected Connection connection;
  
  /**
   * Instantiates an object of the File Connector
   */
  public FileConnector() {
    super("File Connector");
  }
  
  /**
   * Worker that takes messages from a session and writes them as files into dir. It loops until
   * stopMessageWriter clears running, and it reopens its session after any failure.
   */
  final static class MessageWriter extends Thread {
    
    private File dir;
    
    private Session session;
    
    /**
     * Written by the stopping thread and read by the run loop, so volatile makes the cleared flag
     * visible to this thread.
     */
    private volatile boolean running;
    
    private final FileConnector connector;
    
    /**
     * Constructor Instantiates an object of the File Connector Message writer
     * thread
     */
    public MessageWriter(FileConnector connector, File dir) {
      super("Message File Writer");
      this.connector = connector;
      this.dir = dir;
      this.running = true;
    }
    
    /**
     * Determines if the thread is currently running
     */
    public final boolean isRunning() {
      // True while this thread is alive. runService polls this to notice that a worker has ended.
      Thread t = this;
      return ((t != null) && (t.isAlive()));
    }
    
    /**
     * Stops the File Connector Message Writer session an waits until the
     * writer thread exits
     */
    public final void stopMessageWriter() {
      // Clearing running first makes the loop exit after its current pass. The session is then
      // closed from the caller's thread before joining.
      running = false;
      if (session != null) {
        connector.log.debug("Closing message writer session.");
        session.close();
      }
      
      // join is repeated when interrupted, so this method returns only after the thread has ended.
      while (this.isRunning()) {
        connector.log
            .debug("Waiting for message writer thread to exit.");
        try {
          join();
        }
        catch (
            @SuppressWarnings("unused")
            InterruptedException ignored) {
          // ignored
        }
      }
      connector.log.debug("Message writer thread exited.");
      session = null;
    }
    
    /**
     * Instantiates a Session Processes all pending Messages and Exception
     * handling for the Writer Thread
     */
    @Override
    public void run() {
      // The first session is opened at once. Any later reopen waits the configured retry interval
      // first.
      boolean startingWriter = true;
      while (running) {
        boolean reset = false;
        try {
          
          if (session == null) {
            if (startingWriter) {
              startingWriter = false;
            }
            else {
              connector.log
                  .info("session is null, waiting for retry interval "
                      + " before retrying");
              
              connector
                  .delaySeconds(connector.fileConnectorConfig
                      .getRetryIntervalSeconds());
            }
            
            String s = connector.fileConnectorConfig.getQueueName();
            // A blank or whitespace-only queue name is passed as null to openSession.
            if (s.trim().equals("")) {
              s = null;
            }
            
            // The writer opens its session with 2 and the queue name. The reader uses 1 and null.
            session = connector.connection.openSession(2,
                s);
          }
          
          // Handles one received message per loop pass. Any exception thrown here goes to the
          // handlers below.
          processMessages();
        }
        catch (AuthenticationException e) {
          // Every failure, typed or not, is handled the same way: it is logged and reset is set so
          // the session is discarded below.
          connector.log.warn("Writer got an authentication exception: "
              + e);
          reset = true;
        }
        catch (QueueNotFoundException e) {
          connector.log
              .warn("Writer got an queue not found exception: " + e);
          reset = true;
        }
        catch (ConnectionException e) {
          connector.log.warn("Writer got a connection exception: " + e);
          reset = true;
        }
        
        catch (Exception e) {
          connector.log.warn("Writer got an unexpected exception" + e);
          reset = true;
        }
        
        // On failure the session is rolled back, closed and cleared, so the next pass opens a
        // fresh one after the retry interval. The extra one-second sleep runs even when no session
        // existed.
        if (reset) {
          if (session != null) {
            try {
              session.rollback();
            }
            catch (Exception e2) {
            }
            
            session.close();
            session = null;
          }
          try {
            Thread.sleep(1000);
          }
          catch (
              @SuppressWarnings("unused")
              InterruptedException e2) {
          }
        } 
      }
      
      connector.log.verbose("Writer closing");
      // Closes whatever session is still open once running has been cleared.
      if (session != null) {
        session.close();
        session = null;
      }
    }
    
    /**
     * Receives one message and writes one file per recipient. Messages with no originator, no
     * recipients or a non text/plain content type are committed without writing anything. A write
     * failure deletes the files created so far and rethrows, so run rolls the session back instead
     * of committing.
     */
    private void processMessages()
        throws Exception {
      // Get a Message
      Message msg = session.receive();
      
      // Determine the originator
      ArrayList list = new ArrayList();
      
      // Only the first originator is written. Extra originators produce a warning and are
      // otherwise ignored.
      msg.getFromList(list);
      if (list.size() == 0) {
        connector.log
            .warn("Message had no originator address; discarding");
        // Commits so the rejected message ends its transaction here, rather than being rolled back
        // by run.
        session.commit();
        return;
      }
      if (list.size() > 1) {
        connector.log
            .warn("Message has multiple originators; only using first");
      }
      
      Address from = (Address) list.get(0);
      
      // Determine the list of recipients
      list = new ArrayList();
      msg.getToList(list);
      if (list.size() == 0) {
        connector.log
            .warn("Message had no recipient addresses; discarding");
        session.commit();
        return;
      }
      
      // Determine the content type needs to be text plain
      if (!msg.containsProperty(Prop.CONTENT_TYPE)
          || !msg.getString(Prop.CONTENT_TYPE).equals("text/plain")) {
        // Reached when CONTENT_TYPE is absent or is anything other than exactly "text/plain"; the
        // message is committed unwritten.
        connector.log.warn("The content type of the message was not "
            + "text/plain");
        session.commit();
        return;
      }
      
      // Determine the text content
      String body;
      try {
        body = msg.getString(Prop.TEXT_CONTENT);
      }
      catch (
          @SuppressWarnings("unused")
          PropertyNotFoundException e) {
        // A message with no TEXT_CONTENT is still written, with an empty body line.
        body = "";
      }
      
      // Slots fill in recipient order. A slot stays null if writing stopped before reaching it,
      // and cleanup relies on that.
      File[] files = new File[list.size()];
      try {
        for (int i = 0; i < list.size(); i++) {
          // Each recipient gets its own .tmp file containing the same originator and body.
          files[i] = writeMessage(from, (Address) list.get(i), body);
        }
        
        for (int i = 0; i < files.length; i++) {
          String s = files[i].getName();
          // Keeps everything up to and including the last dot and appends "txt". For example,
          // "a-b-c_123.tmp" becomes "a-b-c_123.txt".
          s = s.substring(0, s.lastIndexOf('.') + 1)
              + MSG_FILE_EXT;
          
          File file = new File(dir, s);
          connector.log.verbose("Renaming message file "
              + files[i].toString() + " to " + file.toString());
          files[i].renameTo(file);
          
          // Stores the renamed path so the cleanup below deletes the file under its current name.
          files[i] = file;
        }
      }
      catch (Exception e) {
        connector.log.warn("Failed to write all message files; "
            + "cleaning up");
        // Deletes every file created so far, stopping at the first slot that was never filled.
        for (int i = 0; i < files.length; i++) {
          if (files[i] == null) {
            break;
          }
          
          files[i].delete();
        }
        
        throw e;
      }
      
      // Commits only after all of the message's files have been written and renamed.
      session.commit();
    }
    
    /**
     * Writes a From: line, a To: line and the body into a new uniquely named .tmp file in dir,
     * then returns that file. A missing ADDRESS_TYPE or ADDRESS property is logged and rethrown.
     * On an IOException the partial file is deleted and the exception rethrown.
     */
    private File writeMessage(Address from, Address to, String body)
        throws Exception {
      String fromType;
      String fromAddr;
      
      String toType;
      
      String toAddr;
      
      try {
        fromType = from.getString(Prop.ADDRESS_TYPE);
        fromAddr = from.getString(Prop.ADDRESS);
        
        toType = to.getString(Prop.ADDRESS_TYPE);
        toAddr = to.getString(Prop.ADDRESS);
      }
      catch (PropertyNotFoundException e) {
        connector.log
            .error("Originator or recipient addr missing "
                + "ADDRESS_TYPE or ADDRESS prop");
        throw e;
      }
      
      // make a safe filename that contains only letters, digits and '_'.
      // Replace other chars with a '-'
      String safeToAddr = makeSafeFilename(toAddr);
      
      // createTempFile needs a prefix of at least three characters, so the prefix for a recipient
      // address of under two characters is padded with '_'.
      String prefix = safeToAddr + "_";
      // For example, a sanitized address of "" gives "_" padded to "___", and "a" gives "a_"
      // padded to "a__". Longer addresses keep just the one trailing '_'.
      while (prefix.length() < 3) {
        prefix += "_";
      }
      // createTempFile adds a unique number between prefix and suffix, so several files for the
      // same recipient do not collide.
      File file = File.createTempFile(prefix, '.' + TMP_FILE_EXT,
          dir);
      Writer out = null;
      try {
        String writerCharset = connector.fileConnectorConfig.getWriterCharset();
        
        // A null or empty writer charset uses the platform default encoding.
        if ((writerCharset != null) && (!"".equals(writerCharset))) {
          // The stream is opened before the encoding is tried, so the fallback below can reuse it
          // without reopening the file.
          FileOutputStream fileOut = new FileOutputStream(file);
          try {
            out = new BufferedWriter(new OutputStreamWriter(
                fileOut, writerCharset));
            connector.log.verbose("wrote to file using " + writerCharset
                + " character set");
            
          }
          catch (UnsupportedEncodingException e) {
            // keep attempting to write
            StringBuffer sb = new StringBuffer(128)
                .append("Unable to write file using [")
                .append(writerCharset)
                .append(" ] character set, "
                    + "will re-try using the system character set");
            
            connector.log.warn(sb);
            // Fallback writer with the platform default encoding, unbuffered.
            out = new OutputStreamWriter(fileOut);
            
          }
        }
        else {
          out = new BufferedWriter(new OutputStreamWriter(
              new FileOutputStream(file)));
          connector.log
              .verbose("wrote to file using system character set");
          
        }
        
        // Produces lines such as "From: T:abc" and "To: T:xyz", then the body followed by one line
        // separator.
        out.write(FROM_HEADER + fromType + ADDRESS_SEPARATOR
            + fromAddr + LINE_SEPARATOR);
        out.write(TO_HEADER + toType + ADDRESS_SEPARATOR + toAddr
            + LINE_SEPARATOR);
        out
            .write(body + LINE_SEPARATOR);
        // Closing flushes the buffer. Setting out to null afterwards stops the error path from
        // closing it a second time.
        out.close();
        out = null;
      }
      catch (IOException e) {
        connector.log
            .error("File writer failed to write message; deleting");
        if (out != null) {
          try {
            out.close();
          }
          catch (
              @SuppressWarnings("unused")
              IOException e2) {
          }
        }
        
        // Removes the partial file so that no truncated message is left in dir.
        file.delete();
        throw e;
      }
      
      return file;
    }
    
    /**
     * Replaces every character other than ASCII letters, digits and '_' with '-'. For example,
     * "a.b@c" becomes "a-b-c".
     */
    private String makeSafeFilename(String in) {
      char[] buf = in.toCharArray();
      boolean changed = false;
      
      for (int i = 0; i < buf.length; i++) {
        char c = buf[i];
        
        if (!((((c >= 'a') && (c <= 'z'))
            || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))) || (c == '_'))) {
          buf[i] = '-';
          changed = true;
        }
      }
      
      // Returns the original string when no character needed replacing.
      return changed ? new String(buf) : in;
    }
  }
  
  /**
   * Worker that polls dir for .txt files, turns each one into a message and sends it through a
   * session. It loops until stopMessageReader clears running.
   */
  final static class MessageReader extends Thread {
    
    private File dir;
    
    private Session session;
    
    private volatile boolean running;
    
    private final FileConnector connector;
    
    /**
     * Constructor Instantiates an object of the File Connector Message reader
     * thread
     */
    public MessageReader(FileConnector connector, File dir) {
      super("Message File Reader");
      this.connector = connector;
      this.dir = dir;
      this.running = true;
    }
    
    /**
     * Determines if the thread is currently running
     */
    public final boolean isRunning() {
      Thread t = this;
      return ((t != null) && (t.isAlive()));
    }
    
    /**
     * Stops the File Connector Message Reader session an waits until the reader
     * thread exits
     */
    public final void stopMessageReader() {
      running = false;
      if (session != null) {
        connector.log.debug("Closing Message Reader session.");
        session.close();
      }
      
      while (this.isRunning()) {
        connector.log
            .debug("Waiting for message reader thread to exit.");
        try {
          join();
        }
        catch (
            @SuppressWarnings("unused")
            InterruptedException ignored) {
          // ignored
        }
      
      }
      connector.log.debug("Message reader thread exited.");
      session = null;
    }
    
    /**
     * Instantiates a Session Processes all pending Messages and Exception
     * handling for the Reader Thread
     */
    @Override
    public void run() {
      // As in the writer, the first session opens at once and later reopens wait the retry
      // interval.
      boolean startingReader = true;
      while (running) {
        boolean reset = false;
        try {
          if (session == null) {
            if (startingReader) {
              startingReader = false;
            }
            else {
              connector.log
                  .info("session is null, waiting for retry interval"
                      + " before retrying");
              
              connector
                  .delaySeconds(connector.fileConnectorConfig
                      .getRetryIntervalSeconds());
            }
            
            session = connector.connection.openSession(
                1, null);
          }
          
          // Handles every matching file present at this poll.
          processMessages();
        }
        catch (AuthenticationException e) {
          connector.log.warn("Reader got an authentication exception: "
              + e);
          reset = true;
        }
        catch (QueueNotFoundException e) {
          connector.log
              .warn("Reader got an queue not found exception: " + e);
          reset = true;
        }
        catch (ConnectionException e) {
          connector.log.warn("Reader got a connection exception: " + e);
          reset = true;
        }
        catch (Exception e) {
          connector.log.warn("Reader got an unexpected exception" + e);
          reset = true;
        }
        // A failed pass rolls back, closes and clears the session. Files that were not yet deleted
        // stay in dir and are read again on a later poll.
        if (reset && session != null) {
          try {
            session.rollback();
          }
          catch (Exception e2) {

          }
          
          session.close();
          session = null;
        }
        
        // sleep
        try {
          // Unlike the writer, the reader sleeps after every pass, successful or not. For example,
          // a poll interval of 3 seconds gives 3000 ms, and 0 gives DEFAULT_POLL_INTERVAL_MS.
          int sleepTime = connector.fileConnectorConfig.getPollIntervalSeconds();
          if (sleepTime != 0) {
            sleepTime = sleepTime * 1000;
          }
          else {
            sleepTime = FileConnectorConfig.DEFAULT_POLL_INTERVAL_MS;
          }
          
          Thread.sleep(sleepTime);
        }
        catch (
            @SuppressWarnings("unused")
            InterruptedException ie) {
          // ignore
        }
        
      }
      
      connector.log.verbose("Reader closing");
      if (session != null) {
        session.close();
        session = null;
      }
    }
    
    private void processMessages() throws Exception {
      // A null return from listFiles, e.g. when dir cannot be listed, ends up in run's generic
      // Exception handler.
      File[] files = dir.listFiles(new FileFilter() {
        
        @Override
        public boolean accept(File path) {
          if (path.isDirectory()) {
            return false;
          }
          
          String s = path.getName();
          int i = s.lastIndexOf('.') + 1;
          
          // Compares the text after the last dot. "a.b.txt" is accepted, while "a.tmp" and
          // directories are not. A name with no dot is compared whole.
          if (!s.substring(i).equals(MSG_FILE_EXT)) {
            return false;
          }
          
          return true;
        }
      });
      
      for (int i = 0; i < files.length; i++) {
        connector.log.verbose("Reading message file "
            + files[i].toString());
        Message msg = readMessageFromFile(files[i]);
        
        if (msg != null) {
          // Each file's message is sent and committed on its own, so a failure part way through
          // leaves the earlier messages sent.
          session.send(msg);
          session.commit();
        }
        
        connector.log.verbose("Deleting message file "
            + files[i].toString());
        // Deletion runs after a successful commit and also when the file produced no message, so
        // unreadable or malformed files are removed rather than retried.
        files[i].delete();
        
      }
    }
    
    /**
     * Expects a From: line, a To: line and then any number of body lines. Returns null if the file
     * cannot be read, either header line is missing or malformed, or an address fails to parse.
     */
    private Message readMessageFromFile(File file) throws IOException {
      if (file.canRead()) {
        BufferedReader reader = null;
        String readerCharset = connector.fileConnectorConfig.getReaderCharset();
        
        // A null or empty reader charset uses the platform default encoding. An unsupported
        // charset falls back to that default on the same stream.
        if ((readerCharset != null) && (!"".equals(readerCharset))) {
          FileInputStream fileIn = new FileInputStream(file);
          try {
            reader = new BufferedReader(new InputStreamReader(
                fileIn, readerCharset));
            connector.log
                .verbose("Read input file using character set "
                    + readerCharset);
            
          }
          catch (UnsupportedEncodingException e) {
            // keep attempting to open file
            StringBuffer sb = new StringBuffer(128)
                .append(
                    "Unable to open file using "
                        + "character set [").append(readerCharset)
                .append(
                    "], will attempt to open file using "
                        + "the system default character set");
            
            connector.log.warn(sb);
            reader = new BufferedReader(new InputStreamReader(
                fileIn));
            
          }
        }
        else {
          reader = new BufferedReader(new InputStreamReader(
              new FileInputStream(file)));
          connector.log.verbose("Read input file using system "
              + "default character set ");
          
        }
        
        try {
        String str = reader.readLine();
        // An empty file gives a null first line and is discarded just like a wrong header.
        if ((str == null) || (!(str.startsWith(FROM_HEADER)))) {
          connector.log.error("File is missing its From: header; "
              + "discarding");
          
          reader.close();
          return null;
        }
        else {
          // Removes the "From: " prefix, leaving "type:address" for makeAddress.
          str = str.substring(FROM_HEADER.length());
          
          Address from = makeAddress(str);
          if (from == null) {
            connector.log.error("Failed to parse address " + str);
            
            reader.close();
            return null;
          }
          
          ArrayList fromList = new ArrayList();
          fromList.add(from);
          
          str = reader.readLine();
          if ((str == null) || (!(str.startsWith(TO_HEADER)))) {
            connector.log.error("File is missing its To: header; "
                + "discarding");
            
            reader.close();
            return null;
          }
          else {
            str = str.substring(TO_HEADER.length());
            
            Address to = makeAddress(str);
            
            if (to == null) {
              connector.log.error("Failed to parse address " + str);
              reader.close();
              return null;
            }
            
            ArrayList toList = new ArrayList();
            toList.add(to);
            
            StringBuffer body = new StringBuffer();
            str = reader.readLine();
            // Body lines are joined with LINE_SEPARATOR and no separator is added after the last
            // one. The trailing separator that the writer appends is therefore not carried into
            // the message.
            while (str != null) {
              body.append(str);
              
              str = reader.readLine();
              if (str != null) {
                body.append(LINE_SEPARATOR);
              }
            }
            
            reader.close();
            
            // The parsed file becomes a text/plain message with exactly one originator and one
            // recipient.
            Message msg = MessageFactory.createMessage();
            msg.setToList(toList);
            msg.setFromList(fromList);
            msg.setString(Prop.CONTENT_TYPE, "text/plain");
            msg.setString(Prop.TEXT_CONTENT, body.toString());
            return msg;
          }
        }
        }
        finally {
          reader.close();
        }
      }
      
      // Reached only when the file cannot be read.
      return null;
    }
    
    /**
     * Parses "type:address" into an Address, trying the SMS address form first. Returns null when
     * the type is missing or the resulting ADDRESS is blank.
     */
    private Address makeAddress(String str) {
      // handle SMS addresses
      if (SMSAddress.isAddressString(str)) {
        try {
          // A valid SMS string is converted and validated directly. An invalid one is logged and
          // then parsed in the generic way below.
          Address result = SMSAddress.fromString(str).toAddress();
          
          return connector.validateAddress(result);
          
        }
        catch (InvalidAddressFormatException e) {
          connector.log.warn("SMS address '" + str
              + "' is badny formed: " + e);
          
        }
      }
      
      int i = str.indexOf(ADDRESS_SEPARATOR);
      // indexOf returns -1 when there is no colon and 0 when the colon comes first, as in ":abc".
      // Both cases are rejected, so the type always has at least one character.
      if (i < 1) {
        connector.log.error("Address type missing from " + str);
        return null;
      }
      
      String type = str.substring(0, i);
      String addr = str.substring(i + 1);
      
      Address result = MessageFactory.createAddress();
      result.setString(Prop.ADDRESS_TYPE, type);
      result.setString(Prop.ADDRESS, addr);
      
      return connector.validateAddress(result);
    }
  }
  
  /**
   * Returns the address unchanged when ADDRESS is present and not blank. Returns null when ADDRESS
   * is blank or reading it throws. A null argument is passed through as null.
   */
  private Address validateAddress(Address addr) {
    if (addr == null) {
      return addr;
    }
    
    try {
      String number = addr.getString(Prop.ADDRESS);
      if ((number == null) || (number.trim().length() == 0)) {
        // discard addresses with null numbers
        return null;
      }
      
      return addr;
    }
    catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Starts both the Reader and Writer Thread
   */
  @Override
  public void runService() {
    // Missing directories are created. An existing path that is not a read/write directory stops
    // startup with IllegalArgumentException before any connection is opened.
    File readerDir = new File(fileConnectorConfig.getInboundDirName());
    if (!readerDir.exists()) {
      readerDir.mkdirs();
    }
    
    if (!readerDir.isDirectory()) {
      throw new IllegalArgumentException("The inbound path "
          + readerDir.toString() + " is not a directory");
    }
    
    if ((!(readerDir.canRead())) || (!(readerDir.canWrite()))) {
      throw new IllegalArgumentException("The inbound directory "
          + readerDir.toString() + " is not read/write");
    }
    
    File writerDir = new File(fileConnectorConfig.getOutboundDirName());
    if (!writerDir.exists()) {
      writerDir.mkdirs();
    }
    
    if (!writerDir.isDirectory()) {
      throw new IllegalArgumentException("The outbound path "
          + writerDir.toString() + " is not a directory");
    }
    
    if ((!(writerDir.canRead())) || (!(writerDir.canWrite()))) {
      throw new IllegalArgumentException("The outbound directory "
          + writerDir.toString() + " is not read/write");
    }
    
    // The connection must be open before the threads start, because each thread's first pass opens
    // a session on it.
    try {
      connection = connectionFactory.openConnection(
          fileConnectorConfig.getAccountName(),
          fileConnectorConfig.getAccountPassword());
    }
    catch (AuthenticationException e) {
      // On either connection failure both connection and connectionFactory are cleared before the
      // exception is thrown.
      connection = null;
      connectionFactory = null;
      throw new IllegalArgumentException(
          "The configured credentials " + "could not be verified");
    }
    catch (ConnectionException e) {
      connection = null;
      connectionFactory = null;
      throw new IllegalStateException(
          "The connection could not be opened: " + e);
    }
    
    // Reader and writer each receive the connector for access to its log, config, connection and
    // validateAddress.
    readerThread = new MessageReader(this, readerDir);
    readerThread.start();
    
    writerThread = new MessageWriter(this, writerDir);
    writerThread.start();
    
    // Supervision loop that checks once a second that both threads are alive. If either has ended,
    // both are stopped and, after a one-second pause, a new pair is started unless the service is
    // stopping.
    while (serviceShouldRun) {
      if ((readerThread != null) && (writerThread != null)) {
        if (writerThread.isRunning() && readerThread.isRunning()) {
          delaySeconds(1);
          continue;
        }
        readerThread.stopMessageReader();
        writerThread.stopMessageWriter();
      }
      
      delaySeconds(1);
      
      // Checked again because serviceShouldRun may have been cleared during the delay.
      if (serviceShouldRun) {
        readerThread = new MessageReader(this, readerDir);
        readerThread.start();
        writerThread = new MessageWriter(this, writerDir);
        writerThread.start();
      }
    }
    
    // On shutdown each thread is stopped and joined, reader first, then cleared.
    if (readerThread != null) {
      readerThread.stopMessageReader();
      readerThread = null;
    }
    
    if (writerThread != null) {
      writerThread.stopMessageWriter();
      writerThread = null;
    }
  }
  
  /**
   * Returns the description of the File Connector
   */
  public synchronized String getDescription() {
    // The connector's accessors delegate to fileConnectorConfig, whose own methods are
    // synchronized too.
    return fileConnectorConfig.getDescription();
  }
  
  /**
   * Sets the Description of the File Connector
   */
  public synchronized void setDescription(String s) {
    fileConnectorConfig.setDescription(s);
  }
  
  /**
   * Returns the Account Name
   */
  public synchronized String getAccountName() {
    return fileConnectorConfig.getAccountName();
  }
  
  /**
   * Sets the Account Name
   */
  public synchronized void setAccountName(String s) {
    // A null name is stored as "" by the config.
    fileConnectorConfig.setAccountName(s);
  }
  
  /**
   * Returns the Account Password
   */
  public synchronized String getAccountPassword() {
    return fileConnectorConfig.getAccountPassword();
  }
  
  /**
   * Sets the Account Password
   */
  public synchronized void setAccountPassword(String s) {
    fileConnectorConfig.setAccountPassword(s);
  }
  
  /**
   * Returns the Account's Queue Name
   */
  public synchronized String getQueueName() {
    // Blank queue names are passed to openSession as null by the writer.
    return fileConnectorConfig.getQueueName();
  }
  
  /**
   * Sets the Account's Queue Name
   */
  public synchronized void setQueueName(String s) {
    fileConnectorConfig.setQueueName(s);
  }
  
  /**
   * Returns the name of the inbound directory
   */
  public synchronized String getInboundDirName() {
    return fileConnectorConfig.getInboundDirName();
  }
  
  /**
   * Sets the name of the inbound directory
   */
  public synchronized void setInboundDirName(String s) {
    fileConnectorConfig.setInboundDirName(s);
  }
  
  /**
   * Returns the name of the reader charset
   */
  public synchronized String getReaderCharset() {
    return fileConnectorConfig.getReaderCharset();
  }
  
  /**
   * Sets the name of the reader charset
   */
  public synchronized void setReaderCharset(String s) {
    fileConnectorConfig.setReaderCharset(s);
  }
  
  /**
   * Returns the name of the writer charset
   */
  public synchronized String getWriterCharset() {
    return fileConnectorConfig.getWriterCharset();
  }
  
  /**
   * Sets the name of the writer charset
   */
  public synchronized void setWriterCharset(String s) {
    fileConnectorConfig.setWriterCharset(s);
  }
  
  /**
   * Returns the absolute name of the inbound directory
   */
  public synchronized String getInboundAbsoluteDirName() {
    return fileConnectorConfig.getInboundAbsoluteDirName();
  }
  
  /**
   * Returns the name of the outbound directory
   */
  public synchronized String getOutboundDirName() {
    return fileConnectorConfig.getOutboundDirName();
  }
  
  /**
   * Sets the name of the outbound directory
   */
  public synchronized void setOutboundDirName(String s) {
    fileConnectorConfig.setOutboundDirName(s);
  }
  
  /**
   * Returns the absolute name of the outbound directory
   */
  public synchronized String getOutboundAbsoluteDirName() {
    return fileConnectorConfig.getOutboundAbsoluteDirName();
  }
  
  /**
   * Returns the frequency that the inbound directory is checked for new files
   */
  public synchronized Integer getPollIntervalSeconds() {
    // The config stores milliseconds and returns whole seconds. For example, the default 5000 ms
    // is returned as 5.
    return fileConnectorConfig.getPollIntervalSeconds();
  }
  
  /**
   * Sets the frequency that the inbound directory is checked for new files
   */
  public synchronized void setPollIntervalSeconds(Integer o) {
    // A null value is stored as 0, which makes the reader use DEFAULT_POLL_INTERVAL_MS. A negative
    // value throws IllegalArgumentException.
    fileConnectorConfig.setPollIntervalSeconds(o);
  }
  
  /**
   * Returns the interval the reader and writer wait before reopening
   * a session after a failure
   */
  public synchronized Integer getRetryIntervalSeconds() {
    return fileConnectorConfig.getRetryIntervalSeconds();
  }
  
  /**
   * Sets the interval the reader and writer wait before reopening
   * a session after a failure
   */
  public synchronized void setRetryIntervalSeconds(Integer o) {
    // A null value is stored as 0, so reopen attempts then wait only the writer's one-second sleep
    // or the reader's poll sleep. A negative value throws IllegalArgumentException.
    fileConnectorConfig.setRetryIntervalSeconds(o);
  }
}
