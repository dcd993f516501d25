package network365.agora.connector.appsdk.rmi;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;

/**
 * An RMI Connection factory for Agora 2.0.
 * <p/>
 * Use properties to define which connection type will be used, e.g.<br>
 * <br>mzone.agora.connector.mode = failOver | failBack | loadBalance
 * <br>mzone.agora.connector.host = [the primary server host-name/IP]
 * <br>mzone.agora.connector.port = [the primary server port no]
 * <br>mzone.agora.connector.alternatives = [list of alternative server names]
 * <br>mzone.agora.connector.alternatives.name1.host = [host-name/IP for server named name1]
 * <br>mzone.agora.connector.alternatives.name1.port = [port no for server named name1]
 * <br>mzone.agora.connector.alternatives.name1.loadBalanceWeighting = [weighting for server named name1 when loadBalance mode is selected]
 * <br>mzone.agora.connector.alternatives.name2.host = [host-name/IP for server named name2]
 * <br>mzone.agora.connector.alternatives.name2.port = [port no for server named name2]
 * <br>mzone.agora.connector.alternatives.name2.loadBalanceWeighting = [weighting for server named name2 when loadBalance mode is selected]
 * <br>mzone.agora.connector.alternatives.name3.host = [host-name/IP for server named name3]
 * <br>mzone.agora.connector.alternatives.name3.port = [port no for server named name3]
 * <br>mzone.agora.connector.alternatives.name3.loadBalanceWeighting = [weighting for server named name3 when loadBalance mode is selected]
 * <br>mzone.agora.connector.retryinterval = [no of seconds before retrying a failed server]
 * <p>
 * <br>mzone.agora.connector.host, mzone.agora.connector.port & mzone.agora.connector.alternatives.
 * denote common properties for all the modes specified in mzone.agora.connector.mode. 
 * <br>
 * <br>FailOver Mode : Connects to first availble server in mzone.agora.connector.host, mzone.agora.connector.alternatives list on startup.
 * No persistent check on primary servers.
 * <br>
 * <br>FailBack Mode : Connects to the primary server (mzone.agora.connector.host, mzone.agora.connector.port). During runtime, if primary
 * server goes down, connects to first availble server in mzone.agora.connector.alternatives list. If primary server comes back up,
 * clients are connected to the primary server again. This reconnection check is on after interval specified by mzone.agora.connector.retryinterval property.
 * (requires mzone.agora.connector.retryinterval > 0.)
 * <br>
 * <br>LoadBalance Mode : Balances connections between servers in mzone.agora.connector.host,
 * mzone.agora.connector.alternatives. Load Balance weightings can be specified by mzone.agora.connector.loadBalanceWeighting.
 */
public final class ConnectorConnectionFactory extends ConnectionFactory implements ServerMonitor {
    //the factory for obtaining connections to the Agora server
    private ServerConnectionFactory serverFactory;

    //connection details in the form: rmi://host-name:port number/Agora20ConnectionFactory
    private String connectionDetails[];

    //true when connection factory has been shutdown
    private volatile boolean connectionFactoryShutDown;

    //constants
    private static final String DEFAULT_RMI_HOST = "localhost";
    /**
     * Default RMI registry port.
     */
    private static final String DEFAULT_RMI_PORT = "1099";
    private static final String RMI_NAME = "Agora20ConnectionFactory";

    //number of retries when looking up a server
    private static final int RECONNECT_ATTEMPTS = 3;

    /**
     * Mode values stored in the static mode field.
     */
    protected static final int FAILOVER_MODE = 0;
    protected static final int FAILBACK_MODE = 1;
    protected static final int LOADBALANCE_MODE = 2;

    private static final String DEFAULT_RETRY_INTERVAL = "0";
    private static final String DEFAULT_WEIGHT = "1";

    private int retryInterval;

    /**
     * Static, so it is shared by every factory in the JVM and the last initialize wins.
     * ConnectorConnection and ConnectorSession read it directly.
     */
    protected static int mode;

    //timeout for unreachable connections in milliseconds
    private long serverTimeouts[];
    //index for current server factory
    private int currentServerFactoryIndex;

    /**
     * Index 0 is the primary server, followed by the alternatives in listed order. Stays null when
     * initialize gets no config.
     */
    private int[] weights;
    //registered listeners
    private static Vector serverListeners;

