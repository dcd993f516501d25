/*
 * Takes messages one at a time from a messaging queue, sends them to an HTTP server, and can send
 * the HTTP responses back through the same session. start() opens a connection and a session on
 * the configured queue, builds a transcoder from the HTTP settings, and then launches a background
 * listener thread. stop() signals that thread, closes the session, waits for the thread and closes
 * the connection. For each message the listener commits or rolls back the session depending on the
 * outcome, so only connection-type failures cause the message to be received again. Host, port,
 * URI, method, protocol and account settings are read once at start. Content format, response
 * handling mode and retry interval are read by the listener for each message.
 */
package network365.agora.connector.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import network365.agora.api.Address;
import network365.agora.api.AgoraException;
import network365.agora.api.AuthenticationException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;
import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Holds both configuration and runtime objects. The inner listener reads the session, transcoder,
 * service context and settings fields of its owner directly and without locking, so these must be
 * assigned before the listener starts and are cleared only after it has been joined.
 */
public class HttpInitiator implements Service {

    // Helper class for listening to the queue
    private static class AgoraQueueListener extends Thread {

        /**
         * The owning service; the thread uses it for every session call, every log call and every
         * setting it reads.
         */
        private final HttpInitiator initiator;
        /**
         * Volatile so that shutdown() called from the stopping thread is seen by the loop without
         * a lock. The flag is tested only at the top of each iteration and before a retry sleep,
         * so a thread waiting in receive() sees it only after that call returns or throws.
         */
        private volatile boolean keepRunning;

        public AgoraQueueListener(HttpInitiator initiator) {
            this.initiator = initiator;
            this.keepRunning = true;
            setName(SESSION_LISTENER_THREAD_NAME);
        }

        /**
         * Each iteration receives one message, processes it and then commits or rolls back. The
         * inner catches decide the outcome: connection and I/O failures roll back and pause;
         * format errors and any other error commit, which drops the message. Failures of receive,
         * commit or rollback themselves reach the outer catch.
         */
        public void run() {
            initiator.serviceContext.logEvent(65, "Background queue listener thread started.");

            while (this.keepRunning) {
                try {
                    initiator.serviceContext.logEvent(55, "Waiting for the outgoing MDP message...");
                    final Message msg = initiator.session.receive();
                    try {
                        initiator.serviceContext.logEvent(55, "Outgoing MDP message received. Processing the message...");
                        processMessage(msg);
                        initiator.serviceContext.logEvent(55, "Commiting the MDP session.");
                        // The commit follows the whole of processMessage, including any replies or
                        // delivery-status message that processMessage sent through this session.
                        initiator.session.commit();
                        initiator.serviceContext.logEvent(55, "MDP session commited.");
                    } catch (HttpInitiatorConnectionException httpice) {
                        initiator.serviceContext.logEvent(70,
                                new StringBuffer()
                                        .append("Problems sending the MDP message via Http connection. ")
                                        .append("Reconnection attempt is in ").append(initiator.retryIntervalMillis).append(" ms. ")
                                        .append("Error: ")
                                        .append(httpice.toString())
                                        .toString());
                        // Rolling back leaves the message to be received again after the pause.
                        // With the default 60 000 ms, a 503 response gives a one-minute wait and
                        // then the same message comes back. In PLAIN format, copies already sent
                        // before the failing one are sent again, because the whole original
                        // message is retried.
                        initiator.session.rollback();
                        initiator.sleepMillis(initiator.retryIntervalMillis);
                    } catch (HttpInitiatorFormatException httpife) {
                        initiator.serviceContext.logEvent(70,
                                new StringBuffer()
                                        .append("Problems encoding the MDP message. ")
                                        .append("Error: ")
                                        .append(httpife.toString())
                                        .toString());
                        // Committing after a format error removes the message, since encoding the
                        // same content again would fail the same way.
                        initiator.session.commit();
                    } catch (IOException httpice) {
                        initiator.serviceContext.logEvent(70,
                                new StringBuffer()
                                        .append("Problems sending the MDP message via Http connection. ")
                                        .append("Reconnection attempt is in ").append(initiator.retryIntervalMillis).append(" ms. ")
                                        .append("Error: ")
                                        .append(httpice.toString())
                                        .toString());
                        initiator.session.rollback();
                        initiator.sleepMillis(initiator.retryIntervalMillis);
                    } catch (Throwable t) {
                        // Long-lived service. Try to not crash on any error.
                        initiator.serviceContext.logEvent(80,
                                new StringBuffer()
                                        .append("Unknown problems sending the MDP message. ")
                                        .append("Error: ")
                                        .append(t.toString())
                                        .toString());
                        initiator.session.commit(); // Commit so the failing message is not redelivered.
                    }
                } catch (AgoraException ae) {
                    initiator.serviceContext.logEvent(70,
                            new StringBuffer()
                                    .append("Problems receiving/commiting the MDP message. ")
                                    .append("Error: ")
                                    .append(ae.getMessage())
                                    .toString());

                    // Skips the pause once shutdown has been requested, so stopping the service is
                    // not delayed by a full retry interval.
                    if (keepRunning) {
                        initiator.serviceContext.logEvent(75,
                                new StringBuffer()
                                        .append("Reconnection attempt is in ")
                                        .append(initiator.retryIntervalMillis)
                                        .append(" ms.")
                                        .toString());
                        initiator.sleepMillis(initiator.retryIntervalMillis);
                    }
                }
            }

            initiator.serviceContext.logEvent(65, "Background queue listener thread exiting");
        }

