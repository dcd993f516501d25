/*
 * Runs a TCP listener that accepts MM7 connections and gives each accepted socket its own
 * MM7ResponderSession. onStart binds the server socket with the configured accept timeout and
 * opens the connection factory. runService then loops while serviceShouldRun holds: it accepts a
 * connection, may refuse it by peer address, prunes sessions whose listener has ended, enforces
 * the session limit and starts a new session. onStop closes the factory and the listen socket,
 * which makes a blocked accept throw and ends the loop, after which every remaining session is
 * stopped. The synchronized bean accessors read and write the shared config, and each new session
 * receives a clone of it.
 */
package network365.agora.connector.mmsc.mm7;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;

import network365.agora.connector.ServiceImpl;
import network365.agora.utils.http.HttpResponse;
import network365.agora.utils.http.HttpTransmitter;

/**
 * MMSC MM7 responder service. Listens for incoming MM7 connections from
 * MMSCs and starts a session for each accepted connection.
 */

public class MM7Responder extends ServiceImpl {

    /**
     * Configuration instance.
     */
    private MM7ResponderConfig config = new MM7ResponderConfig();

    /**
     * Listen socket for incoming MM7 connections.
     */
    private ServerSocket listenSocket;

    /**
     * The status stays "Disconnected" until runService first reports a session count.
     */
    public MM7Responder() {
        super("MM7 Responder");
        setStatusSummary("Disconnected");

    }

    protected void onStart() throws Exception {
        // open the listen socket
        try {
            // Binding happens at start, so a port already in use fails onStart itself; the error
            // is logged and rethrown to the caller.
            listenSocket = new ServerSocket(config.getPort());
        } catch (IOException ioe) {
            log.error(new StringBuffer(128)
                            .append("Problem with establishing the server socket ")
                            .append(ioe.getMessage())
                            .toString()
            );
            throw ioe;
        }
        // The timeout bounds each accept, so runService regains control periodically to prune
        // ended sessions and re-check serviceShouldRun. If setting it fails, the failure is only
        // traced, and a configured value of 0 means accept waits with no limit.
        try {
            //set the time out
            listenSocket.setSoTimeout(config.getTimeOut());
        } catch (SocketException se) {
            log.trace(new StringBuffer(128)
                            .append("Could not set the time out properly")
                            .append(se.getMessage())
                            .toString()
            );
        }

        //open the connection factory
        openConnectionFactory();
    }

    /**
     * Closing the listen socket after the factory makes a pending accept in runService throw, and
     * that IOException stops the loop.
     */
    protected void onStop() {
        //close the connection factory
        closeConnectionFactory();

        if (listenSocket != null) {
            // close the listen socket
            log.trace(new StringBuffer(128)
                            .append("Closing listener on port ")
                            .append(config.getPort())
                            .toString()
            );
            try {
                listenSocket.close();
            } catch (IOException ioe) {
                //Ignores error
            }
            // Clearing the reference makes a repeated stop skip the close.
            listenSocket = null;
        }

    }