    /**
     * parseInt throws NumberFormatException for a non-numeric retry interval or weight. A null
     * config yields only the default local primary, with no weights and the mode left unchanged.
     */
    protected void initialize(Properties config) throws ConnectionException {

        if (config != null) {
            //mode can be FAILOVER, FAILBACK or LOADBALANCE (default is FAILOVER)
            String modeStr = config.getProperty("mzone.agora.connector.mode", "failOver");
            // Case-insensitive match. Any other value falls back to fail-over.
            if (modeStr.equalsIgnoreCase("failBack")) {
                mode = FAILBACK_MODE;
            } else if (modeStr.equalsIgnoreCase("loadBalance")) {
                mode = LOADBALANCE_MODE;
            } else { 
                //failover mode
                mode = FAILOVER_MODE;
            }
            
            //get retry interval before trying to reconnect to a failed server again
            retryInterval = Integer.parseInt(
                                      config.getProperty("mzone.agora.connector.retryinterval"
                                                        , DEFAULT_RETRY_INTERVAL));

            String primaryRMIHost = config.getProperty("mzone.agora.connector.host"
                                                    , DEFAULT_RMI_HOST);
            
            String primaryRMIPort = config.getProperty("mzone.agora.connector.port"
                                                    , DEFAULT_RMI_PORT);
            
            // Space-separated names, each of which keys its own host, port and weight properties.
            // For example, "a b" gives three entries: 0 is the primary, 1 is a and 2 is b.
            String alternativesString = config.getProperty("mzone.agora.connector.alternatives", "");
            StringTokenizer alternativesTokens = new StringTokenizer(alternativesString, " ");
            
            int connectionDetailsCount = alternativesTokens.countTokens() + 1;
            connectionDetails = new String[connectionDetailsCount];
            weights = new int[connectionDetailsCount];

            serverTimeouts = new long[connectionDetailsCount];
            
            //primary server spec
            connectionDetails[0] = "rmi://" + primaryRMIHost +
                                   ":" + primaryRMIPort + "/" + RMI_NAME;
            // The primary's weight key has no "alternatives." prefix.
            weights[0] = Integer.parseInt(
                    config.getProperty("mzone.agora.connector.loadBalanceWeighting"
                                    , DEFAULT_WEIGHT));
            
            // A timeout of 0 means the server may be tried immediately.
            serverTimeouts[0] = 0;
            
            for (int i = 1; i < connectionDetailsCount; i++) {
                String alternativeName = alternativesTokens.nextToken();
                connectionDetails[i] = "rmi://" +
                                config.getProperty("mzone.agora.connector.alternatives."
                                                   + alternativeName + ".host", DEFAULT_RMI_HOST) +
                                ":" +
                                config.getProperty("mzone.agora.connector.alternatives."
                                                   + alternativeName + ".port", DEFAULT_RMI_PORT) +
                                 "/" + RMI_NAME;
                weights[i] = Integer.parseInt(
                           config.getProperty("mzone.agora.connector.alternatives."
                                           + alternativeName + ".loadBalanceWeighting"
                                                    , DEFAULT_WEIGHT));
               
                serverTimeouts[i] = 0;
            }

            
            //if mode is failBack, start a thread which will periodically check if 
            //primary server is running again
            if ((mode == FAILBACK_MODE) && (retryInterval > 0)) {
                // The monitor and listener list exist only in fail-back mode with a positive
                // interval. add/removeServerListener check the same condition before touching the
                // list.
                FailBackMonitor fbm = new FailBackMonitor();
                Thread t = new Thread(fbm);
                t.start();

                //setup list of objects to be informed when primary server comes back
                serverListeners = new Vector();
            }
        } 
        else { //default
            connectionDetails = new String[1];
            connectionDetails[0] = "rmi://" + DEFAULT_RMI_HOST +
                                   ":" + DEFAULT_RMI_PORT + "/" + RMI_NAME;
            serverTimeouts = new long[1];
            serverTimeouts[0] = 0;
        }
    }

