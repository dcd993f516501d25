/*
 * Runs an SMTP service. start() moves the state from Stopped through Starting to Started via
 * onStart. onStart refreshes the configuration, starts a timer thread, opens an optional
 * connection, starts a pool of SMTPHandler threads and then a SocketListener thread. The listener
 * accepts each client and wraps it in an SMTPResponseGenerator. It drops the client when a
 * configured remote address does not match; otherwise it waits in getSMTPHandler for a pooled
 * handler or a timer timeout and gives the socket to that handler. The pool and the timedOut and
 * finished flags live under the responder's monitor, whose wait() and notify() pass handlers and
 * timeouts between threads.
 */
package network365.agora.connector.smtp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.ListIterator;

import network365.agora.api.ConnectionException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;

public final class SMTPResponder implements Service, SMTPTimedObject {

  private static final String DEFAULT_DESCRIPTION = "";
  /**
   * Holds 0 to 3, which getServiceStateString reads as Stopped, Starting, Started and Stopping;
   * only start() and stop() change it.
   */
  private int serviceState = 0;
  private int startupMode;
  private ServiceContext serviceContext;
  /**
   * Static, so every responder instance shares one cached name, filled lazily by getLocalHostName.
   */
  private static String localHostName;

  private SMTPResponderConfig smtpResponderConfig;
  /**
   * Cleared by every setter and by onStop, so the next onStart calls update() and reopens the
   * server socket with the current values.
   */
  private volatile boolean configUpToDate;

  /**
   * Idle handlers waiting for a client, guarded by this object's monitor: addToPool fills it and
   * getSMTPHandler takes from it.
   */
  private LinkedList pool;
  private SMTPTimer timer;
  private Thread timerThread;
  /**
   * Set by timeout() on the timer thread and read by the listener under the monitor; it is reset
   * before each handler wait and after each rejected client.
   */
  private boolean timedOut;

  private SocketListener socketListener;
  private Thread socketListenerThread;

  private ConnectionFactory connectionFactory;
  private Connection connection;
  private String description = DEFAULT_DESCRIPTION;

  /**
   * Lets onStart and onStop each run once per cycle, so a second call returns early instead of
   * starting or tearing down twice.
   */
  private boolean responderStarted;

  /**
   * Runs on its own thread, owns the server socket it is given, closes that socket when its loop
   * ends, and reports the end to onStop through finished.
   */
  private class SocketListener implements Runnable {
    /**
     * accept() waits at most this long, so the loop rechecks shouldRun at least every 5000 ms;
     * onStop waits the same span for the listener to end.
     */
    private static final int SOCKET_ACCEPT_TIMEOUT_MS = 5000;
    /**
     * Volatile because stop() writes it from a different thread than the one running the loop.
     */
    private volatile boolean shouldRun;
    /**
     * Written and read only while holding the responder's monitor, never this listener's.
     */
    private boolean finished;
    private ServerSocket serverSocket;
    private String remoteHostIp;

    SocketListener(ServerSocket serverSocket, String remoteHostIp) {
      this.serverSocket = serverSocket;
      this.remoteHostIp = remoteHostIp;
      try {
        // Without this timeout accept() would block until the next client arrives, and a cleared
        // shouldRun would go unseen until then.
        serverSocket.setSoTimeout(SOCKET_ACCEPT_TIMEOUT_MS);
      } catch (SocketException e) {
        serviceContext.logEvent(70, new StringBuffer().append("Error setting server socket timeout: ").append(e).toString());
      }
    }

