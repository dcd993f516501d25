package network365.agora.connector.gsmterm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import network365.agora.api.Address;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.api.server.ServiceContext;

/**
 * Session over a TCP socket to a GSM terminal bridge, driven by three threads. The response
 * processor owns the connection and reads every reply. The configurator sets up the terminal after
 * each connect. The unsolicited processor empties the terminal's message storage. Every
 * request/reply exchange holds operationLock for its whole length and receives the reply through
 * operationResponse under operationResponseLock. A null reply means the connection failed.
 */
public class GsmTerminalSession {

    private static final String CONFIGURATOR_THREAD_NAME = "GsmTerm Session" +
            " Configurator";
    private static final String RESPONSE_PROCESSOR_THREAD_NAME = 
            "GsmTerm Session Response Processor";    
    private static final String UNSOLICITED_RESPONSE_PROCESSOR_THREAD_NAME =
            "GsmTerm Session Unsolicited Response Processor";

    private String host;
    private int port;
    private long retryIntervalMillis;
    private boolean tcpKeepAlive;
    
    private String smscAddress;
    private int smscAddressTON;
    private int smscAddressNPI;
    private String terminalAddress;
    private int terminalAddressTON;
    private int terminalAddressNPI;
    
    private long terminalResetDelay;
    private int idleTimeout;
    private String terminalVendor;
    private String terminalModel;
    private String terminalRevision;

    private GsmTerminalSessionListener listener;
    private GsmTerminalIOProcessor ioProcessor;
    /**
     * Zero-length arrays used only as monitor objects.
     */
    private final int[] ioProcessorLock = new int[0];
    private UnsolicitedResponseProcessor unsolicitedResponseProcessor;
    private ResponseProcessor responseProcessor;
    private SessionConfigurator sessionConfigurator;
    
    private GsmTerminalResponse operationResponse;
    private Socket tcpCommBridgeSocket;
    private InputStream tcpCommBridgeInputStream;
    private OutputStream tcpCommBridgeOutputStream;
    private final int[] tcpCommBridgeSocketLock = new int[0];
    
    private ServiceContext serviceContext;
    
    /**
     * Held across a whole request/reply exchange or sequence, so at most one thread waits on
     * operationResponseLock at a time.
     */
    private final int[] operationLock = new int[0];
    /**
     * Guards operationResponse. A requester holds it from the write until wait(), so the reply
     * cannot arrive unseen.
     */
    private final int[] operationResponseLock = new int[0];



    /**
     * The response processor class. Handles received responses by
     * notifying waiting thread shoud the response be requested or just
     * by the unsolicited response processor if the response is for a message 
     * notification. Is also responsible for obtaining the connection to the
     * terminal.
     */
    private static class ResponseProcessor extends Thread {
        
        private volatile boolean keepRunning;
        private final GsmTerminalSession session;
        
        
        
        public ResponseProcessor(GsmTerminalSession session) {
            super(RESPONSE_PROCESSOR_THREAD_NAME);

            this.session = session;            
            keepRunning = true;
        }
        
        
                
        public void run() {
            session.serviceContext.logEvent(65,
                "Background response processing thread started.");
                
            while (keepRunning) {
                try {
                    session.openTcpCommBrigdeConnection();
                    // Configuration runs on the configurator thread, not here, because this thread
                    // must be inside receive() to deliver the replies the configuration requests
                    // wait for.
                    configureSession();
                    // Returns only once keepRunning is cleared; every failure leaves by an
                    // exception.
                    receive();
                } catch (GsmTerminalException gsmte) {
                    session.serviceContext.logEvent(
                        70, "Problems receiving the response: "
                        + gsmte.toString());
                    // Dropping the socket makes the next pass open a fresh connection and trigger
                    // a full reconfiguration.
                    session.closeTcpCommBrigdeConnection();   
                } catch (Throwable t) {
                    session.serviceContext.logEvent(
                        80, "Unknown problems receiving the "
                        + "response: " + t.toString());
                    session.closeTcpCommBrigdeConnection(); 
                }

                if (keepRunning) {
                    session.serviceContext.logEvent(
                        75, "Retry attempt is in " +
                        session.retryIntervalMillis + "ms.");
                    
                    // stop() interrupts this sleep; backOff swallows the interrupt and the loop
                    // then sees keepRunning cleared.
                    session.backOff(session.retryIntervalMillis);
                }
            }            
            
            session.serviceContext.logEvent(65,
                "Background response processing thread exiting.");
        }