        public void shutdown() {
            // Only clears the flag; the thread finishes its current iteration and exits at the
            // next loop test.
            this.keepRunning = false;
        }

        /**
         * In XML format the whole message goes out as a single request. In any other format it is
         * split into one single-recipient copy per matching recipient. Each request is encoded,
         * converted and executed, and its response code is then classified. A temporary failure
         * aborts the loop by throwing. Permanent failures are collected so that one
         * delivery-status message covers them all after the loop.
         */
        private final void processMessage(Message message) throws IOException, AgoraException {
            final Message[] messages;
            final int messsagesLength;
            if (initiator.requestContentFormat == HttpContentFormat.XML) {
                messages = new Message[1];
                messages[0] = message;
                messsagesLength = 1;
            } else {
                // Example: a message with routing identifier 7 and recipients with identifiers 7,
                // 7 and 9 yields two copies, each with one recipient. The third recipient is
                // neither sent to nor listed as failed.
                messages = splitMessage(message); // Each element of this array has only one recipient.
                messsagesLength = messages.length;
            }
            initiator.serviceContext.logEvent(55, "Message processed. Sending over HTTP...");

            // Accumulates recipients across all requests of this message; it is only read after
            // the loop, so a temporary failure thrown midway discards it.
            List failedRecipients = new ArrayList();
            for (int i = 0; i < messsagesLength; ++i) {
                final HttpRequest request = initiator.messageTranscoder.encodeHttpRequest(messages[i]);
                final HttpMethod method = HttpHelper.convertToHttpMethod(request, initiator.serviceContext);
                initiator.serviceContext.logEvent(55, "Converted. Sending the message...");
                // A fresh client for each request, so no client state carries over between
                // requests or messages.
                HttpClient httpClient = new HttpClient();

                int responseCode = 0;
                final HttpResponse response;
                try {
                    responseCode = httpClient.executeMethod(method);
                    initiator.serviceContext.logEvent(55, "Sent. Receiving the response...");

                    response = HttpHelper.receiveResponse(method, responseCode);
                } catch (IOException e) {
                    // Releases the connection before rethrowing, because the release after the
                    // response is read is skipped on this path; run() then rolls back and pauses.
                    method.releaseConnection();
                    throw e;
                }

                String responseMessage = response.getResponseMessage();
                initiator.serviceContext.logEvent(55, new StringBuffer()
                    .append("Response code is ").append(responseCode)
                    .append(" and resp message is ")
                    .append(responseMessage)
                    .toString()
                );

                // Released before the switch so that the temporary-error branch, which throws,
                // does not leave the connection held.
                method.releaseConnection();
                // 200–206 count as success. 300–305, 307, 500–505, 597 and 599 count as temporary
                // failures. Every other code is permanent, including any 4xx and 306. Example: 404
                // falls to the default branch and its recipients go into the delivery-status
                // message, while 302 causes a rollback and a retry.
                switch (responseCode) {
                    case 200:
                    case 201:
                    case 202:
                    case 203:
                    case 204:
                    case 205:
                    case 206:
                        // We've sent the message, and it was OK.
                        initiator.serviceContext.logEvent(55,
                                new StringBuffer()
                                        .append("Message has been successfully sent. ")
                                        .append("Response code: ")
                                        .append(responseCode)
                                        .append(" ")
                                        .append("Response message: ")
                                        .append(responseMessage)
                                        .toString());

                        switch (initiator.responseHandlingMode) {
                            case HttpResponseHandlingMode.DISCARD:
                                // Ok, discarded
                                break;
                            case HttpResponseHandlingMode.SEND_AS_REPLY:
                                // Process the response as necessary.
                                final Message[] responses = initiator.messageTranscoder.decodeHttpResponse(response, messages[i]);
                                final int responsesLength = responses.length;
                                for (int j = 0; j < responsesLength; ++j) {
                                    final Address[] failedResponseRecipients = initiator.session.send(responses[j]);
                                    if (failedResponseRecipients.length > 0) {
                                        initiator.serviceContext.logEvent(70,
                                                new StringBuffer()
                                                        .append("Problems sending the response to MDP. ")
                                                        .append("Failed to deliver to [")
                                                        .append(failedResponseRecipients.length)
                                                        .append("] recipients.")
                                                        .toString());
                                    }
                                }
                                break;
                        } // end switch()
                        break;

                    case 300:
                    case 301:
                    case 302:
                    case 303:
                    case 304:
                    case 305:
                    case 307:
                    case 500:
                    case 501:
                    case 502:
                    case 503:
                    case 504:
                    case 505:
                    case 597:
                    case 599:
                        // A temporary error; the message will be rolled back and retried.
                        StringBuffer sb = new StringBuffer()
                                .append("Temporary problems sending the message. ")
                                .append("to URI [").append(method.getURI()).append("] ")
                                .append("Response code: ").append(responseCode).append(" ")
                                .append("Response message: ").append(responseMessage);
                        String error = sb.toString();

                        initiator.serviceContext.logEvent(80, error);

                        // Throwing ends the loop. Later requests for this message are not sent in
                        // this attempt, and no delivery-status message is sent for permanent
                        // failures already collected. run() rolls back and pauses.
                        throw new HttpInitiatorConnectionException(error);

                    default:
                        // A permanent error; treat this message as failed.
                        sb = new StringBuffer()
                                .append("Permanent problems sending the message. ")
                                .append("to URI [").append(method.getURI()).append("] ")
                                .append("Response code: ").append(responseCode).append(" ")
                                .append("Response message: ").append(responseMessage);
                        error = sb.toString();

                        initiator.serviceContext.logEvent(55, error);

                        initiator.serviceContext.logEvent(55, "Preparing the failed recipients list...");
                        final List failedMessageRecipients = new ArrayList();
                        // In XML format this is the original message's full recipient list; in
                        // split mode it is the single recipient of that copy.
                        messages[i].getToList(failedMessageRecipients);
                        failedRecipients.addAll(failedMessageRecipients);
                        // Will send an NDR further down.
                        break;
                } // end switch()
            }  // end for()

            // A delivery-status message is produced only when at least one request failed
            // permanently.
            if (failedRecipients.size() > 0) {
                final Address[] failedRecipientsArray = (Address[]) failedRecipients.toArray(new Address[0]);
                initiator.serviceContext.logEvent(70,
                        new StringBuffer()
                                .append("Problems sending the message via HTTP")
                                .append("Failed to deliver to [")
                                .append(failedRecipientsArray.length)
                                .append("] recipients. ")
                                .append("Sending NDR back to MDP.")
                                .toString());

                final Message ndr = prepareNdr(message, failedRecipientsArray);
                // Without a sender address no delivery-status message is sent, but the method
                // still returns normally, so run() commits the original message.
                if (ndr == null) {
                    return;
                }

                // Recipients that cannot be delivered the delivery-status message are logged only;
                // the original message is still committed.
                final Address[] ndrFailedRecipients = initiator.session.send(ndr);
                if (ndrFailedRecipients.length > 0) {
                    initiator.serviceContext.logEvent(70,
                            new StringBuffer()
                                    .append("Problems sending the ")
                                    .append("NDR to MDP. ")
                                    .append("Failed to deliver to [")
                                    .append(ndrFailedRecipients.length)
                                    .append("] recipients.")
                                    .toString());
                }
            }
        }