    public void run() {
      try {
        SMTPHandler handler = null;
        shouldRun = true;

        // Timeout used while waiting for a free SMTP handler
        timer.setTimeoutValue(smtpResponderConfig.getInitTimeout().intValue());

        while (shouldRun) {
          // Returns null only when shouldRun was cleared, and the check below catches that before
          // the socket is used.
          Socket socket = getConnection(); // blocking call

          if (!shouldRun)
            break;

          // getHostName may do a reverse name lookup, which runs here on the listener thread
          // before any handler is sought.
          String socketHostIp = socket.getInetAddress().getHostAddress();
          String socketHostName = socket.getInetAddress().getHostName();

          SMTPResponseGenerator generator;
          try {
            generator = new SMTPResponseGenerator(socket, getLocalHostName(), socketHostName, socketHostIp);
          } catch (Exception e) {
            serviceContext.logEvent(50, "Cannot create response generator, closing socket");
            socket.close();
            continue;
          }

          // Catches a timeout the timer reported after the previous handler wait had already
          // ended; the client is answered with code 511 and dropped, and the flag is reset.
          if (timedOut) {
            serviceContext.logEvent(50, "Timeout waiting for available SMTP handler");
            generator.respond(511, SMTPResource.translate("timeoutclosing"));
            socket.close();
            timedOut = false;
            continue;
          }

          // If we're locked on a specific IP address which is not the address of the
          // SMTP client then close the connection.
          if ((remoteHostIp != null) && (!remoteHostIp.equals(""))) {
            if (!matchIP(remoteHostIp, socketHostIp)) {
              generator.respond(0, SMTPResource.translate("badhostip"));
              serviceContext.logEvent(50, "Mismatched IP addresses: closing socket");
              serviceContext.logEvent(50, new StringBuffer().append("socketHostIp=").append(socketHostIp).append(", remoteHostIp=").append(remoteHostIp).toString());
              socket.close();
              continue;
            }
          }

          try {
            // Blocks until a handler is free; a timeout arrives as an exception, so the client
            // gets the busy reply and the flag is cleared for the next client.
            handler = getSMTPHandler();
          } catch (Exception e) {
            serviceContext.logEvent(50, new StringBuffer().append("Error getting SMTP dialogue handler: ").append(e).toString());
            generator.respond(0, SMTPResource.translate("busyserver"));
            socket.close();
            timedOut = false;
            continue;
          }

          // The handler now owns the socket; the listener keeps no reference to it and loops for
          // the next client.
          handler.setSocket(socket, generator);
        }
      }
      catch (Exception e) {
        // Any exception not handled per client, such as an accept failure, ends the loop and falls
        // through to the cleanup below.
        serviceContext.logEvent(50, new StringBuffer().append("Exception: ").append(e).toString());
      }

      // Closed on the listener thread once the loop ends, which releases the port; update() must
      // open a new socket before the next start.
      try {
        serverSocket.close();
      } catch (IOException e) {
        serviceContext.logEvent(70, new StringBuffer().append("Error closing server socket: ").append(e).toString());
      }
      // Set under the responder's monitor so that onStop, waiting on that monitor, is woken and
      // sees the flag.
      synchronized (SMTPResponder.this) {
        finished = true;
        SMTPResponder.this.notifyAll();
      }
    }

    void stop() {
      shouldRun = false;
    }

    /**
     * Retries accept() until a client connects or shouldRun is cleared; in the second case it
     * returns null.
     */
    private Socket getConnection() throws IOException {
      Socket socket = null;
      while (shouldRun) {
        try {
          // The SocketTimeoutException raised by the accept timeout is an InterruptedIOException,
          // so it lands in the catch and the loop retries after rechecking shouldRun.
          socket = serverSocket.accept();
        } catch (InterruptedIOException e) {
          // Major assumption: that this exception means it's timed out!
          continue;
        }
        break;
      }
      return socket;
    }
  }

  // Constructor
  public SMTPResponder() {
    smtpResponderConfig = new SMTPResponderConfig();
    configUpToDate = false;
    responderStarted = false;
    pool = new LinkedList();
  }

  //---- Agora API

  // returns java.lang.Integer
  public final synchronized Integer getStartupMode() {
    return new Integer(startupMode);
  }

  public final synchronized void setStartupMode(Integer startupMode) {
    this.startupMode = startupMode.intValue();
  }

  public synchronized void setServiceContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  public synchronized int getServiceState() {
    return serviceState;
  }