        public void shutdown() {
            // Only clears the flag; stop() interrupts the thread to end a wait or sleep.
            keepRunning = false;
        }           
         
                        
        /**
         * Listens and notifies waiting threads when responses are received from
         * the terminal.
         *
         * @throws GsmTerminalException when problems processing the responses
         * are encountered
         */
        private void receive() throws GsmTerminalException {
                        
            GsmTerminalResponse response = null;
            
            while (keepRunning) {
                session.serviceContext.logEvent(
                    55, "Waiting for the incoming response...");

                try {
                    response = session.ioProcessor.readResponse(
                        session.tcpCommBridgeInputStream);
                    
                    session.serviceContext.logEvent(
                        55, "Incoming response received. " +
                        "Processing...");                    
                    
                    // Types 1, 2, 3 and 5 answer the request in flight, and 6 and 7 are queued for
                    // the unsolicited processor. Any other type is dropped here.
                    switch (response.getType()) {
                        
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        
                            // Callers write their request and call wait() while holding this same
                            // lock, so a reply can only be stored once the caller is already
                            // waiting. notify() wakes a single thread, which is enough because
                            // every waiter also holds operationLock, so at most one waits at a
                            // time.
                            synchronized (session.operationResponseLock) {
                                session.operationResponse = response;
                                session.operationResponseLock.notify();
                            }
                            
                        break;                            
                        
                        case 6:
                        case 7:
                            
                            // No null check is needed: start() creates this processor before this
                            // thread, and stop() clears it only after this thread has ended.
                            session.unsolicitedResponseProcessor.
                                addUnsolicitedResponse(response);
                            
                                                    
                    }
                    
                    session.serviceContext.logEvent(
                            55, "Incoming response processed.");                   

                } catch (IOException ioe) {
                    
                    // A null response tells the waiting caller that the connection failed; without
                    // this notify the caller would stay in wait() forever.
                    synchronized (session.operationResponseLock) {
                        session.operationResponse = null;
                        session.operationResponseLock.notify();
                    }
                    
                    throw new GsmTerminalConnectionException("IO problems " +
                        "receiving the response: " + ioe.toString());
                    
                } catch (Throwable t) {
                    // Same failure signal as for an I/O error, so no caller is left waiting for a
                    // reply that will never come.
                    synchronized (session.operationResponseLock) {
                        session.operationResponse = null;
                        session.operationResponseLock.notify();
                    }
                    
                    throw new GsmTerminalConnectionException("Unknown " +
                        "problems receiving the response: " + t.toString());
                }                    
            }
        }
        
        
        /**
         * Runs the session configurator.
         */
        private void configureSession() {
            // start() creates the configurator before this thread. startConfiguration() only sets
            // a flag, so a request made while a configuration is running is picked up afterwards.
            if (session.sessionConfigurator != null) {
                session.sessionConfigurator.startConfiguration();
            }
        }
    }
    
    
    
    /**
     * The unsolicited response processor class. 
     * Listens for unsolicited response notifications and processes messages
     * in the terminal message storage.
     */
    private static class UnsolicitedResponseProcessor extends Thread {
        
        private volatile boolean keepRunning;
        private List responses;
        private boolean wakeRequested;
        private final GsmTerminalSession session;
        
        
        
        public UnsolicitedResponseProcessor(GsmTerminalSession session) {
            super(UNSOLICITED_RESPONSE_PROCESSOR_THREAD_NAME);            

            this.session = session; 
            responses = new LinkedList();
            keepRunning = true;
        }
        
        
                
        public void run() {
            session.serviceContext.logEvent(65,
                "Background unsolicited responses listener thread started.");
                   
            while (keepRunning) {                
                // Woken by addUnsolicitedResponse(), by pollTerminal(), or by an interrupt from
                // stop(); in the last case keepRunning is already cleared and no pass runs.
                synchronized (this) {
                    session.serviceContext.logEvent(
                        55, "Waiting for unsolicited response...");
                    
                    while (!wakeRequested && keepRunning) {
                        try {
                            wait();
                        } catch (InterruptedException ie) { }
                    }
                    wakeRequested = false;
                    
                    session.serviceContext.logEvent(
                        55, "Unsolicited response received.");                      
                }
                
                try {                
                    while (keepRunning) {
                        
                        // Each pass lists and clears the whole terminal storage. The queued
                        // response itself is never read; it only counts how many passes are due.
                        processUnsolicitedResponse();
                        
                        // One queued entry is removed per pass, and the loop repeats while more
                        // than one was queued. For example, 3 entries give 3 passes (3 to 2, 2 to
                        // 1, then 1 to 0 and stop). An empty queue, as after pollTerminal(), still
                        // gives exactly one pass. Entries added during a pass are counted here
                        // without another wait.
                        synchronized (this) {
                            if (responses.size() > 1) {
                                responses.remove(0);
                            } else {
                                if (responses.size() == 1) {
                                    responses.remove(0);
                                } 
                                
                                break;
                            }
                        }
                    }
                    
                    // processed successfully, no back-off needed
                    continue;
                } catch (GsmTerminalException gsmte) {
                    // On failure the queued entries are kept, so they drive the passes after the
                    // next wake.
                    session.serviceContext.logEvent(
                            70, "Problems processing the " +
                            "unsolicited response. Retry attempt is in " +
                            session.retryIntervalMillis + "ms." +
                            " Exception: " + gsmte.toString());

                } catch (Throwable t) {
                    session.serviceContext.logEvent(
                            80, "Unknown Problems" +
                            " processing the unsolicited response. Retry " +
                            "attempt is in " + session.retryIntervalMillis + 
                            "ms. Exception: " + t.toString());                    
                }
                
                if (keepRunning) {
                    session.serviceContext.logEvent(
                        75, "Retry attempt is in " +
                        session.retryIntervalMillis + "ms.");
                    
                    session.backOff(session.retryIntervalMillis);
                }                
            }
            
            session.serviceContext.logEvent(65,
                "Background unsolicited responses listener thread exiting.");
        }
        
        
        /**
         * Adds an unsolicited response the the unsolicited response queue.
         *
         * @param response the unsolicited response to add to the queue
         */
        public void addUnsolicitedResponse(GsmTerminalResponse response) {
            synchronized (this) {
                responses.add(response);
                // The entry stays queued even when this thread is not waiting, so it is counted by
                // a later pass.
                wakeRequested = true;
                notify();
            }            
        }     
        
        
        /**
         * Polls the terminal for unprocessed messages.
         */
        public void pollTerminal() {
            synchronized (this) {
                wakeRequested = true;
                notify();
            }
        }

