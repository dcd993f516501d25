package network365.agora.connector.mmsc.mm7;

import com.openwave.mms.mm7.Response;

import java.net.Socket;

import network365.agora.api.ConnectionException;

/**
 * Connection loop container for the MM7 connector. This
 * loop maintains an open connection to the MM7 connection,
 * notifying the connector of messages received via MDP proxy.
 */

public abstract class MM7Session extends MM7Connection {
    /**
     * The MM7 listener thread.
     */
    private MM7Session mm7ListenerThread;

    /**
     * Base constructor used to initialize a listener.
     *
     * @param context the connection context
     * @param config the connection configuration
     */
    public MM7Session(network365.agora.connector.smsc.smpp.ConnectionContext context, MM7ResponderConfig config) {
        super(context, config);
        // The field refers to this session, so start, isAlive and join below act on the session
        // object itself.
        mm7ListenerThread = this;
    }

    /**
     * Sets the socket and starts the MM7 listener thread.
     */
    public void startSession(Socket sock) throws MM7SessionException {
        // Refuses a second start while the listener is alive.
        if (!isConnectionListenerRunning()) {
            // The socket is set before start, so the listener has it from its first run.
            super.setSocket(sock);
            mm7ListenerThread.start();
            context.info("Listener Thread started");
        } else {
            throw new MM7SessionException("Listener already started. Could not start again");
        }
    }

    /**
     * Returns true if the MM7 listener for the supplied connection
     * is currently running.
     *
     * @return listener status
     */
    public boolean isConnectionListenerRunning() {
        // False before start, after the listener exits and after stopSession. The responder prunes
        // sessions when this is false.
        return ((mm7ListenerThread != null) && (mm7ListenerThread.isAlive()));
    }


    /**
     * Stops the MMSC listener and waits for it to finish.
     */
    public void stopSession() {
        try {
            if (mm7ListenerThread != null) {
                    // stopListener closes the socket, so a listener waiting on an idle connection
                    // ends and the join returns.
                    mm7ListenerThread.stopListener();
                    mm7ListenerThread.join();
            }
            // release the listener reference
            mm7ListenerThread = null;
            context.info("MMSC Listener Stoped");
        } catch (InterruptedException ie) {
            // If interrupted, the reference stays set.
            context.debug("MMSC Listener stopping, interrupted");
            // don't fail shutdown due to this
        }

    }

    /**
     * Callback invoked when the MM7 listener receives a MM7 Delivery Req.
     *
     * @see MM7Exception
     */
    public abstract Response onDeliveryRequest(DeliverRequest delReq) throws MM7TranscoderException, ConnectionException;


    /**
     * Callback invoked when the MM7 listener receives a MM7 Read Reply Req.
     *
     * @see MM7Exception
     */
    public abstract Response onReadReplyRequest(ReadReplyRequest readReplyReq) throws MM7TranscoderException, ConnectionException;

    /**
     * Callback invoked when the MM7 listener receives a MM7 Delivery Report Req.
     *
     * @see MM7Exception
     */
    public abstract Response onDeliveryReportRequest(DeliveryReportRequest reportReq) throws MM7TranscoderException, ConnectionException;

}
