/*
 * Keeps one TCP connection to an SMSC for UCP traffic, with a background thread that reads
 * STX/ETX-framed packets and a caller-side send() that blocks until the matching response arrives.
 * start() launches run(), which opens the connection, loops in receiver() and, on any I/O error,
 * closes the connection and retries after the configured interval. Each complete packet goes to
 * onPacketReceived(): responses are matched against the single outstanding send by operation type
 * and transaction reference and hand their result over through the send* fields, while requests go
 * to the listener and are answered. connLock guards the socket and streams, and outboundLock
 * guards writes and the pending-send state. stop() ends the thread and wakes any waiting send.
 */
package network365.agora.connector.smsc.ucp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

import network365.agora.snmp.TrapOids;
import network365.agora.utils.ContextLogger;

/**  UCP session
 */
final class UcpSession
  implements Runnable
  {
    private static final String threadName = "UCP Session Receiver";

    /** How long send() waits for the SMSC's response */
    private static final long RESPONSE_TIMEOUT_MS = 30000;


    private ContextLogger             log;

    private boolean                   useTcpKeepAlive;
    private ProtocolInformation       protocolInfo;
    private String                    hostName;
    private int                       port;
    /**
     * Guards conn, is and os. send() takes it inside outboundLock through openUcpConnection(), and
     * no path takes outboundLock while holding it, so that order must be kept.
     */
    private Object                    connLock;
    private Socket                    conn;
    private InputStream               is;
    private OutputStream              os;
    private int                       retryIntervalMs;

    /**
     * Transaction reference of the request send() is waiting on, or -1 once that wait is over;
     * stop() and onIOException() only wake a sender while it is not -1.
     */
    private int                       sendRef;
    /**
     * Operation type of that request; a response must match both this and sendRef to be accepted.
     */
    private int                       sendOpType;
    /**
     * One of the SendStatus values, or -1 while no result has arrived for the current wait.
     */
    private int                       sendStatus;
    private Ucp50SeriesSuccess        sendSuccess;
    private Ucp50SeriesError          sendError;
    private IOException               sendIOException;

    private UcpSmscMessageListener    smscListener;

    /**
     * Written by start() and stop() on the caller's thread and read by the receiver thread, hence
     * volatile.
     */
    private volatile boolean          shouldRun;
    private Thread                    receiverThread;
    /**
     * Serialises every write to os and guards the send* fields; send() waits on it and the
     * receiver thread notifies it.
     */
    private Object                    outboundLock;
    /**
     * Last transaction reference used; send() moves it through the range 0 to 99.
     */
    private int                       transactionRef;


    /**
     * Only creates the socket and streams when conn is null, so calling it on a live connection
     * does nothing; both the receiver thread and send() rely on this. On failure it raises an
     * alert trap, releases whatever was opened and rethrows.
     */
    private void openUcpConnection()
      throws IOException
      {
        synchronized(connLock)
          {
            if (conn == null)
              {
                try
                  {
                    conn = new Socket(hostName, port);

                    conn.setKeepAlive(useTcpKeepAlive);
                    // The 1000 ms read timeout makes a blocked read return at least once a second
                    // while the SMSC is silent, so receiver() can see shouldRun change.
                    conn.setSoTimeout(1000);

                    is = conn.getInputStream();
                    os = conn.getOutputStream();
                  }
                catch (IOException ex)
                  {
                    log.alert(
                              TrapOids.SMSC_CONNECT_FAILED,
                              new StringBuffer(128)
                                .append("Acme Messaging Gateway failed to connect to SMSC at address [")
                                .append(hostName)
                                .append(":")
                                .append(port)
                                .append("]. ")
                                .toString()
                             );

                    // Releases a socket whose streams could not be fetched, so conn stays null and
                    // the next attempt starts over.
                    closeUcpConnection();
                    throw ex;
                  } // catch

                log.info(new StringBuffer()
                  .append("Opened connection to SMSC on ")
                  .append(hostName)
                  .append(":")
                  .append(port)
                  .toString()
                );
              } // if
          } // synchronized
      } // openUcpConnection()

    /**
     * Closes output, input and socket in that order, ignoring every error, and nulls each field so
     * other threads see the closed state. A second call finds every field null and does nothing;
     * the log line only appears when a socket was actually closed.
     */
    private void closeUcpConnection()
      {
        synchronized(connLock)
          {
            if (os != null)
              {
                try
                  {
                    os.close();
                  }
                catch (Throwable t)
                  {
                  }

                os = null;
              }

            if (is != null)
              {
                try
                  {
                    is.close();
                  }
                catch (Throwable t)
                  {
                  }

                is = null;
              }

            if (conn != null)
              {
                try
                  {
                    conn.close();
                  }
                catch (Throwable t)
                  {
                  }

                conn = null;

                log.info(new StringBuffer()
                  .append("Closed connection to SMSC on ")
                  .append(hostName)
                  .append(":")
                  .append(port)
                  .toString()
                );
              }
          }
      } // closeUcpConnection()

    /**
     * Shared error path for both threads: drops the connection, then, if a send() is waiting
     * (sendRef not -1), hands it the exception and wakes it with IO_EXCEPTION. The receiver thread
     * notices the closed connection on its next read and reconnects.
     */
    private void onIOException(IOException ex)
      {
        closeUcpConnection();

        synchronized(outboundLock)
          {
            if (sendRef != -1)
              {
                sendStatus = SendStatus.IO_EXCEPTION;
                sendIOException = ex;

                outboundLock.notify();
              }
          }
      } // onIOException()

    /**
     * Receiver thread body. receiver() returns normally only after shouldRun turns false; any
     * IOException closes the connection, wakes a waiting sender and pauses retryIntervalMs before
     * the next connect.
     */
    public void  run()
      {
        log.info("Session receiver thread started");


        while (shouldRun)
          {
            try
              {
                openUcpConnection();
                receiver();
              }
            catch (IOException ex)
              {
                log.error(new StringBuffer(128)
                  .append("SMSC : error: ")
                  .append("I/O error receiving from SMSC. ")
                  .append(ex.getMessage())
                  .toString());

                onIOException(ex);

                try
                  {
                    // stop() interrupts this sleep so shutdown does not wait a full retry
                    // interval; the interrupt is swallowed and the loop rechecks shouldRun.
                    Thread.sleep(retryIntervalMs);
                  }
                catch (InterruptedException ex2)
                  {
                  }
              }
          }

        log.info("Session receiver thread exiting");
      } // run()

    /**
     * Reads into a fixed 32 KB buffer and splits the bytes into packets. iStart marks where
     * unparsed data begins and cbData how many bytes follow; each complete packet is handed to
     * onPacketReceived() and removed from that window, while a partial one stays for the next
     * read.
     */
    private void  receiver()
      throws IOException
      {
        final int     RX_BUF_MIN = 32;
        final int     RX_BUF_MAX = 32 * 1024;
        byte[]        buf = new byte[RX_BUF_MAX];
        int           iStart = 0;
        int           iReadStart;
        int           cbData = 0;
        int           cbReadSize;

        while (shouldRun)
          {
            int       cbPacket;

            while (cbData > 0)
              {
                // Skip to the start-of-packet byte (STX)
                for (; buf[iStart] != 2; iStart++)
                  {
                    // Each byte before an STX is dropped; when none remain nothing is kept and the
                    // outer loop stops.
                    if (--cbData <= 0)
                      {
                        break;
                      }
                  }

                if (cbData == 0)
                  {
                    break;
                  }

                int       iScan = 1;

                // Scan for the end-of-packet byte (ETX), restarting at any new STX
                while (iScan < cbData)
                  {
                    byte    b = buf[iStart + iScan];

                    // A second STX before any ETX abandons the partial packet: the window moves to
                    // the new STX and scanning restarts just after it.
                    if (b == 2)
                      {
                        iStart += iScan;
                        cbData -= iScan;
                        iScan = 1;
                      }
                    else if (b == 3)
                      {
                        break;
                      }
                    else
                      {
                        iScan++;
                      }
                  }

                // No ETX yet, so the partial packet from its STX is kept and more bytes are read.
                if (iScan >= cbData)
                  {
                    break;
                  }

                // Length counts both framing bytes: for 02 41 42 03 at iStart the ETX is found at
                // iScan 3, so cbPacket is 4.
                cbPacket = iScan + 1;

                onPacketReceived(buf, iStart, cbPacket);

                iStart += cbPacket;
                cbData -= cbPacket;
              } // while (cbData > 0)

            // With nothing left the next read can start at the front of the buffer.
            if (cbData == 0)
              {
                iStart = 0;
              }

            iReadStart = iStart + cbData;
            cbReadSize = RX_BUF_MAX - iReadStart;

            // Fewer than 32 free bytes after the data: the partial packet is moved to the front.
            // For example 50 bytes at iStart 32700 leave 32768 - 32750 = 18 free, so they are
            // copied to 0 and the read gets 32718. If the packet already starts at 0, almost 32 KB
            // without an ETX are dropped.
            if (cbReadSize < RX_BUF_MIN)
              {
                if (iStart > 0)
                  {
                    if (cbData > 0)
                      {
                        System.arraycopy(buf, iStart, buf, 0, cbData);
                      }

                    iStart = 0;
                  }
                else
                  {
                    log.warn("Inbound PDU too big; discarding.");

                    iStart = 0;
                    cbData = 0;
                  }

                iReadStart = iStart + cbData;
                cbReadSize = RX_BUF_MAX - iReadStart;
              }

            // stop() may have cleared shouldRun while packets were being handled; this returns
            // before blocking in read again.
            if (!shouldRun)
              {
                return;
              }

            int   cb = 0;


            // A connection closed by another thread is raised as an IOException so run()
            // reconnects.
            InputStream   in = is;

            if (in == null)
              {
                throw new IOException("Connection closed");
              }

            try
              {
                // A read timeout arrives as InterruptedIOException, which SocketTimeoutException
                // extends; cb stays 0 and the loop goes round to check shouldRun.
                cb = in.read(buf, iReadStart, cbReadSize);
              }
            catch (InterruptedIOException e)
              {
              }


            // A negative count means the SMSC closed its side; throwing sends run() through its
            // reconnect path.
            if (cb < 0)
              {
                log.warn("No more data on SMSC connection");

                throw new IOException("End of input");
              }

            cbData += cb;
          } // while (shouldRun)

        return;
      } // receiver()

    /**
     * Decodes one framed packet and either completes the pending send() or, for a request, builds
     * and writes a reply with the same transaction reference. A ProtocolException drops the packet
     * with no reply; a DecodeException leaves ucpObj null with an error code that ends up in an
     * error reply or in the pending send's error.
     */
    private void  onPacketReceived(byte[] buf, int off, int len)
      {
        ProtocolDataUnit  pdu = new ProtocolDataUnit();
        int               ucpErrorCode = 0;
        UcpObject         ucpObj = null;
        UcpObject         ucpResponse = null;


        // Decode the incoming PDU

        try
          {
            pdu.setProtocolInfo(protocolInfo);
            pdu.decode(buf, off, len);

            ucpObj = pdu.getObject();
          }
        catch (ProtocolException ex)
          {
            // The PDU is ignored

            log.warn(new StringBuffer()
              .append("Protocol failure processing PDU. Error: ")
              .append(ex.getMessage())
              .toString()
            );

            return;
          }
        catch (DecodeException ex)
          {
            // We have a PDU, but some fields could not be decoded

            log.warn(new StringBuffer()
              .append("Decode failure processing PDU. Error: ")
              .append(ex.getMessage())
              .toString()
            );

            ucpErrorCode = ex.getErrorCode();

            // An exception without its own code falls back to code 2, so a decode failure is never
            // reported with 0.
            if (ucpErrorCode == 0)
              {
                ucpErrorCode = 2;
              }

            // ucpObj will be null so a final error response will be returned
          }


        // Process valid packets

        int     tref = pdu.getTransactionReference();
        // Header values are read even after a DecodeException; they drive both response matching
        // and the reply's operation type and reference.
        int     pduType = pdu.getProtocolPduType();
        int     opType = pdu.getProtocolOpType();


        // If we decoded a valid operation, process it

        if (ucpObj != null)
          {
            // 'R': response PDU
            if (pduType == 'R')
              {
                synchronized(outboundLock)
                  {
                    // Only the single outstanding request can be answered; a late reply to a send
                    // that already timed out (sendRef -1) or one with another reference is logged
                    // and dropped.
                    if (opType != sendOpType || tref != sendRef)
                      {
                        log.warn(new StringBuffer()
                          .append("Unexpected or unsupported UCP response - ")
                          .append(" Transaction reference: ")
                          .append(tref)
                          .append(" Operation type: ")
                          .append(opType)
                          .toString()
                        );
                      }
                    else
                      {
                        // Any decoded response other than a success is stored as the error
                        // response.
                        if (ucpObj instanceof Ucp50SeriesSuccess)
                          {
                            sendStatus = SendStatus.SUCCESS;
                            sendSuccess = (Ucp50SeriesSuccess)ucpObj;
                          }
                        else
                          {
                            sendStatus = SendStatus.ERROR;
                            sendError = (Ucp50SeriesError)ucpObj;
                          }

                        // wait() in send() released outboundLock, which is why this thread can
                        // take it here to deliver the result.
                        outboundLock.notify();
                      } // else
                  } // synchronized(outboundLock)

                // Responses never get a reply from this side.
                return;
              } // if (pduType == 'R')

            // Notify the listener

            if (smscListener != null)
              {
                // Only operation types 52 and 53 reach the listener, and whatever it returns
                // becomes the reply. If it returns null, the error reply built below keeps code 0.
                // Any other type gets code 3.
                switch (opType)
                  {
                    case 52:  // delivery short message
                      ucpResponse = smscListener.onDeliverySM((DeliveryShortMessageRequest)ucpObj);
                      break;

                    case 53:  // delivery notification
                      ucpResponse = smscListener.onDeliveryNotification((DeliveryNotificationRequest)ucpObj);
                      break;

                    default:
                      ucpErrorCode = 3;
                      log.warn(new StringBuffer()
                        .append("Unsupported UCP request - Operation type: ")
                        .append(opType)
                        .toString()
                      );
                      break;
                  }
              }
            else
              {
                log.warn("No UCP session listener configured. Failing incoming message.");

                // Code 4 when no listener is set; the request is still answered with an error.
                ucpErrorCode = 4;
              }
          }

        // A response that could not be decoded gets no reply; a matching pending send is woken
        // with an error.

        if (ucpObj == null && pduType == 'R')
          {
            // Same matching as for a decoded response, with the decode error code wrapped in a
            // default error object so send() reports ERROR.
            synchronized(outboundLock)
              {
                if (opType == sendOpType && tref == sendRef)
                  {
                    DefaultUcp50SeriesError   decodeError = new DefaultUcp50SeriesError(opType);

                    decodeError.setErrorCode(ucpErrorCode);

                    sendStatus = SendStatus.ERROR;
                    sendError = decodeError;

                    outboundLock.notify();
                  }
              }

            return;
          }

        // Create an error response for unprocessed or unsupported messages

        if (ucpResponse == null)
          {
            // Error reply that echoes the request's operation type with the code chosen above.
            DefaultUcp50SeriesError   errResponse = new DefaultUcp50SeriesError(opType);

            errResponse.setErrorCode(ucpErrorCode);

            ucpResponse = errResponse;
          }


        // Send the response back to the SMSC

        buf = null;
        // A fresh PDU for the reply, reusing only the request's transaction reference.
        pdu = new ProtocolDataUnit();

        try
          {
            pdu.setProtocolInfo(protocolInfo);
            pdu.setTransactionReference(tref);
            pdu.setObject(ucpResponse);

            buf = pdu.encode();
          }
        catch (EncodeException ex)
          {
            log.error(
              new StringBuffer()
                .append("Encoding failure preparing SMSC response. Error: ")
                .append(ex.getMessage())
                .toString()
              );

            return;
          }


        try
          {
            // Held so this reply is not interleaved with a request being written by send().
            synchronized(outboundLock)
              {
                if (os == null)
                  {
                    throw new IOException("Connection closed");
                  }
                os.write(buf);
              }
          }
        catch (IOException ex)
          {
            log.error(new StringBuffer()
              .append("I/O failure sending SMSC response. Error: ")
              .append(ex.getMessage())
              .toString()
            );

            // Closes the connection; the next read in receiver() finds is null and the thread
            // reconnects.
            onIOException(ex);
          }
      } // onPacketReceived()

    /**
     * Only the logger is given here; host, port, protocol info and retry interval come from the
     * setters and are read when a connection is opened or a PDU is built.
     */
    public UcpSession(ContextLogger eventLog)
      {
        super();

        log = eventLog;
        useTcpKeepAlive = false;
        connLock = new Object();
        shouldRun = false;
        outboundLock = new Object();
        transactionRef = 0;
      }

    public void  setHostName(String name)
      {
        hostName = name;
      }

    public void  setPort(int portNumber)
      {
        port = portNumber;
      }

    public void  setProtocolInfo(ProtocolInformation info)
      {
        protocolInfo = info;
      }

    public void  setRetryInterval(int intervalMs)
      {
        retryIntervalMs = intervalMs;
      }

    /**
     * Takes effect when the next socket is opened, not on the current one.
     */
    public void  setKeepAlive(boolean enabled)
      {
        useTcpKeepAlive = enabled;
      }

    public boolean  getKeepAlive()
      {
        return useTcpKeepAlive;
      }

    public void setMessageListener(UcpSmscMessageListener listener)
      {
        smscListener = listener;
      }

    /**
     * shouldRun is set before the thread starts so run() enters its loop at once.
     */
    public void  start()
      {
        shouldRun = true;
        receiverThread = new Thread(this, threadName);
        receiverThread.start();

        log.info("UCP session started");
      }

    /**
     * Reports whether a socket is held, from a successful open until the next close; it does not
     * probe the connection.
     */
    public boolean  isConnected()
      {
        boolean   connected;


        synchronized(connLock)
          {
            connected = conn != null;
          }


        return connected;
      }

    /**  Returns the send status and status info
     *   Upon success, the send status will be UcpSession.SendStatus.SUCCESS.
     *   and the success response is accessible using getLastSendSuccess()
     *   Otherwise, an error has occurred.
     *   If an error response was received the error response is accessible
     *   using getLastSendError(). Otherwise, the error is IO-related and the
     *   IOException thrown is accessible using getLastSendIOException().
     */
    public int  send(Ucp50SeriesRequest ucpMsg)
      throws EncodeException, IOException
      {
        // The reference runs 1, 2, ... 99, 0, 1: with transactionRef 99 the next send uses (99 +
        // 1) % 100 = 0.
        transactionRef = (transactionRef + 1) % 100;  // Rollover at 2 digits

        ProtocolDataUnit      pdu = new ProtocolDataUnit();

        pdu.setProtocolInfo(protocolInfo);
        pdu.setTransactionReference(transactionRef);
        pdu.setObject(ucpMsg);

        // Encoded before any lock, so an EncodeException reaches the caller without touching the
        // connection or the pending-send state.
        byte[]    buf = pdu.encode();


        try
          {
            synchronized(outboundLock)
              {
                // Connects on demand, so send() works before the receiver thread has connected or
                // while it waits to retry.
                openUcpConnection();
                if (os == null)
                  {
                    throw new IOException("Connection closed");
                  }
                os.write(buf, 0, buf.length);

                // Set after the write; the receiver cannot deliver a match earlier because it
                // needs outboundLock, which this thread holds until wait().
                sendRef = transactionRef;
                sendOpType = ucpMsg.getProtocolOpType();

                for(;;)
                  {
                    try
                      {
                        // Cleared before each wait so results from an earlier send are not
                        // reported for this one; a status still -1 after it means no response.
                        sendStatus = -1;
                        sendSuccess = null;
                        sendError = null;
                        sendIOException = null;

                        // Waits at most 30 seconds; wait() releases outboundLock so the receiver
                        // can store the result and notify. An interrupt restarts the wait with a
                        // new timeout and cleared results.
                        outboundLock.wait(RESPONSE_TIMEOUT_MS);

                        break;
                      }
                    catch (InterruptedException ex)
                      {
                      }
                  }

                // Marks that no send is waiting, so later responses with this reference are
                // dropped and stop() or onIOException() leave the status alone.
                sendRef = -1;

                // An unanswered request fails like a broken connection, which is then closed.
                if (sendStatus == -1)
                  {
                    throw new InterruptedIOException("No response from SMSC");
                  }

                // The matching getLast* accessor holds the detail for this status.
                return sendStatus;
              } // synchronized outboundLock
          }
        catch (IOException ex)
          {
            log.warn(new StringBuffer()
              .append("I/O failure sending message to SMSC. Error: ")
              .append(ex.getMessage())
              .toString()
            );

            // Connect, write and timeout failures all end here: the connection is closed and the
            // receiver thread reconnects.
            onIOException(ex);

            throw ex;
          }
      } // send()

    /**  Successful send response
     */
    public Ucp50SeriesSuccess  getLastSendSuccess()
      {
        return sendSuccess;
      }

    /**  Error send response
     */
    public Ucp50SeriesError  getLastSendError()
      {
        return sendError;
      }

    /**  IOException if send failed due to connection error. Otherwise, null
     */
    public IOException  getLastSendIOException()
      {
        return sendIOException;
      }

    /**
     * Clearing shouldRun, closing the socket to end a blocked read and interrupting a retry sleep
     * together let the receiver leave its loop. join() is retried until it completes, even if the
     * calling thread is interrupted, and a send() still waiting is then woken with STOPPING.
     */
    public void  stop()
      {
        shouldRun = false;

        if (receiverThread != null)
          {
            closeUcpConnection();
            receiverThread.interrupt();

            for (;;)
              {
                try
                  {
                    receiverThread.join();

                    break;
                  }
                catch (InterruptedException ex)
                  {
                  }
              }

            receiverThread = null;
          }

        synchronized(outboundLock)
          {
            if (sendRef != -1)
              {
                sendStatus = SendStatus.STOPPING;

                outboundLock.notify();
              }
          }


        log.info("UCP session stopped");
      } // stop()

    /**
     * Calls stop() only while the session is running.
     */
    public void  shutdown()
      {
        if (shouldRun)
          {
            stop();
          }
      }


    /** Send status flags
      */
    interface SendStatus
      {
        /**
         * Values returned by send(); -1 is kept internally to mean no result yet.
         */
        int SUCCESS = 0;
        int ERROR = 1;
        int IO_EXCEPTION = 2;
        int STOPPING = 3;
      }

  } // UcpSession