        public void shutdown() {
            // Only clears the flag; stop() interrupts the thread to end a wait or sleep.
            keepRunning = false;
        }   
        
        
        /**
         * Reads through all unread messages from the terminal and processes
         * them.
         * 
         * @throws GsmTerminalConnectionException when problems occur during 
         * receiving the message list from the terminal or deleting a message.
         * @throws GsmTerminalFormatException when problems occur during 
         * processing of the message list.
         */
        private void processUnsolicitedResponse() 
                throws GsmTerminalException {
            
            session.serviceContext.logEvent(55, 
                "Processing the unsolicited response...");
            
            List parsedMessages = new ArrayList();
            
            // Keeps the list request and every delete exchange from interleaving with a send or a
            // configuration on the same connection.
            synchronized (session.operationLock) {
                GsmTerminalRequest messageListRequest = 
                        session.ioProcessor.encodeMessageListRequest();

                // Writing inside this lock means the reply cannot be delivered before wait()
                // releases it.
                synchronized (session.operationResponseLock) {

                    try {
                        session.ioProcessor.writeRequest(messageListRequest, 
                            session.tcpCommBridgeOutputStream);
                    } catch (IOException ioe) {
                        throw new GsmTerminalConnectionException("Problems sending" +
                            " the message list request: " + ioe.toString());
                    }                
                
                    session.serviceContext.logEvent(
                            55, "Waiting for response... ");

                    try {
                        session.operationResponseLock.wait();
                    } catch (InterruptedException ie) {}

                    // The response processor sets null when the connection fails.
                    if (session.operationResponse == null) {
                        throw new GsmTerminalConnectionException("IO has been " +
                                "interrupted.");
                    }                
                }
               
                session.serviceContext.logEvent(
                        55, "Response received. Checking " +
                        "the response...");

                // Only type 1 is accepted as a positive reply to the list request.
                if (session.operationResponse.getType() != 1) {
                    throw new GsmTerminalFormatException("Negative response " +
                            "received for the message list request. ");
                } 
                
                // Decoded messages are added to parsedMessages. The session's own terminal
                // address, built from the configured address, TON and NPI, is handed to the
                // decoder.
                session.ioProcessor.decodeMessageListResponse(
                    session.operationResponse, parsedMessages, 
                        new SMSAddress(session.terminalAddress, 
                            session.terminalAddressTON, 
                            session.terminalAddressNPI).toAddress());
                
                int parsedMessagesLength = parsedMessages.size();
                
                for (int i = 0; i < parsedMessagesLength; i++) {
                    Message message = (Message)parsedMessages.get(i);
                    
                    try {
                        // only messages with a content type are passed on
                        message.getString(Prop.CONTENT_TYPE);
                        session.listener.onMessageReceived(message);
                    } catch (PropertyNotFoundException pnfe) { }                    
                    
                    // Every listed message is deleted, whether or not it reached the listener.
                    GsmTerminalRequest messageDeleteRequest = 
                        session.ioProcessor.encodeMessageDeleteRequest(message);
                
                    synchronized (session.operationResponseLock) {
                        try {
                            session.ioProcessor.writeRequest(messageDeleteRequest, 
                                session.tcpCommBridgeOutputStream);
                        } catch (IOException ioe) {
                            throw new GsmTerminalConnectionException("Problems " +
                                    "sending the request: " + ioe.toString());                
                        }                
                
                        session.serviceContext.logEvent(
                                55, "Waiting for response... ");
                    
                        try {
                            session.operationResponseLock.wait();
                        } catch (InterruptedException ie) {}

                        if (session.operationResponse == null) {
                            throw new GsmTerminalConnectionException("IO has been " +
                                    "interrupted.");
                        }                
                    }
                   
                    session.serviceContext.logEvent(
                            55, "Response received. Checking " +
                            "the response...");

                    // A failed delete is only logged; the remaining messages are still processed.
                    if (session.operationResponse.getType() == 1) {
                        session.serviceContext.logEvent(
                                55, "Message removed from the " +
                                "storage.");                                            
                    } else {
                        session.serviceContext.logEvent(
                                70, "Problems removing the " +
                                "message from the storage.");                                            
                    }  
                }
            }
            
            session.serviceContext.logEvent(55, 
                "Unsolicited response processed.");
        }        
    }    
    
    

    /**
     * The session configurator thread.
     * Retreives terminal revision, model and vendor and based on the 
     * information retreived intialises the IO processor.
     */    
    private static class SessionConfigurator extends Thread {
        