  /**
   * Reads the state once through the synchronized getter, so the switch and the fallback message
   * use the same value.
   */
  public String getServiceStateString() {
    int state = getServiceState();
    switch (state) {
    case 0: return "Stopped";
    case 1: return "Starting";
    case 2: return "Started";
    case 3: return "Stopping";
    }
    return new String(new StringBuffer().append("Unknown state ").append(state).toString());
  }

  /**
   * Acts only from Stopped; calls in other states are ignored. On failure the state returns to
   * Stopped and the exception propagates, so a later start can retry.
   */
  public synchronized void start() throws Exception {
    if (serviceState == 0) {
      try {
        serviceState = 1;
        onStart();
        serviceState = 2;
      } catch (Exception e) {
        serviceState = 0;
        throw e;
      }
    }
  }

  /**
   * Acts only from Started; exceptions from onStop are swallowed, so the state always ends at
   * Stopped.
   */
  public synchronized void stop() {
    if (serviceState == 2) {
      try {
        serviceState = 3;
        onStop();
      } catch (Exception e) {
      }
      serviceState = 0;
    }
  }

  /**
   * Order matters: the timer exists before the listener can ask for a handler, and handlers are
   * pooled before the listener accepts any client.
   */
  private void onStart() throws Exception {
    synchronized(this) {
      if (responderStarted)
        return;
      responderStarted = true;
    }

    try {
      // The configuration is re-parsed and the server socket reopened only after a setter or
      // onStop has cleared the flag.
      if (!configUpToDate) {
        smtpResponderConfig.update();
        configUpToDate = true;
      }

      // Initialize timer thread
      timer = new SMTPTimer(this, 0);
      timerThread = new Thread(timer, "SMTP Timer");
      timerThread.start();
      timedOut = false;

      // Open the connection used for the handlers' sessions
      try {
        // A connection is opened only when both account name and password are non-null; any
        // failure leaves it null, and the handlers then get no session.
        connectionFactory = ConnectionFactory.getConnectionFactory(null, null);
        String accountName = smtpResponderConfig.getAccountName();
        String accountPassword = smtpResponderConfig.getAccountPassword();
        if ((accountName != null) && (accountPassword != null))
          connection = connectionFactory.openConnection(accountName, accountPassword);
        else
          connection = null;
      } catch (Exception e) {
        connection = null;
      }

      // Create and start SMTP handlers
      for (int i = 0; i < smtpResponderConfig.getThreads().intValue(); i++)
        addSession();

      // Start socket listener thread
      socketListener = new SocketListener(smtpResponderConfig.getServerSocket(), smtpResponderConfig.getRemoteHostIp());
      // Started last, so every handler is already in the pool before the first client can be
      // accepted.
      socketListenerThread = new Thread(socketListener, "SMTP Socket Listener");
      socketListenerThread.start();
    }
    catch (Exception e) {
      // responderStarted is already true here, so onStop runs fully and undoes whatever part had
      // started before the exception is rethrown.
      serviceContext.logEvent(80, new StringBuffer().append("Unexpected failure starting service: ").append(e).toString());
      onStop();
      throw e;
    }
    serviceContext.logEvent(50, "SMTP responder startup complete");
  }