    /**
     * Accepted sessions live in sessionList and sessionCount mirrors its size; lastSessionCount
     * starts at -1 so that the first iteration reaching the status block always publishes a
     * summary.
     */
    protected void runService() {

        int sessionCount = 0;
        int lastSessionCount = -1;
        // The initial capacity is sized to the session limit read at start; later limit changes
        // only affect the comparison below.
        ArrayList sessionList = new ArrayList(config.getSessionMax());

        while (serviceShouldRun) {
            // check connections for session
            Socket newConnection = null;

            try {

                // examine new connections
                newConnection = listenSocket.accept();

                /*
                    authenticate the system if IP based authentication is selected
                */
                if (!config.getMMSCURL().equals("")) {
                    String remoteIp = newConnection.getInetAddress().getHostAddress();
                    // An unparseable configured URL throws MalformedURLException here, which is
                    // handled below by refusing this connection.
                    URL mmscURL = new URL(config.getMMSCURL());
                    String mmscHostIp = mmscURL.getHost();
                    if (!remoteIp.equals(mmscHostIp)) {
                        // The refused peer gets a 403 before the socket closes; continue skips
                        // pruning and the status update for this iteration.
                        sendResponse(newConnection);
                        log.info("Not a valid MMSC");
                        newConnection.close();
                        newConnection = null;
                        log.debug("Socket closed since the request from the invalid MMSC");
                        continue;
                    }
                }


            } catch (MalformedURLException mfe) {
                // invalid MMSC URL; the connection cannot be verified and is refused
                log.error(new StringBuffer(128)
                                .append("Invalid MMSC URL, refusing connection: ")
                                .append(mfe.getMessage())
                                .toString()
                );
                // The 403 and the graceful disconnect are applied just as for an address mismatch;
                // continue skips the rest of the iteration.
                if (newConnection != null) {
                    sendResponse(newConnection);
                    disconnectSocket(newConnection);
                    newConnection = null;
                }
                continue;
            } catch (InterruptedIOException iie) {
                // timeout encountered; examine existing sessions below
            } catch (IOException ioe) {
                // check if listener is stopping.
                if (serviceShouldRun) {
                    // Any other I/O failure, including the one caused by onStop closing the listen
                    // socket, ends the loop. It is logged only if stopping was not already
                    // requested.
                    log.error(new StringBuffer(128)
                                    .append("Unexpected I/O error accepting connection.")
                                    .append(" Listener stopping.  Error: ")
                                    .append(ioe.getMessage())
                                    .toString()
                    );
                }
                serviceShouldRun = false;
            } catch (SecurityException se) {
                log.error(new StringBuffer(128)
                                .append("JVM Security Manager prevented accepting connection.")
                                .append(" Listener stopping.  Error: ")
                                .append(se.getMessage())
                                .toString()
                );
                // The loop ends exactly as it does after an I/O failure.
                serviceShouldRun = false;
            }

            // only do remaining stuff for this iteration if we are running
            if (serviceShouldRun) {

                int slist;

                // remove disconnected sessions
                slist = 0;
                // The index advances only when a session is kept, because remove shifts later
                // entries down. With [A, B, C] and B ended, A is kept (index 1), B is removed so C
                // moves to index 1, and the count drops to 2 before C is checked.
                sessionCount = sessionList.size();
                while (slist < sessionCount) {
                    MM7ResponderSession session = (MM7ResponderSession) sessionList.get(slist);
                    if (!session.isConnectionListenerRunning()) {
                        sessionList.remove(slist);
                        sessionCount--;
                        // The listener has already ended, so the join in stopSession returns at
                        // once and the session drops its thread reference.
                        session.stopSession();
                    } else {
                        slist++;
                    }
                }

                //process incoming connection
                if (newConnection != null) {
                    log.trace(new StringBuffer(128)
                                    .append("Incoming connection from ")
                                    .append(newConnection.getInetAddress().getHostAddress())
                                    .append(":")
                                    .append(newConnection.getPort())
                                    .toString()
                    );
                    // The limit is compared with the count after pruning. With a limit of 10 and
                    // 10 live sessions, the 11th connection is disconnected without any HTTP
                    // response.
                    if (sessionCount >= config.getSessionMax()) {
                        log.warn(new StringBuffer(128)
                                        .append("Too many sessions (")
                                        .append(sessionCount)
                                        .append("), disconnecting.")
                                        .toString()
                        );
                        disconnectSocket(newConnection);
                        newConnection = null;
                    }
                }


                if (newConnection != null) {
                    //Initializes the Session for the requested Client
                    MM7ResponderSession session = connectSession(newConnection);
                    if (session != null) {
                        sessionList.add(session);
                        sessionCount++;
                    }
                }

                //Status Summary
                if (sessionCount != lastSessionCount) {
                    lastSessionCount = sessionCount;
                    log.trace(new StringBuffer(128)
                                    .append("Session count now [")
                                    .append(sessionCount)
                                    .append("]")
                                    .toString()
                    );
                    String sessionStr;
                    // A count of 1 uses singular wording; 0 or more than one gives, for example,
                    // "Listening. 3 sessions."
                    if (sessionCount == 1) {
                        sessionStr = "1 session.";
                    } else {
                        sessionStr = new StringBuffer(16)
                                .append(sessionCount)
                                .append(" sessions.")
                                .toString();
                    }

                    setStatusSummary(new StringBuffer(32)
                                    .append("Listening. ")
                                    .append(sessionStr)
                                    .toString()
                    );
                }

            } else {
                // Stopping listener, exit loop leaving the socket
                // open until the sessions have been disconnected.
                if (newConnection != null) {
                    // A connection accepted in the same iteration that stopping was detected gets
                    // no session.
                    disconnectSocket(newConnection);
                }
                break;
            }

        }

        // This point is reached both through break and when serviceShouldRun turns false between
        // iterations.
        log.trace(new StringBuffer(128)
                        .append("Responder shutting down with [")
                        .append(sessionList.size())
                        .append("] session(s) to disconnect.")
                        .toString()
        );

        /*
            Should close all the existing sessions
        */
        if (sessionList.size() != 0) {
            // stopSession joins each listener thread in turn, so shutdown waits for every session
            // to finish before the status is reset.
            for (int i = 0; i < sessionList.size(); i++) {
                MM7ResponderSession session = (MM7ResponderSession) sessionList.get(i);
                session.stopSession();
            }
            sessionList.clear();
        }
        log.trace("Sessions disconnected.");
        // The final status is set only after all sessions were stopped and the list cleared.
        setStatusSummary("Disconnected.");

    }