        private boolean keepRunning;
        private boolean configurationRequested;
        private final GsmTerminalSession session;
        
        
        
        public SessionConfigurator(GsmTerminalSession session) {
            super(CONFIGURATOR_THREAD_NAME);
            
            this.session = session;
            keepRunning = true;
        }
        
        
        
        public void run() {
            session.serviceContext.logEvent(65,
                "Background session configurator thread started.");            
            
            while (keepRunning) {
                // The monitor is released before configuring, so startConfiguration() never
                // waits for a running configuration to end.
                synchronized (this) {
                    session.serviceContext.logEvent(
                        55, "Waiting for configuration request...");
                    
                    // A request made before this thread got here is kept in the flag, not lost.
                    while (!configurationRequested && keepRunning) {
                        try {
                            wait();
                        } catch (InterruptedException ie) {
                        }
                    }
                    configurationRequested = false;
                }
                    
                    // stop() clears keepRunning before interrupting, so a wake at shutdown skips
                    // configuring.
                    if (keepRunning) {
                        configureSession();
                        
                        // Messages already held in the terminal storage are processed without
                        // waiting for an unsolicited notification.
                        if (session.unsolicitedResponseProcessor != null) {
                            session.unsolicitedResponseProcessor.pollTerminal();
                        }
                    }
            }
            
            session.serviceContext.logEvent(65,
                "Background session configurator thread exiting.");
        }
        
        
        /**
         * Sets the flag to start the new configuration.
         */
        public void startConfiguration() {
            synchronized (this) {
                configurationRequested = true;
                notify();
            }
        }   
        
        
        /**
         * Stops the session configurator thread.
         */
        public void shutdown() {
            keepRunning = false;
        }              
        
        
        /**
         * Obtains the terminal vendor, model and revision and re-initialises
         * the GSM terminal IO processor. Problems are logged.
         */
        private void configureSession() {
            
            session.serviceContext.logEvent(55, 
                "Configuration request received. ");
            
            // Keeps sends and storage passes out until the whole sequence has finished.
            synchronized (session.operationLock) {
                session.serviceContext.logEvent(55, 
                    "Attempting to configure the session...");

                try {
                    // A generic processor (no vendor, no model) is installed first, since the
                    // vendor and model are only known after the queries below.
                    synchronized (session.ioProcessorLock) {                        
                        session.ioProcessor = GsmTerminalIOProcessor.
                            getGsmTerminalIOProcessor(null, null);
                        session.ioProcessor.setServiceContext(
                            session.serviceContext);                        
                    }                    
                    
                    sendRequest(session.ioProcessor.
                                    encodeGenericTerminalResetRequest());
                    
                    // No command follows the reset until terminalResetDelay has passed.
                    session.backOff(session.terminalResetDelay);
                    
                    sendRequest(session.ioProcessor.
                                    encodeGenericTerminalInitRequest());
                    
                    session.terminalVendor = sendRequest(session.ioProcessor.
                            encodeTerminalVendorRequest());

                    session.serviceContext.logEvent(
                        50,"Terminal vendor value is : " 
                        + session.terminalVendor);

                    session.terminalModel = sendRequest(session.ioProcessor.
                            encodeTerminalModelRequest());                    

                    session.serviceContext.logEvent(
                        50,"Terminal model value is : " 
                        + session.terminalModel);


                    session.terminalRevision = 
                            sendRequest(session.ioProcessor.
                                            encodeTerminalRevisionRequest());

                    session.serviceContext.logEvent(
                        50,"Terminal revision value is : " 
                        + session.terminalRevision);
                    
                    // Replaced by the processor chosen for the reported vendor and model; all
                    // later requests, from every thread, use it.
                    synchronized (session.ioProcessorLock) {                        
                        session.ioProcessor = GsmTerminalIOProcessor.
                                getGsmTerminalIOProcessor(session.terminalVendor, 
                                                        session.terminalModel);
                        session.ioProcessor.setServiceContext(
                            session.serviceContext);                        
                    }
                    
                    sendRequest(session.ioProcessor.
                                    encodeTerminalInitRequest());
                    
                    sendRequest(session.ioProcessor.
                            encodeServiceCenterNumberRequest(
                                new SMSAddress(session.smscAddress, 
                                    session.smscAddressTON, 
                                    session.smscAddressNPI).toAddress()));

                    session.serviceContext.logEvent(
                        55, "Session configured.");

                } catch (GsmTerminalException gsmte) {
                    // Failures are only logged. Fields queried before the failure keep their new
                    // values, and the processor installed last stays in use.
                    session.serviceContext.logEvent(
                        70, "Problems configuring the session: "
                        + gsmte.toString());
                    
                } catch (Throwable t) {
                    session.serviceContext.logEvent(
                        80, "Unknown problems configuring the " +
                        "session: " + t.toString());                     
                }
            }
        }
        
        
        /**
         * Sends the request to the SMS gateway and returns the response 
         * decoded as a String. In case of a negative response this method
         * throws an exception.
         * 
         * @param request the request to send to the SMS gateway
         *
         * @return resulting response decoded as a String
         *
         * @exception GsmTerminalException when problems are encountered when 
         * writing the request or receiving the response.
         */
        private final String sendRequest(
                        GsmTerminalRequest request) 
                        throws GsmTerminalException {                
            
            // Same write-then-wait handshake as in processUnsolicitedResponse.
            synchronized (session.operationResponseLock) {

                try {
                    session.ioProcessor.writeRequest(request, 
                        session.tcpCommBridgeOutputStream);
                } catch (IOException ioe) {
                    throw new GsmTerminalConnectionException("Problems sending" +
                        " the request: " + ioe.toString());
                }                
                
                session.serviceContext.logEvent(
                        55, "Waiting for response... ");

                try {
                    session.operationResponseLock.wait();
                } catch (InterruptedException ie) {}

                if (session.operationResponse == null) {
                    throw new GsmTerminalConnectionException("IO has been " +
                            "interrupted.");
                }                
            }
           
            // Anything other than type 1 counts as a negative reply.
            if (session.operationResponse.getType() != 1) {
                
                throw new GsmTerminalException(
                        "Negative response received.");
            } 
            
            try {
                String result = 
                     session.ioProcessor.decodeStringResponse(
                                                session.operationResponse);

                session.serviceContext.logEvent(
                        55, 
                        "Response received: [" + result + "].");
                    
                return result;
            } catch (GsmTerminalException gsmte) {
                throw new GsmTerminalException("Problems decoding the " +
                        "response: " + gsmte.toString());
            }
        }         
    }
    
    
    