    /**
     * Open a new RMI connection to an Agora Server.
     * <p/>
     * Multiple connections may be active, but a connection can only
     * be used by one thread at a time.
     *
     * @param username User name for the authentication
     * @param password Password for the authentication
     *
     * @throws AuthenticationException Thrown when authentication has failed
     * @throws ConnectionException Thrown when an error occurs opening a
     *         connection or the factory is inactive.
     */
    public synchronized Connection openConnection(String username, String password)
                                                  throws AuthenticationException, ConnectionException {
        // Each connection gets its own ServerConnection from the shared server factory.
        if (!connectionFactoryShutDown) {

            ServerConnection sc = getServerConnection(username, password);
            ConnectorConnection cc = new ConnectorConnection(sc, this, username, password);
            return cc;

        } else throw new ConnectionException("Factory shutdown.");

    }

    /**
     * Reset this factory so that it needs to be reinitialized
     * before it can be used.
     */
    public synchronized void shutdown() {
        // The FailBackMonitor loop sees this flag after its next sleep and stops.
        serverFactory = null;
        factory = null;
        connectionFactoryShutDown = true;
    }

    /**
     * Create a server connection factory.  If connection fails then retry.
     */
    private synchronized void lookupServerConnectionFactory(int serverConnectorIndex)
                                                            throws ConnectionException {

        // An index of -1 means start at a random server and scan all of them. Any other index in
        // load-balance mode tries only that server. In the other modes the scan starts at that
        // index and wraps.
        int connectionIndex = serverConnectorIndex;
        boolean loadBalanceRandomMode = false;

        if (connectionIndex == -1) {
            //get a random index from connection details ie. 0 ................... n-1 (excluding n) 
            Random r = new Random();
            connectionIndex = r.nextInt(connectionDetails.length);
            loadBalanceRandomMode = true;
        }

        ServerConnectionFactory sf;

        if (connectionDetails != null) {

            // Retry budget shared across all servers, e.g. 3 servers give 9 lookups. When it
            // reaches zero, the server being tried gets a timeout and the call throws.
            int retriesRemaining = (connectionDetails.length * RECONNECT_ATTEMPTS);

            for (int i = 0; i < connectionDetails.length; i++) {

                if (connectionIndex >= connectionDetails.length) {
                    connectionIndex = 0;
                }

                // serverTimeouts holds the earliest time a failed server may be retried.
                if (System.currentTimeMillis() > serverTimeouts[connectionIndex]) {
                    //Timeout reached - retry connection
                    serverTimeouts[connectionIndex] = 0;

                    // Up to RECONNECT_ATTEMPTS lookups per server before it is put on timeout.
                    for (int j = 0; j < RECONNECT_ATTEMPTS; j++) {
                        try {
                            sf = (ServerConnectionFactory) Naming.lookup(connectionDetails[connectionIndex]);
                            //successful lookup
                            serverFactory = sf;
                            currentServerFactoryIndex = connectionIndex;
                            return;
                        }
                        catch (Exception ex) {
                            // lookup failed
                            retriesRemaining--;
                            if (retriesRemaining == 0) {
                                // out of retries, set server timeout
                                serverTimeouts[connectionIndex] =
                                        System.currentTimeMillis() + (retryInterval * 1000);
                                throw new ConnectionException("No server available.");
                            }
                        }
                    }

                    //Set server timeout
                    serverTimeouts[connectionIndex] =
                            System.currentTimeMillis() + (retryInterval * 1000);
                }
                // Single-index load-balance lookup returns here whether or not it succeeded. The
                // caller compares currentServerFactoryIndex with the index it asked for.
                if ((mode == LOADBALANCE_MODE) && (!loadBalanceRandomMode)) {
                    return;
                } else {
                    //goto next server in list
                    connectionIndex++;
                }
            }
        }
        // Also reached when the scan ends without success or an exhausted budget, e.g. when some
        // servers were skipped because their timeout had not passed.
        throw new ConnectionException("No connection details configured");
    }


    //get connection - used in fail-back and fail-over modes
    protected synchronized ServerConnection getServerConnection(String username, String password)
                                                               throws ConnectionException {
        // Reuses the existing server factory. A lookup happens only when there is none or it
        // failed.
        if (!connectionFactoryShutDown) {

            if (serverFactory != null) {
                // Already have a factory
                try {
                    ServerConnection sc = serverFactory.openConnection(username, password);
                    return sc;
                }
                catch (RemoteException ex) {
                    // Failed to open a connetion, discard the factory and continue below
                    serverFactory = null;
                }
            }

            //perform a lookup

            //if load balance mode then obtain connection using random index
            if (mode == LOADBALANCE_MODE) {
                // Random start spreads new connections across servers. The other modes scan from
                // the primary.
                lookupServerConnectionFactory(-1);
            } else {
                lookupServerConnectionFactory(0);
            }

            // The lookup either sets serverFactory or throws, so a factory is present here.
            try {
                ServerConnection sc = serverFactory.openConnection(username, password);
                return sc;
            }
            catch (RemoteException ex) {
                // Failed to open a connection. We have a serious problem!
                serverFactory = null;
                RmiException.rethrowAsConnectionException(ex);
            }
        }
        throw new ConnectionException("The connection factory is inactive.");
    }