    private MM7ResponderSession connectSession(Socket sd) {

        // Each session gets its own clone. The config holds only primitives and Strings, so later
        // setter calls on the responder do not reach sessions already running.
        MM7ResponderConfig sessCfg = (MM7ResponderConfig) config.clone();
        // A fresh ConnectionContext wraps this service's context for each session.
        network365.agora.connector.smsc.smpp.ConnectionContext sessCtx =
                new network365.agora.connector.smsc.smpp.ConnectionContext(getServiceContext());
        MM7ResponderSession session = new MM7ResponderSession(sessCtx, sessCfg, connectionFactory);

        log.trace("Starting session...");

        try {
            // start launches the listener thread before opening MDP. On failure, stopSession stops
            // that thread, so no listener keeps running for a session that is never tracked.
            session.start(sd);
        } catch (MM7SessionException smse) {
            log.error(new StringBuffer(128).append(smse.getMessage()).toString());
            session.stopSession();
            return null;
        }

        log.trace("Session started.");
        return session;

    }

    /**
     * Output is shut first so the peer sees end of stream, then after a 100 ms pause input is shut
     * and the socket closed. Every step swallows its own exception so the later steps still run,
     * and an interrupt during the pause is ignored.
     */
    private void disconnectSocket(Socket sd) {

        try {
            sd.shutdownOutput();
        } catch (IOException ignore) {
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ie) {
        }
        try {
            sd.shutdownInput();
        } catch (IOException ignore) {
        }
        try {
            sd.close();
        } catch (IOException ignore) {
        }

    }

    /*
     * Sends a 403 Forbidden response to a connection from an unknown MMSC
     */
    private final void sendResponse(Socket socket) {
        HttpResponse response = new HttpResponse("HTTP/1.1", 403, "Forbidden");

        OutputStream stream = null;
        try {
            stream = socket.getOutputStream();
            // HttpTransmitter writes the status line and headers onto the socket's output stream.
            HttpTransmitter.sendResponse(response, stream, super.getServiceContext());
        } catch (IOException e) {
            // A send failure is logged through the service context, not thrown, so the caller
            // still goes on to close the socket.
            super.getServiceContext().logEvent(
                    70,
                    new StringBuffer().append("Problems sending the response: ").append(e.toString()).toString());
        } finally {
            // Closing a socket's output stream also closes the socket, so the callers' later close
            // or disconnect calls find it already closed and their exceptions are ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
                stream = null;
            }
        }
    }

    /**
     * The accessors lock the responder while reaching the shared config; sessions started earlier
     * keep the values of their clone.
     */
    public synchronized String getDescription() {
        return config.getDescription();
    }

    public synchronized void setDescription(String desc) {
        config.setDescription(desc);
    }

    public synchronized int getPort() {
        return config.getPort();
    }

    public synchronized void setPort(Integer port) {
        // Unboxing a null Integer throws NullPointerException, and the config rejects values
        // outside 0..65535. A new port takes effect only at the next onStart.
        config.setPort(port.intValue());
    }

    public synchronized int getRetryInterval() {
        return config.getRetryInterval();
    }

    public synchronized void setRetryInterval(Integer dur) {
        // The value is in seconds and the config stores milliseconds: 60 is kept as 60000, and
        // anything below 1 is rejected.
        config.setRetryInterval(dur.intValue());
    }

    public synchronized String getAccountName() {
        return config.getAccountName();
    }

    public synchronized void setAccountName(String name) {
        config.setAccountName(name);
    }

    public synchronized String getAccountPassword() {
        return config.getAccountPassword();
    }

    public synchronized void setAccountPassword(String pwd) {
        config.setAccountPassword(pwd);
    }

    public synchronized String getAccountQueue() {
        return config.getAccountQueue();
    }

    public synchronized void setAccountQueue(String queue) {
        config.setAccountQueue(queue);
    }

    public synchronized String getMMSCURL() {
        return config.getMMSCURL();
    }

    public synchronized void setMMSCURL(String url) {
        config.setMMSCURL(url);
    }

    /**
     * Startup mode is held by ServiceImpl, not by the MM7 config.
     */
    public final synchronized Integer getStartupMode() {
        return super.getStartupMode();
    }

    public synchronized void setStartupMode(Integer startupMode) {
        super.setStartupMode(startupMode);
    }

    public final synchronized int getTimeOut() {
        return config.getTimeOut();
    }

    public synchronized void setTimeOut(Integer timeout) {
        // Negative values are rejected and 0 means no accept timeout. The value is applied to the
        // listen socket only in onStart.
        config.setTimeOut(timeout.intValue());
    }

    public final synchronized String getMMSCPwd() {
        return config.getMMSCPwd();
    }

    public synchronized void setMMSCPwd(String pwd) {
        config.setMMSCPwd(pwd);
    }

    public final synchronized String getMMSCUname() {
        return config.getMMSCUname();
    }

    public synchronized void setMMSCUname(String uName) {
        config.setMMSCUname(uName);
    }

    public final synchronized int getSessionMax() {
        return config.getSessionMax();
    }

    public final synchronized void setSessionMax(Integer sesMax) {
        // Values below 1 are rejected; sessions already open are not closed when the limit is
        // lowered.
        config.setSessionMax(sesMax.intValue());
    }

    /**
     * The live config object is returned, not a copy, so changes made through it bypass this
     * object's lock.
     */
    public synchronized MM7ResponderConfig getMM7ResponderConfig() {
        return config;
    }
}