    void setServiceContext(ServiceContext context) {
        serviceContext = context;
    }        
    
    
    
    /**
     * Sets the host name of the TCP Communication Bridge this session will
     * be connecting to.
     * 
     * @param sessionHost TCP Communication Bridgehost name
     */
    public void setHost(String sessionHost) {
        host = sessionHost;
    }
    
    
    /**
     * Sets the port number of the TCP Communication Bridge this session will 
     * be connecting to.
     * 
     * @param sessionPort the TCP Communication Bridge port number
     */
    public void setPort(int sessionPort) {
        port = sessionPort;
    }
    
    
    /**
     * Sets the number of milliseconds between the response processor retries
     * after receiving problems.
     * 
     * @param sessionRetryIntervalMillis the number of milliseconds between the
     * response processor retries after receiving problems.
     */
    public void setRetryIntervalMillis(long sessionRetryIntervalMillis) {
        // 0 retries at once; a negative value makes backOff throw.
        retryIntervalMillis = sessionRetryIntervalMillis;
    }
    
    
    /**
     * Sets the keep-alive mode of the session socket. Applied during the 
     * next connection attempt.
     * 
     * @param sessionTcpKeepAlive keep-alive mode of the socket
     */
    public void setTcpKeepAlive(boolean sessionTcpKeepAlive) {
        tcpKeepAlive = sessionTcpKeepAlive;
    }   
    
    
    /**
     * Sets the SMSC address-related parameters.
     * 
     * @param address SMSC address
     * @param ton SMSC address TON
     * @param npi SMSC address NPI
     */
    public void setSMSCAddress(String address, int ton, int npi) {
        smscAddress = address;
        smscAddressTON = ton;
        smscAddressNPI = npi;
    }
    
    
    /**
     * Sets the Terminal address-related parameters.
     * 
     * @param address Terminal address
     * @param ton Terminal address TON
     * @param npi Terminal address NPI
     */
    public void setTerminalAddress(String address, int ton, int npi) {
        terminalAddress = address;
        terminalAddressTON = ton;
        terminalAddressNPI = npi;
    }
    
    
    /**
     * Sets the generic reset command delay. In this implementation no command
     * sent after the Generic Reset command will be sent without waiting for
     * the delay set by this method to elapse.
     * 
     * @param delay the Generic Reset command delay
     */
    public void setTerminalResetDelayMillis(long delay) {
        terminalResetDelay = delay;
    }
    
    
    /**
     * Sets the idle timeout value. If no data is received within the period 
     * set in this method a disconnection attempt will be made and a reconnect
     * scheduled.
     * 
     * @param terminalIdleTimeout SMS terminal idle timeout
     */
    public void setIdleTimeout(int terminalIdleTimeout) {
        // Passed to Socket.setSoTimeout on the next connect, in milliseconds. 0 disables the
        // timeout, and a negative value is rejected there.
        idleTimeout = terminalIdleTimeout;
    }
    
    
    /**
     * Set a listener which will be notified when a message is received by the 
     * session.
     * 
     * @param sessionListener the listener to notify about message receipt
     */
    public void setSessionListener(GsmTerminalSessionListener sessionListener) {
        listener = sessionListener;
    }
    
    
    /**
     * Returns the current state of the GSM terminal session socket connection.
     * 
     * @return true if the session is connected to TCP Communication Bridge
     */
    public boolean isConnected() {
        // True from the moment the socket is created until it is closed, including while the
        // session is still being configured.
        if (tcpCommBridgeSocket != null) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Returns the string describing the vendor, model and revision of the GSM
     * terminal this GSM terminal session is instantiated for.
     * 
     * @return the terminal vendor, model, and revision identification string
     */
    public String getTerminalVendorModelRevisionString() {
        
        // For example, a known vendor "V" with model and revision not yet queried gives "V:Not
        // available:Not available".
        return ((terminalVendor != null) ? terminalVendor : "Not available")
                +
                ":"
                +
                ((terminalModel != null) ? terminalModel : "Not available")
                +
                ":"
                +
                ((terminalRevision != null) ? terminalRevision : "Not available");
    }
    
    
    
    public void start() throws GsmTerminalException {
        // A generic processor is installed before any thread starts, so the response processor can
        // read before configuration picks a vendor-specific one. Calling start() again replaces
        // it, but starts no second thread while the existing ones are still referenced.
        synchronized (ioProcessorLock) {   
            ioProcessor = GsmTerminalIOProcessor.getGsmTerminalIOProcessor(
                                                        null, null);
            
            ioProcessor.setServiceContext(serviceContext);
        }
        
        // Created before the response processor, which hands unsolicited responses to it without a
        // null check.
        if (unsolicitedResponseProcessor == null) {
            unsolicitedResponseProcessor = new UnsolicitedResponseProcessor(this);
            unsolicitedResponseProcessor.start();
        }
        
        if (sessionConfigurator == null) {
            sessionConfigurator = new SessionConfigurator(this);
            sessionConfigurator.start();
        }
        
        if (responseProcessor == null) {
            responseProcessor = new ResponseProcessor(this);
            responseProcessor.start();
        }        
    }
    
    
    
    public void stop() {
        
        serviceContext.logEvent(65,
            "GSM Terminal Session shutdown inititated...");
        
        if (responseProcessor != null) {
            serviceContext.logEvent(50,
                "Response Processor shutdown inititated...");
            
            responseProcessor.shutdown();
        }
        
        if (sessionConfigurator != null) {
            serviceContext.logEvent(50,
                "Session Configurator shutdown inititated...");
            
            sessionConfigurator.shutdown();
        }
        
        if (unsolicitedResponseProcessor != null) {
            serviceContext.logEvent(50, 
                "Unsolicitated Response Processor shutdown inititated...");
            
            unsolicitedResponseProcessor.shutdown();
        }
                
        // Closing the socket makes a read blocked on its stream fail, so the response processor
        // wakes any thread waiting for a reply with a null response.
        closeTcpCommBrigdeConnection();
                
        if (responseProcessor != null) {
            // Interrupting cuts short a back-off sleep or a wait(); the flags cleared above then
            // make each loop exit.
            responseProcessor.interrupt();
            
            // The join is retried when the calling thread is interrupted, so stop() returns only
            // after this thread has ended.
            while (true) {
                try {
                    responseProcessor.join();
                } catch (InterruptedException ie) {
                    continue;
                }
                
                break;
            }
            
            responseProcessor = null;
            
            serviceContext.logEvent(50, 
                "Response Processor shutdown completed");
        }  
        
        if (sessionConfigurator != null) {
            sessionConfigurator.interrupt();
            
            while (true) {
                try {
                    sessionConfigurator.join();
                } catch (InterruptedException ie) {
                    continue;
                }
                
                break;
            }
            
            sessionConfigurator = null;
            
            serviceContext.logEvent(50, 
                "Session Configurator shutdown completed");
        }        
        
        if (unsolicitedResponseProcessor != null) {
            unsolicitedResponseProcessor.interrupt();
            
            while (true) {
                try {
                    unsolicitedResponseProcessor.join();
                } catch (InterruptedException ie) {
                    continue;
                }
                
                break;
            }
            
            unsolicitedResponseProcessor = null;
            
            serviceContext.logEvent(50, 
                "Unsolicitated Response Processor shutdown completed");
        }        
        
        serviceContext.logEvent(65, 
            "GSM Terminal Session shutdown completed");                   
    }
    
    
    
    /**
     * Sends the message over the network using this session.
     * 
     * @param message the message to be sent using this session 
     * @return the non-routable addresses belonging to this message 
     * @throws GsmTerminalConnectionException when sending to the terminal fails
     */
    public Address[] send(Message message)
            throws GsmTerminalConnectionException {

        // A message with no parseable SMS source is not sent at all. An empty array is returned,
        // so none of its recipients is reported unroutable.
        if (!checkValidSourceAddress(message)) {
            StringBuffer msg = new StringBuffer(128);
            msg.append("Format error, message does not contain a valid source " +
                    "address");
            serviceContext.logEvent(80,
                                    msg.toString());
            return new Address[0]; // cannot send this message
        }

        /* sort the recipients into those we can send to and those we cannot
         * send to. Later, send the message to those we can.
         */
        List routableList = new ArrayList();
        List unroutableList = new ArrayList();
                
        splitRecipients(message, routableList, unroutableList);
                
        // Recipients that fail to encode are marked with delivery status 2 and returned with the
        // unroutable ones. A GsmTerminalConnectionException ends the loop and propagates;
        // recipients after the failing one are neither sent nor returned.
        for (int i = 0, iMax = routableList.size(); i < iMax; i++) {
            Address addr = (Address)routableList.get(i);
            try {
                sendToSingleRecipient(message, addr);
            }
            catch (GsmTerminalFormatException e) {
                addr.setInt(Prop.DELIVERY_STATUS, 2);
                addr.setString(Prop.DELIVERY_STATUS_MESSAGE, e.getMessage());
                unroutableList.add(addr);
            }
        }
                
        return (Address[])unroutableList.toArray(new Address[0]);
    }
    
    
    /**
     * True as soon as one From entry parses as an SMS address; entries that don't are only logged.
     * False when From is absent or has no entries.
     */
    public boolean checkValidSourceAddress(PropertySet message) {
        try {
            if (message.containsProperty(Prop.FROM)) {
                PropertySet from[] = message.getPropertySetArrayReadOnly(Prop.FROM);

                for (int i = 0; i < from.length; i++) {
                    SMSAddress smsAddress = null;
                    try {
                        smsAddress = SMSAddress.fromAddress(from[i]);
                    } catch (InvalidAddressFormatException ignored) {
                        // not an SMS address; only log it
                        serviceContext.logEvent(
                            65, "Got invalid address format");
                    }
                    if (smsAddress != null) {
                        // if the address was a valid SMS address, then return true
                        return true;
                    }
                }
                // if there are no valid SMS addresses then return false
                return false;
            }
            // if it doesn't contain a From property return false
            return false;
        } catch (PropertyNotFoundException ignored) {
            // return false if there was an error accessing the properties
            return false;
        }
    }
    
    
    
    /**
     * Splits the message recipients into those which this SMS connector can 
     * handle and those which it can't handle. 
     *
     * @param message the messge to split the recipients of
     * @param routableRecipients output routable recipients
     * @param unroutableRecipients output unroutable recipients
     */
    private void splitRecipients(Message message, List routableRecipients, 
                                 List unroutableRecipients) {
        // get the message routing identifier
        int routingId;
        // Without a routing identifier both lists stay empty, so send() sends nothing and returns
        // no addresses.
        try {
            routingId = message.getInt(Prop.ROUTING_IDENTIFIER);
        }
        catch (PropertyNotFoundException e) {
            // if there is no routing identifier then we can't do anything.
            serviceContext.logEvent(70,
                "Message has no routing identifier; no recipients to deliver.");
            return;
        }
        
        List addresses = new ArrayList();
        message.getToList(addresses);
        for (int i = 0, iMax = addresses.size(); i < iMax; i++) {
            Address address = (Address)addresses.get(i);
            // check if this address belongs to this send operation
            try {
                // Recipients with another routing identifier, or none, belong to a different
                // operation and go into neither list.
                int id = address.getInt(Prop.ROUTING_IDENTIFIER);
                if (id != routingId) {
                    continue; // not part of this operation
                }
            }
            catch (PropertyNotFoundException e) {
                // no routing identifier implies this belongs to some other
                // operation; continue.
                continue;
            }
            // this address belongs to this operation
            if (isSupportableAddress(address)) {
                routableRecipients.add(address);
            }
            else {
                unroutableRecipients.add(address);
            }
        }
    }
    
    
    /**
     * Returns whether this connector is able to send to the given address.
     * 
     * @return true if this connector can send to this address
     */
    private static boolean isSupportableAddress(Address address) {
        try {
            // A missing type or address throws PropertyNotFoundException, which is caught below
            // and yields false.
            String s = address.getString(Prop.ADDRESS_TYPE);
            if (!SMSAddress.isAddressType(s)) {
                return false; // address is not the right type
            }
            // address must be right type; check that it has an address
            s = address.getString(Prop.ADDRESS);
            // The address value was read only to confirm it exists.
            return true;
        }
        catch (PropertyNotFoundException e) {
            // not a proper address (no type or address field)
            return false;
        }
    }


    /**
     * Send the message to a single destination.
     * 
     * @param message message to send
     * @param addr destination address to send to
     * 
     * @throws GsmTerminalFormatException when problems encoding the request 
     * occur.
     * @throws GsmTerminalConnectionException when problems sending the request 
     * happen or an unexpected response is received.
     */
    public void sendToSingleRecipient(Message message, Address addr) 
            throws GsmTerminalFormatException, GsmTerminalConnectionException {      
        // Both requests are encoded before anything is written, so an encoding failure leaves the
        // terminal untouched. operationLock keeps the two-step submit from interleaving with other
        // exchanges.
        synchronized (operationLock) {
            GsmTerminalRequest submitReq = 
                    ioProcessor.encodeMessageSendRequest(message, addr);   

            GsmTerminalRequest submitPduReq = 
                    ioProcessor.encodeMessageDataRequest(message, addr);  
        
            // The submit request must be answered with type 3 before the data is written, and the
            // data must then be answered with type 1.
            sendRequestAndWaitForResponse(submitReq,
                            3,
                            "SMS-SUBMIT");
            sendRequestAndWaitForResponse(submitPduReq,
                            1,
                            "SMS-SUBMIT-PDU");
        }
    }
    
    
    
    /**
     * Sends the request to GSM terminal and waits until the response is 
     * received.
     * 
     * @param request the GSM terminal request to send to the terminal
     * @param expectResponseType the expected response from the GSM terminal
     * @param diagRequestName name of the request (for diagnostic purposes)
     * @return the Response received from the GSM terminal assuming that the
     * response is the expected type
     * @throws GsmTerminalConnectionException when I/O problems occur
     */
    private GsmTerminalResponse sendRequestAndWaitForResponse(
            GsmTerminalRequest request, int expectResponseType, 
            String diagRequestName) throws GsmTerminalConnectionException {
        GsmTerminalResponse response;
        
        synchronized (operationResponseLock) {
            try {
                ioProcessor.writeRequest(request, 
                    tcpCommBridgeOutputStream);
            } catch (IOException e) {
                // if writeRequest throws an IOException, the write failed
                StringBuffer msg = new StringBuffer(128);
                msg.append("I/O error sending ");
                msg.append(diagRequestName);
                msg.append(" request.  ");
                msg.append("Exception: ");
                msg.append(e.toString());
                serviceContext.logEvent(70, 
                                        msg.toString());
                
                throw new GsmTerminalConnectionException(msg.toString());
            }

            serviceContext.logEvent(55, 
                new StringBuffer(128).append("Waiting for ").
                    append(diagRequestName).append(" response... ").toString());

            try {
                operationResponseLock.wait();
            } catch (InterruptedException ignored) {
                // a missing response is reported below
            }
            
            // Copied while still holding the lock, so the checks below see the reply to this
            // request.
            response = operationResponse;
        }

        if(response == null) {
            String msg = new StringBuffer(128).append(diagRequestName).
                append(" response I/O was interrupted while waiting").toString();
            throw new GsmTerminalConnectionException(msg);
        }

        if (response.getType() != expectResponseType) {
            // the response was not the expected type
            String msg = new StringBuffer(128).append(diagRequestName).
                append(" received an unexpected response").toString();
            serviceContext.logEvent(70, 
                                    msg);
            throw new GsmTerminalConnectionException(msg);
        }

        return response;
    }
    
    
    
    /**
     * Opens a socket connection to the TCP Communication Bridge specified
     * in the parameters.
     * 
     * @throws GsmTerminalException when problems opening the socket occur
     */
    private final void openTcpCommBrigdeConnection() 
            throws GsmTerminalException {
        try {
            synchronized (tcpCommBridgeSocketLock) {
                // No-op while a socket exists, so repeated calls keep the current connection.
                if (tcpCommBridgeSocket == null) {
                    
                    tcpCommBridgeSocket = new Socket(host, port);
                    tcpCommBridgeSocket.setKeepAlive(tcpKeepAlive);
                    // Timeout in milliseconds, where 0 means none. A read blocked for longer
                    // throws SocketTimeoutException, which is an IOException.
                    tcpCommBridgeSocket.setSoTimeout(idleTimeout);

                    tcpCommBridgeInputStream = 
                        tcpCommBridgeSocket.getInputStream();
                    
                    tcpCommBridgeOutputStream = 
                        tcpCommBridgeSocket.getOutputStream();
                    
                }
            }
        } catch (IOException ioe) {
            // Clears any half-built state, such as a socket whose streams could not be obtained,
            // so the next attempt starts from null.
            closeTcpCommBrigdeConnection();
            
            throw new GsmTerminalException("Problems opening socket: " +
                ioe.toString());
        }
        catch (SecurityException se) {
            closeTcpCommBrigdeConnection();
            
            throw new GsmTerminalException("Problems opening socket: " +
                se.toString());            
        }
    }
    
    
    
    /**
     * Closes the socket connection to the TCP Communication Bridge 
     */
    private final void closeTcpCommBrigdeConnection() {
        
        // Shares its lock with opening, so a close cannot interleave with a connect. It can be
        // called when nothing is open.
        synchronized (tcpCommBridgeSocketLock) {
            
            serviceContext.logEvent(50,
                "TCP Comm. Bridge shutdown inititated...");
            
            if (tcpCommBridgeSocket != null) {
                // An exception from any of these three calls skips the rest, but the reference is
                // still cleared.
                try {
                    tcpCommBridgeSocket.shutdownInput();
                    tcpCommBridgeSocket.shutdownOutput();
                    tcpCommBridgeSocket.close();
                } catch (IOException ioe) { }
                
                tcpCommBridgeSocket = null;
            }
            
            if (tcpCommBridgeInputStream != null) {
                try {
                    tcpCommBridgeInputStream.close();
                } catch (IOException ioe) { }
                
                tcpCommBridgeInputStream = null;
            }
            
            if (tcpCommBridgeOutputStream != null) {
                try {
                    tcpCommBridgeOutputStream.close();
                } catch (IOException ioe) { }
                
                tcpCommBridgeOutputStream = null;
            }

            serviceContext.logEvent(50,
                "TCP Comm. Bridge shutdown completed");
        }
    }
    
    
    
    /**
     * Sleeps specified number of milliseconds.
     * 
     * @param millis the number of milliseconds to wait.
     */
    private final void backOff(long millis) {
        try {
            // The interrupt is swallowed; callers decide through keepRunning whether to go on.
            // Thread.sleep rejects a negative value with IllegalArgumentException, which is not
            // caught here.
            Thread.sleep(millis);
        } catch (InterruptedException ie) {}
    }
}