    //get connection - used in load-balance mode
    protected synchronized ServerConnection getServerConnection(String username, String password
                                                             , int nextServerIndex)
                                                              throws ConnectionException {
        // Returns null when the lookup did not land on nextServerIndex.
        if (!connectionFactoryShutDown) {
            
            // Perform a lookup on next server
            serverFactory = null;
            lookupServerConnectionFactory(nextServerIndex);

            //test if the newly located server can be used
            if (serverFactory == null || currentServerFactoryIndex != nextServerIndex) {
                return null;
            }

            try {
                ServerConnection sc = serverFactory.openConnection(username, password);
                return sc;
            }
            catch (RemoteException ex) {
                // Failed to open a connection. We have a serious problem!
                serverFactory = null;
                RmiException.rethrowAsConnectionException(ex);
            }
        }
        throw new ConnectionException("The connection factory is inactive.");

    }

    /**
     * Indexed by server position. Null if initialize had no config.
     */
    protected int[] getWeights() {
        return weights;
    }

    protected int getCurrentServerFactoryIndex() {
        return currentServerFactoryIndex;
    }

    /**
     * Runs until the factory shuts down or the mode changes. It checks only while not on the
     * primary, then rescans from index 0 and tells the listeners.
     */
    class FailBackMonitor implements Runnable {
        public void run() {
            System.out.println("%% starting FailBackMonitor...");
            if (retryInterval > 0) {
                while (connectionFactoryShutDown == false &&
                       mode == FAILBACK_MODE) {
                    // Check if not currently the primary server
                    if (currentServerFactoryIndex != 0) {
                        // If so, check if a preferred server is back up
                        if (preferredServerAvailable()) {
                            try {
                                lookupServerConnectionFactory(0);
                            }
                            catch (ConnectionException e) {
                            }

                            //preferred server is available - inform server listeners 
                            informListeners(); 
                        }
                    }
                    // The wait between checks is retryInterval seconds. Interrupts are ignored.
                    try { Thread.sleep(retryInterval * 1000); } catch (InterruptedException e) {}
                }
            }
            System.out.println("%% stopping FailBackMonitor...");
        }
        /**
         * Checks only servers before the current index, with one lookup each, and honours the same
         * timeouts as lookupServerConnectionFactory.
         */
        private boolean preferredServerAvailable() {
            synchronized (ConnectorConnectionFactory.this) {
            for (int i = 0; i < currentServerFactoryIndex; i++) {
                if (System.currentTimeMillis() > serverTimeouts[i]) {
                    serverTimeouts[i] = 0;
                      try {
                         serverFactory = (ServerConnectionFactory)Naming.lookup(connectionDetails[i]);
                         currentServerFactoryIndex = i;
                         System.out.println("%%    found new server @ " + connectionDetails[i]);
                         return true;
                     }
                     catch (Exception ex) {
                         // lookup failed
                         // set timeout value
                         serverTimeouts[i] = System.currentTimeMillis() + (retryInterval * 1000);
                     }
                }
            }
            }
            return false;
        }
    }

    /**
     * Listeners mark themselves to reconnect on their next use.
     */
    private void informListeners() {
        for (int i = 0; i < serverListeners.size(); i++) {
            ((ServerListener)serverListeners.elementAt(i)).onNewServerFound();
        }
    }

    /**
     * The listener list exists only in fail-back mode with a positive retry interval.
     */
    public void addServerListener(ServerListener listener) {
        if (mode == FAILBACK_MODE && (retryInterval > 0)) {
            serverListeners.add(listener); 
        }
    }

    public void removeServerListener(ServerListener listener) {
        if (mode == FAILBACK_MODE && (retryInterval > 0)) {
            serverListeners.remove(listener); 
        }
    }
}