        /**
         * Builds a delivery-status message addressed to the original sender. Its correlation list
         * is the original message ID followed by the original correlation IDs. Example: MESSAGE_ID
         * m2 with CORRELATION_ID [m1] gives [m2, m1]. A null result means there is no sender to
         * reply to.
         */
        private final Message prepareNdr(Message msg, Address[] recipients) {
            final Message ndr = MessageFactory.createMessage();

            try {
                ndr.setPropertySetArray(Prop.TO, msg.getPropertySetArrayReadOnly(Prop.FROM));
            } catch (PropertyNotFoundException ex) {
                initiator.serviceContext.logEvent(70, "Problems preparing NDR. No originator address in original message.");
                return null;
            }

            // Correlate the new message with the original one
            String[] correlationIDs;
            try {
                final String[] tmp = msg.getStringArray(Prop.CORRELATION_ID);
                correlationIDs = new String[tmp.length + 1];
                // Copies the existing IDs from index 1 onward, leaving slot 0 for the original
                // message ID.
                System.arraycopy(tmp, 0, correlationIDs, 1, tmp.length);
            } catch (PropertyNotFoundException ex) {
                // With no existing correlation IDs, the array holds only the slot for the message
                // ID.
                correlationIDs = new String[1];
            }

            try {
                correlationIDs[0] = msg.getString(Prop.MESSAGE_ID);
            } catch (PropertyNotFoundException ex) {
                correlationIDs[0] = "";
            }
            ndr.setStringArray(Prop.CORRELATION_ID, correlationIDs);

            // Construct the delivery recipients status in NDR format
            ndr.setString(Prop.CONTENT_TYPE, "message/delivery-status");
            // The permanently failed recipient addresses become the delivery-status recipients.
            ndr.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, recipients);