  /**
   * Must run while holding this object's monitor because it calls wait(); both callers, stop()
   * directly and onStart() through start(), hold it.
   */
  private void onStop() {
    synchronized(this) {
      if (!responderStarted)
        return;
      responderStarted = false;
    }

    // Shut down socket listener thread
    SocketListener listener = socketListener;
    if (socketListener != null) {
      socketListener.stop();
      socketListener = null;
    }
    if (socketListenerThread != null) {
      socketListenerThread.interrupt();
      try {
        // Waits as long as the accept timeout, so a listener blocked in accept()
        // usually has time to see shouldRun cleared.
        long deadline = System.currentTimeMillis() + SocketListener.SOCKET_ACCEPT_TIMEOUT_MS;
        long remaining = SocketListener.SOCKET_ACCEPT_TIMEOUT_MS;
        // wait() releases the monitor, letting the listener enter its synchronized block and set
        // finished. For example, if it finishes after 2000 ms, remaining is about 3000 and the
        // join below waits up to that long for the thread to end.
        while (listener != null && !listener.finished && remaining > 0) {
          wait(remaining);
          remaining = deadline - System.currentTimeMillis();
        }
        // The guard matters because join(0) would wait without limit; once the 5000 ms are used
        // up, the thread is left to end on its own.
        if (remaining > 0)
          socketListenerThread.join(remaining);
      } catch (InterruptedException e) {
      }
      socketListenerThread = null;
    }

    // Shut down the handlers
    ListIterator iter = pool.listIterator();
    // Only handlers currently in the pool are stopped; a handler taken by getSMTPHandler and not
    // yet returned is not in this list.
    while (iter.hasNext()) {
      SMTPHandler tmp = (SMTPHandler)iter.next();
      tmp.stop();
    }
    pool.clear();

    // Shut down connection to agora
    if (connection != null) {
      connection.close();
      connection = null;
    }

    // Forces the next onStart to call update(), which opens a new server socket in place of the
    // one the listener closed.
    configUpToDate = false;

    // Shut down the timer thread
    if (timer != null) {
      timer.stop();
      timer = null;
    }
    serviceContext.logEvent(50, "SMTP responder shutdown complete");
  }

  // Starts a new handler with a session opened on the responder's connection
  // (or no session when there is no connection) and adds it to the pool.
  public void addSession() throws Exception {
    try {
      serviceContext.logEvent(50, "Add session to SMTP responder");
      Session session = null;
      if (connection != null)
        session = connection.openSession(1, null);
      SMTPHandler handler = new SMTPHandler(this, session, smtpResponderConfig.getTimeout().intValue());
      handler.start();
      addToPool(handler);
    } catch (ConnectionException e) {
      serviceContext.logEvent(50, new StringBuffer().append("Error adding session: ").append(e).toString());
      // Only ConnectionException is wrapped; other exceptions from creating or starting the
      // handler pass through unchanged.
      throw new Exception(new StringBuffer().append("Error adding session: ").append(e).toString());
    }
  }

  // Starts a new handler for the given session and adds it to the pool.
  public void addSession(Session session) throws Exception {
    SMTPHandler handler = new SMTPHandler(this, session, smtpResponderConfig.getTimeout().intValue());
    handler.start();
    addToPool(handler);
  }

  public synchronized void setDescription(String value) {
    // A null value falls back to the default. Clearing configUpToDate makes the next start re-read
    // the configuration, although the description is held here and not in it.
    description = (value == null) ? DEFAULT_DESCRIPTION : value;
    configUpToDate = false;
  }
  public synchronized String getDescription() {return description;}

  public synchronized void setAccountName(String value) {
    smtpResponderConfig.setAccountName(value);
    configUpToDate = false;
  }
  public synchronized String getAccountName() {return smtpResponderConfig.getAccountName();}

  public synchronized void setAccountPassword(String value) {
    smtpResponderConfig.setAccountPassword(value);
    configUpToDate = false;
  }
  public synchronized String getAccountPassword() {return smtpResponderConfig.getAccountPassword();}

  public synchronized void setRemoteHostIp(String value) {
    smtpResponderConfig.setRemoteHostIp(value);
    configUpToDate = false;
  }

  public synchronized String getRemoteHostIp() throws Exception {
    return smtpResponderConfig.getRemoteHostIp();
  }

  public synchronized void setPort(Integer value) {
    smtpResponderConfig.setPort(value);
    configUpToDate = false;
  }

  public synchronized Integer getPort() {return smtpResponderConfig.getPort();}

  /**
   * A thread count of 0 would start no handlers, and every client would then wait for the timeout,
   * so values below 1 are rejected.
   */
  public void setThreads(Integer value) {
    if (value.intValue() > 0) {
      smtpResponderConfig.setThreads(value);
      configUpToDate = false;
    } else {
      throw new IllegalArgumentException("Minimum value is 1.");
    }
  }

  public synchronized Integer getThreads() {return smtpResponderConfig.getThreads();}