            return ndr;
        }

        /**
         * Returns one copy of the message for each recipient whose routing identifier equals the
         * message's own. Recipients without an identifier or with a different one are skipped. If
         * the message itself has no routing identifier, the array is empty: nothing is sent, no
         * delivery-status message follows, and run() commits.
         */
        private final Message[] splitMessage(Message message) {
            final int messageRoutingId;
            try {
                messageRoutingId = message.getInt(Prop.ROUTING_IDENTIFIER);
            } catch (PropertyNotFoundException e) {
                initiator.serviceContext.logEvent(70, "Message does not contain a ROUTING_IDENTIFIER; no messages to deliver.");
                return new Message[0];
            }

            List messages = new ArrayList();
            List addresses = new ArrayList();
            List to = new ArrayList();
            message.getToList(to);

            final int iMax = to.size();
            for (int i = 0; i < iMax; ++i) {
                try {
                    final Address address = (Address) to.get(i);
                    if (messageRoutingId == address.getInt(Prop.ROUTING_IDENTIFIER)) {
                        final Message messageCopy = MessageFactory.createMessage();
                        // Copies every property first, then replaces the recipient list so each
                        // copy targets exactly one address.
                        message.copyTo(messageCopy);

                        addresses.clear();
                        addresses.add(address);

                        messageCopy.setToList(addresses);

                        messages.add(messageCopy);
                    }
                } catch (PropertyNotFoundException ignored) {
                    // Addresses without a routing identifier are skipped.
                }
            }

            return (Message[]) messages.toArray(new Message[0]);
        }
    }

    // Service state machine: 0 stopped, 1 starting, 2 started, 3 stopping

    private int serviceState = 0;

    // Service parameters

    private int startupMode;

    /**
     * Must be set before start(), because onStart, onStop and the listener log through it without
     * null checks.
     */
    private ServiceContext serviceContext;

    private String description = DEFAULT_DESCRIPTION;

    private String username = DEFAULT_USERNAME;
    private String password = DEFAULT_PASSWORD;
    private String queueName = DEFAULT_QUEUE_NAME;

    /**
     * Kept in milliseconds; setRetryInterval and getRetryInterval convert from and to seconds.
     */
    private long retryIntervalMillis = DEFAULT_RETRY_INTERVAL_MILLIS;

    private String httpServerHost = DEFAULT_HTTP_SERVER_HOST;
    private int httpServerPort = DEFAULT_HTTP_SERVER_PORT;
    private String httpServerUri = DEFAULT_HTTP_SERVER_URI;
    private String httpMethod = DEFAULT_HTTP_REQUEST_METHOD;
    private String httpProtocol = DEFAULT_HTTP_REQUEST_PROTOCOL;
    /**
     * One of the HttpContentFormat values; the setter maps anything else to PLAIN.
     */
    private int requestContentFormat = DEFAULT_HTTP_REQUEST_CONTENT_FORMAT;
    /**
     * One of the HttpResponseHandlingMode values; the setter maps anything else to DISCARD.
     */
    private int responseHandlingMode = DEFAULT_HTTP_RESPONSE_HANDLING_MODE;

    // Runtime variables

    private ConnectionFactory connectionFactory;
    /**
     * The runtime fields are assigned in onStart and set back to null in onStop.
     */
    private Connection connection;
    private Session session;
    private AgoraQueueListener agoraQueueListener;
    private HttpInitiatorMessageTranscoder messageTranscoder;

    // Constants

    /**
     * The default description of the service.
     */
    private static final String DEFAULT_DESCRIPTION = "";

    /**
     * The default account name that the service will use to log in MDP.
     */
    private static final String DEFAULT_USERNAME = "";

    /**
     * The default account password that the service will use to log in MDP.
     */
    private static final String DEFAULT_PASSWORD = "";

    /**
     * The default queue name that the service will use to deliver messages to MDP.
     */
    private static final String DEFAULT_QUEUE_NAME = "inbox";

    /**
     * The default Retry Interval that the service will use to try reconnecting to MDP in case
     * of connection failure.
     */
    private static final long DEFAULT_RETRY_INTERVAL_MILLIS = 60 * 1000L;

    /**
     * The default HTTP server host to connect to.
     */
    private static final String DEFAULT_HTTP_SERVER_HOST = "";  // Null is not allowed

    /**
     * The default HTTP server port number to connect to.
     */
    private static final int DEFAULT_HTTP_SERVER_PORT = 80;

    /**
     * The default HTTP server URI to connect to.
     */
    private static final String DEFAULT_HTTP_SERVER_URI = "/";

    /**
     * The default HTTP request method.
     */
    private static final String DEFAULT_HTTP_REQUEST_METHOD = "POST";

    /**
     * The default HTTP request protocol.
     */
    private static final String DEFAULT_HTTP_REQUEST_PROTOCOL = "HTTP/1.0";

    /**
     * The default HTTP request content type.
     */
    private static final int DEFAULT_HTTP_REQUEST_CONTENT_FORMAT = HttpContentFormat.XML;

    /**
     * The default HTTP response handling mode.
     */
    private static final int DEFAULT_HTTP_RESPONSE_HANDLING_MODE = HttpResponseHandlingMode.SEND_AS_REPLY;

    /**
     * The name of the thread constantly receiving messages from the Agora queue.
     */
    private static final String SESSION_LISTENER_THREAD_NAME = "HTTPInitiator Session Listener";

    // Constant interfaces

    /**
     * Constant interface for the request HTTP protocol.
     */
    public static interface HttpProtocol {
        /**
         * Accepted by setHttpProtocol and returned by getHttpProtocol, which store them as
         * protocol strings.
         */
        final static int HTTP_1_0 = 0;
        final static int HTTP_1_1 = 1;
    }

    /**
     * Constant interface for the request HTTP method.
     */
    public static interface HttpMethods {
        final static int POST = 0;
    }

    /**
     * Constant interface for the content format of the message.
     */
    public static interface HttpContentFormat {
        /**
         * XML sends the whole message in one request; PLAIN sends one request per recipient whose
         * routing identifier matches.
         */
        public static final int XML = 0;
        public static final int PLAIN = 1;
    }

    /**
     * Constant interface for the Response Handling Mode of the HTTP Initiator service.
     */
    public static interface HttpResponseHandlingMode {
        /**
         * DISCARD ignores the HTTP response body; SEND_AS_REPLY decodes the response and sends the
         * result through the session.
         */
        public static final int DISCARD = 0;
        public static final int SEND_AS_REPLY = 1;
    }

    // Service methods

    public final synchronized Integer getStartupMode() {
        return new Integer(startupMode);
    }

    public synchronized void setStartupMode(Integer startupMode) {
        // A null argument throws NullPointerException from the unboxing call.
        this.startupMode = startupMode.intValue();
    }

    /**
     * Must be called before start(), since startup and shutdown both log through this context.
     */
    public synchronized void setServiceContext(ServiceContext context) {
        this.serviceContext = context;
    }

    public synchronized int getServiceState() {
        return serviceState;
    }

    /**
     * Not synchronized itself; it reads the state once through the synchronized getter, so the
     * switch sees a single consistent value.
     */
    public String getServiceStateString() {
        final int n = getServiceState();
        switch (n) {
            case 0:
                return "Stopped";

            case 1:
                return "Starting";


            case 2:
                return "Started";

            case 3:
                return "Stopping";

            default:
                return new String(new StringBuffer().append("Unknown state ").append(n).toString());
        }
    }

    /**
     * Acts only from state 0; in any other state the call does nothing. If onStart throws, it has
     * already cleaned up, the state returns to 0, and the exception propagates.
     */
    public synchronized void start() throws Exception {
        if ((this.serviceState == 0)) {
            try {
                this.serviceState = 1;
                this.onStart();
                this.serviceState = 2;
            } catch (Exception e) {
                this.serviceState = 0;
                throw e;
            }
        }
    }

    /**
     * Acts only from state 2. Errors from onStop are swallowed and the state always ends at 0. The
     * monitor is held while the listener is joined; this cannot block the listener, because it
     * never takes this lock.
     */
    public synchronized void stop() {
        if ((this.serviceState == 2)) {
            try {
                this.serviceState = 3;
                this.onStop();
            } catch (Exception ignored) {
            }
            this.serviceState = 0;
        }
    }

    // Internal service methods

    private void onStart() throws Exception {
        // Initialize the service; throw an exception if something fails badly
        try {
            this.connectionFactory = ConnectionFactory.getConnectionFactory(null, null);
            this.connection = this.connectionFactory.openConnection(this.username, this.password);
            // Opened before the listener exists, because the listener calls receive() as soon as
            // it runs.
            this.session = this.connection.openSession(3, this.queueName);
            this.messageTranscoder = new HttpInitiatorMessageTranscoder(
                    this.httpMethod,
                    this.httpServerUri,
                    this.httpProtocol,
                    this.httpServerHost,
                    this.httpServerPort,
                    this.requestContentFormat);
            // Prepare and start the queue listener
            this.agoraQueueListener = new AgoraQueueListener(this);
            // Started last, so the new thread sees every field assigned above.
            this.agoraQueueListener.start();
        } catch (AuthenticationException e) {
            // Fatal error on startup - start failed.
            this.serviceContext.logEvent(80, new StringBuffer().append("Authentication failure on startup. Error: ").append(e.getMessage()).toString());
            // onStop copes with a partly built state because it null-checks each resource before
            // releasing it.
            this.onStop();
            throw e;
        } catch (Exception e) {
            // Fatal error on startup - start failed.
            this.serviceContext.logEvent(80, new StringBuffer().append("Unexpected failure on startup. Error: ").append(e.getMessage()).toString());
            this.onStop();
            throw e;
        }
    }

    private void onStop() {

        // Stop the worker thread
        serviceContext.logEvent(55, "Cleaning up the resources...");

        // The flag is set before the session is closed. If closing makes a pending receive or
        // commit fail, the listener's outer catch then sees the flag cleared and skips the retry
        // pause.
        if (this.agoraQueueListener != null)
            this.agoraQueueListener.shutdown();

        if (this.session != null)
            this.session.close();

        if (this.agoraQueueListener != null) {
            while (true) {
                try {
                    // Join returns when the thread ends or after one second, and the loop exits
                    // either way. Only an interruption of the calling thread leads to interrupting
                    // the listener and joining again.
                    this.agoraQueueListener.join(1000L);
                    break;
                } catch (InterruptedException e) {
                    serviceContext.logEvent(55, "Timeout waiting for listener thread; interrupting and retrying...");
                    this.agoraQueueListener.interrupt();
                }
            }
        }

        // Close the connection
        if (this.connection != null)
            this.connection.close();

        // Clearing the references makes the next start() build fresh objects and keeps the null
        // checks above correct if onStop runs again.
        this.session = null;
        this.connection = null;
        this.connectionFactory = null;
        this.messageTranscoder = null;
        this.agoraQueueListener = null;

        this.serviceContext.logEvent(55, "Resources cleaned up successfully.");
    }

    private void sleepMillis(long millis) {
        try {
            // An interrupt only cuts the wait short; the listener then rechecks its flag.
            Thread.sleep(this.retryIntervalMillis);
        } catch (InterruptedException ignored) {
        }
    }

    // Service parameter setters/getters

    public synchronized void setDescription(String s) {
        // Null restores the default; any other string, including an empty one, is stored as given.
        this.description = (s != null)
                ? s
                : DEFAULT_DESCRIPTION;
    }

    public synchronized String getDescription() {
        return this.description;
    }

    public synchronized void setAccountName(String s) {
        this.username = (s != null)
                ? s
                : DEFAULT_USERNAME;
    }

    public synchronized String getAccountName() {
        return this.username;
    }

    public synchronized void setAccountPassword(String s) {
        this.password = (s != null)
                ? s
                : DEFAULT_PASSWORD;
    }

    public synchronized String getAccountPassword() {
        return this.password;
    }

    public synchronized void setQueueName(String s) {
        // Null and the empty string both fall back to the queue name inbox.
        if ((s == null) || s.equals(""))
            s = DEFAULT_QUEUE_NAME;

        this.queueName = s;
    }

    public synchronized String getQueueName() {
        return this.queueName;
    }

    public synchronized void setHttpServerHost(String s) {
        if ((s == null) || s.equals(""))
            s = DEFAULT_HTTP_SERVER_HOST;

        this.httpServerHost = s;
    }

    public synchronized String getHttpServerHost() {
        return this.httpServerHost;
    }

    public synchronized void setHttpServerPort(Integer o) {
        // Null falls back to port 80. A value outside 1..65535, for example 0 or 70000, throws and
        // leaves the current port unchanged.
        int n = (o != null)
                ? o
                .intValue()
                : DEFAULT_HTTP_SERVER_PORT;
        if (n < 1 || n > 65535) {
            throw new IllegalArgumentException("The HTTP Server port number must be in the range 1..65535");
        }
        this.httpServerPort = n;
    }

    public synchronized Integer getHttpServerPort() {
        return new Integer(this.httpServerPort);
    }

    public synchronized void setHttpServerUri(String s) {
        if ((s == null) || s.equals(""))
            s = DEFAULT_HTTP_SERVER_URI;

        this.httpServerUri = s;
    }

    public synchronized String getHttpServerUri() {
        return this.httpServerUri;
    }

    public synchronized void setHttpProtocol(Integer o) {
        int n = (o != null)
                ? o.intValue()
                : HttpProtocol.HTTP_1_0;
        // Every value except HTTP_1_1, including null and unknown numbers such as 5, selects
        // HTTP/1.0.
        switch (n) {
            case HttpProtocol.HTTP_1_1:
                this.httpProtocol = "HTTP/1.1";
                break;

            default:
                this.httpProtocol = "HTTP/1.0";
        }
    }

    public synchronized Integer getHttpProtocol() {
        // Rebuilds the constant from the stored protocol string, so any string other than HTTP/1.1
        // reports HTTP_1_0.
        return this.httpProtocol.equals("HTTP/1.1")
                ? new Integer(HttpProtocol.HTTP_1_1)
                : new Integer(HttpProtocol.HTTP_1_0);
    }

    public synchronized void setHttpContentFormat(Integer o) {
        int n = (o != null)
                ? o.intValue()
                : HttpContentFormat.XML;
        // Null selects XML; any non-XML value, for example 7, is stored as PLAIN.
        switch (n) {
            case HttpContentFormat.XML:
                this.requestContentFormat = HttpContentFormat.XML;
                break;

            default:
                this.requestContentFormat = HttpContentFormat.PLAIN;
        }
    }

    public synchronized Integer getHttpContentFormat() {
        return new Integer(this.requestContentFormat);
    }

    public synchronized void setHttpResponseHandlingMode(Integer o) {
        // Null selects DISCARD, which differs from the field's initial value, SEND_AS_REPLY.
        int n = (o != null) ? o.intValue() : HttpResponseHandlingMode.DISCARD;
        switch (n) {
            case HttpResponseHandlingMode.SEND_AS_REPLY:
                this.responseHandlingMode = HttpResponseHandlingMode.SEND_AS_REPLY;
                break;

            default:
                this.responseHandlingMode = HttpResponseHandlingMode.DISCARD;
        }
    }

    public synchronized Integer getHttpResponseHandlingMode() {
        return new Integer(this.responseHandlingMode);
    }

    public synchronized void setRetryInterval(Integer o) {
        // The argument is in seconds; for example, 30 becomes 30 000 ms. Null restores the default
        // of 60 000 ms.
        this.retryIntervalMillis = (o != null)
                ? o.intValue() * 1000
                : DEFAULT_RETRY_INTERVAL_MILLIS;
    }

    public synchronized Integer getRetryInterval() {
        // Integer division truncates to whole seconds; for example, 90 500 ms reads back as 90.
        return new Integer((int) (this.retryIntervalMillis / 1000L));
    }
}