  public synchronized void setBacklog(Integer value) {
    if (value.intValue() > 0) {
      smtpResponderConfig.setBacklog(value);
      configUpToDate = false;
    } else {
      throw new IllegalArgumentException("Minimum value is 1.");
    }
  }

  public synchronized Integer getBacklog() {return smtpResponderConfig.getBacklog();}

  /**
   * The value is passed to each handler's constructor, so it applies only to handlers created
   * after the change.
   */
  public synchronized void setTimeout(Integer value) {
    if (value.intValue() > 0) {
      smtpResponderConfig.setTimeout(value);
      configUpToDate = false;
    } else {
      throw new IllegalArgumentException("Minimum value is 1.");
    }
  }

  public synchronized Integer getTimeout() {return smtpResponderConfig.getTimeout();}

  /**
   * The listener hands this value to the timer when it starts, before its first wait for a free
   * handler.
   */
  public synchronized void setInitTimeout(Integer value) {
    if (value.intValue() > 0) {
      smtpResponderConfig.setInitTimeout(value);
      configUpToDate = false;
    } else {
      throw new IllegalArgumentException("Minimum value is 1.");
    }
  }

  public synchronized Integer getInitTimeout() {return smtpResponderConfig.getInitTimeout();}

  public synchronized void setPostmasterEmail(String value) {
    smtpResponderConfig.setPostmasterEmail(value);
    configUpToDate = false;
  }

  public synchronized String getPostmasterEmail() throws Exception {
    return smtpResponderConfig.getPostmasterEmail();
  }

  //---- internals and helpers

  // Adds a handler to the pool of available handlers and wakes a waiting thread.
  public synchronized void addToPool(SMTPHandler handler) {
    // notify() wakes one thread waiting on the monitor; in the code here, that is the listener
    // inside getSMTPHandler.
    pool.add(handler);
    notify();
  }

  // Called by the timer when the wait for a handler times out.
  public synchronized void timeout() {
    timedOut = true;

    // Forces a thread in the getSMTPHandler method to check for timedOut condition.
    notify();
  }

  // This blocks until an SMTP handler in the pool is available, or
  // until a timeout occurs.
  private SMTPHandler getSMTPHandler() throws Exception {
    // Cleared before the timer starts so a flag left from an earlier wait cannot end this one at
    // once.
    timedOut = false;
    timer.startTimer();
    SMTPHandler handler;
    synchronized(this) {
      // First check for an available handler, then for a timeout
      try {
        // After each wake-up the timeout is checked before the pool, so if a handler arrives and
        // the timer fires before this thread runs, the wait still fails.
        for ( ; ; ) {
          if (!pool.isEmpty()) { // we have a handler
            break;
          }
          wait();
          if (timedOut) { // timed out and we don't have a handler
            break;
          }
        }
      } catch (InterruptedException e) {} // intentionally empty

      // The timer is stopped on both paths; handlers are taken from the front of the list, so the
      // one added first is reused first.
      timer.stopTimer();
      if (timedOut)
        throw new Exception("Timed out waiting for an SMTP handler");
      else
        handler = (SMTPHandler)pool.remove(0);
    }
    return handler;
  }

  private boolean matchIP(String ip1, String ip2) {
    // A null, empty or '*' pattern admits any client without comparing addresses.
    if ((ip1 == null) || (ip1.length() == 0) || (ip1.equals("*"))) {
      return true;
    }
    else {
      int p1 = ip1.indexOf('/');
      int p2 = ip2.indexOf('/');

      String ip1Prefix = (p1 == -1) ? ip1 : ip1.substring(p1 + 1);
      String ip2Prefix = (p2 == -1) ? ip2 : ip2.substring(p2 + 1);

      return ip1Prefix.equals(ip2Prefix);
    }
  }

  /**
   * Looks the name up once and caches it in the shared static field; on failure it logs and caches
   * an empty name, so the lookup is not retried.
   */
  synchronized String getLocalHostName() {
    if (localHostName == null) {
      try {
        localHostName = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
        serviceContext.logEvent(70, "Unable to determine local host name");
        localHostName = "";
      }
    }
    return localHostName;
  }
}
