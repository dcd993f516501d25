/*
 * Connects an SMPP v4 initiator both to the message platform (through openAgora) and to an SMSC
 * socket, and then relays messages between the two. start opens the platform side first and then
 * starts the socket session and binds as transmitter (mode 1) or receiver (mode 2); if the bind
 * fails, both sides are shut down again. Each outbound message is split by SmppV4MessageSplitter
 * into submit_sm PDUs, which are sent one at a time and re-sent while their status is a configured
 * transient code. The per-recipient results are returned as delivery-status messages. Inbound
 * deliver_sm and delivery_receipt PDUs are decoded and passed to inboundMessage, and the PDU
 * response carries status 0 on acceptance or 102 otherwise.
 */
package network365.agora.connector.smsc.smpp;

import java.io.IOException;
import java.net.Socket;

import network365.agora.api.Address;
import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.QueueNotFoundException;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppAsyncResponse;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPdu;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppProtocolException;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSessionException;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindReceiver;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindRequest;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindResponse;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindTransmitter;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliverSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliverSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliveryReceipt;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliveryReceiptResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduEnquireLink;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduSubmitSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduSubmitSmResp;

/**
 * The SMSC mode from the config is read in several places, so it decides both the bind type and
 * whether outbound sending is enabled.
 */
final class SmppV4InitiatorSession extends SmppV4ConnectorSession {

    private SMPPV4Initiator parent;
    private SmppV4InitiatorConfig cfg;
    /**
     * Holds the command_status of the most recent submit_sm attempt; it is overwritten on every
     * send, including re-sends.
     */
    private int status;


    SmppV4InitiatorSession(SMPPV4Initiator theParent, ConnectionContext theConnCtx, SmppV4InitiatorConfig theCfg, ConnectionFactory theConnFactory) {
        super(theConnCtx, theCfg, 1, theConnFactory);
        parent = theParent;
        cfg = theCfg;
        // The protocol version is set on the shared context before any PDU is built from ctx, so
        // the bind request and later PDUs are created after it is in place.
        ctx.protocolVersion = 0x01;
    }


    /**
     * The order matters: the mode is validated, then the platform connection is opened, then the
     * socket is bound. The platform side is opened before the socket session is started, so a
     * platform failure leaves no socket session to stop.
     */
    void start(Socket socket) throws SmppSessionException, IOException {

        boolean enableOutbound = false;

        // Mode 1 is transmitter (outbound enabled), mode 2 is receiver.
        switch (cfg.getSMSCMode()) {
            case 1:
                enableOutbound = true;
                break;
            case 2:
                break;
            default:
                // An unrecognised mode is rejected before any connection is opened, so nothing
                // needs cleaning up.
                throw new SmppSessionException("SessionMode value [" + cfg.getSMSCMode() + "] not recognised.");
        }

        try {

            // The outbound flag is true only in transmitter mode, so a receiver session opens the
            // queue without outbound delivery.
            openAgora(cfg.getAccountName(), cfg.getAccountPassword(), cfg.getQueueName(), enableOutbound);

        } catch (QueueNotFoundException e) {

            String txt = "Failed to connect to MDP.  Invalid queue name.";
            log.error(txt);
            throw new SmppSessionException(txt);

        } catch (AuthenticationException e) {

            String txt = "Failed to connect to MDP.  Invalid credentials.";
            log.error(txt);
            throw new SmppSessionException(txt);

        } catch (ConnectionException e) {

            // Other connection errors keep the cause's text in both the log and the rethrown
            // session exception.
            log.error(new StringBuffer(128).append("Unexpected error connecting to MDP.  Exception: ").append(e).toString());
            throw new SmppSessionException(new StringBuffer(128).append("Unexpected error connecting to MDP.  Error: ").append(e.getMessage()).toString());
        }

        try {
            startAndBindSession(socket, enableOutbound);
        } catch (SmppSessionException e) {
            // Any bind or I/O failure tears down both the socket session and the platform
            // connection before rethrowing, so a failed start holds no resources.
            stopSession();
            closeAgora();
            throw e;
        } catch (IOException e) {
            stopSession();
            closeAgora();
            throw e;
        }

    }


    /**
     * Builds a bind request from config, starts the socket session, sends the bind asynchronously
     * and then blocks for its response. Every failure is surfaced as SmppSessionException or
     * IOException, which start relies on for its clean-up.
     */
    private void startAndBindSession(Socket socket, final boolean ENABLE_OUTBOUND) throws SmppSessionException, IOException {

        // Make a Bind PDU
        SmppV4PduBindRequest request;
        String type;

        // Outbound messages require transmitter mode.
        // Inbound messages require receiver mode.

        switch (cfg.getSMSCMode()) {
            case 1:
                request = new SmppV4PduBindTransmitter(ctx);
                type = "Transmitter";
                break;
            case 2:
                request = new SmppV4PduBindReceiver(ctx);
                type = "Receiver";
                break;
            default:
                // start has already rejected unknown modes, but this throw is still needed so that
                // request and type are definitely assigned for the compiler.
                throw new SmppSessionException(new StringBuffer(128).append("SessionMode value [").append(cfg.getSMSCMode()).append("] not recognised.").toString());
        }

        log.trace(new StringBuffer(128).append("Preparing Bind ").append(type).append(", system_id [").append(cfg.getSMSCSystemId()).append("], system_type [").append(cfg.getSMSCSystemType()).append("], interface_type [").append("0").append("], addr_ton [0x").append(Integer.toHexString(cfg.getSMSCReceiverListenTON())).append("], addr_npi [0x").append(Integer.toHexString(cfg.getSMSCReceiverListenNPI())).append("], address_range [").append(cfg.getSMSCReceiverListenAddress()).append("], facilities_mask [").append("0").append("]").toString());

        request.setSystemId(cfg.getSMSCSystemId());
        request.setPassword(cfg.getSMSCPassword());
        request.setSystemType(cfg.getSMSCSystemType());
        request.setInterfaceType(0);
        String bindAddress = cfg.getSMSCReceiverListenAddress();
        // The address TON, NPI and range are set only when a non-empty listen address is
        // configured; otherwise the PDU keeps its own defaults, even though the trace above prints
        // the configured values.
        if (bindAddress != null && bindAddress.length() > 0) {
            request.setAddressTon(cfg.getSMSCReceiverListenTON());
            request.setAddressNpi(cfg.getSMSCReceiverListenNPI());
            request.setAddressRange(bindAddress);
        }
        request.setFacilitiesMask(0);
        request.setInteropParameters(cfg);

        // The session must be started before we can send data over it.
        startSession(socket);

        // Set up a completion handler to start the listeners.
        SmppAsyncResponse aresp = new SmppAsyncResponse() {
            // The message listener is started only for transmitter sessions, and only when the
            // bind status is 0. This happens before super.onCompletion passes the response on.
            public void onCompletion(SmppPdu resp) {
                try {
                    if (ENABLE_OUTBOUND && resp.getStatus() == 0) {
                        SmppV4InitiatorSession.this.startMessageListener();
                    }
                    super.onCompletion(resp);
                } catch (SmppSessionException e) {
                    SmppV4InitiatorSession.this.log.error(new StringBuffer(128).append("Unexpected failure starting message listener ").append("in completion handler. Exception: ").append(e).toString());
                    // If the listener cannot start, the exception is handed on in place of the
                    // response, so the waiting bind sees a failure instead of a bound session.
                    super.onCompletion(e);
                }
            }
        };

        // Send the Bind request
        log.trace("Binding...");

        try {
            switch (cfg.getSMSCMode()) {
                case 1:
                    // Each cast matches the subclass chosen by the identical mode switch above.
                    bindTransmitterAsync((SmppV4PduBindTransmitter) request, aresp);
                    break;
                case 2:
                    bindReceiverAsync((SmppV4PduBindReceiver) request, aresp);
                    break;
                default:
                    throw new SmppSessionException(new StringBuffer(128).append("SessionMode value [").append(cfg.getSMSCMode()).append("] not recognised.").toString());
            }
        } catch (SmppProtocolException e) {

            // Protocol errors are converted into session exceptions that keep command_status in
            // the text, so callers only see SmppSessionException or IOException.
            String bundle = new StringBuffer(128).append("Bind failed with protocol error, command_status [").append(e.getCommandStatus()).append("], error: ").append(e.getMessage()).toString();
            log.error(bundle);
            throw new SmppSessionException(bundle);

        } catch (SmppSessionException e) {

            log.error(new StringBuffer(128).append("Bind failed with session error: ").append(e.getMessage()).toString());
            throw e;
        }

        // Check the Bind response
        SmppV4PduBindResponse bindResp;
        try {
            // Blocks until the completion handler has delivered either the bind response or an
            // exception.
            bindResp = (SmppV4PduBindResponse) aresp.waitAndCollectResponse();

        } catch (SmppProtocolException e) {

            String bundle = new StringBuffer(128).append("Bind response failed with protocol error, command_status [").append(e.getCommandStatus()).append("], error: ").append(e.getMessage()).toString();
            log.error(bundle);
            throw new SmppSessionException(bundle);

        } catch (SmppSessionException e) {

            log.error(new StringBuffer(128).append("Bind response failed with session error: ").append(e.getMessage()).toString());
            throw e;
        }

        log.trace(new StringBuffer(128).append("Bind response, system_id [").append(bindResp.getSystemId()).append("], facilities_mask [").append(bindResp.getFacilitiesMask()).append("]").toString());

        // Only status 0 counts as bound. Any other status throws, and start then stops the session
        // and closes the platform connection.
        if (bindResp.getStatus() == 0) {

            log.trace("Bound successfully.");

        } else {

            String explain;
            switch (bindResp.getStatus()) {
                case 15:
                    explain = "The system ID is too long or contains invalid characters.";
                    break;
                case 13:
                    explain = "The password is invalid.";
                    break;
                case 14:
                    explain = "The password length is invalid.";
                    break;
                case 83:
                    explain = "The system Type is too long or contains invalid characters.";
                    break;
                case 5:
                    explain = "The initiator is already bound.";
                    break;
                case 34:
                    explain = "The address field is too long or contains invalid characters.";
                    break;
                default:
                    // Codes without a specific explanation are reported by name through
                    // getCommandStatusName.
                    explain = new StringBuffer(128).append("Unexpected failure code [").append(getCommandStatusName(bindResp.getStatus())).append("]").toString();
                    break;
            }
            throw new SmppSessionException(new StringBuffer(128).append("Bind failed. ").append(explain).toString());
        }

    }


    /**
     * Delivery-status messages are discarded, and a missing content type simply falls through to
     * sending. Each part is sent synchronously: a transient status waits retryInterval seconds and
     * re-sends the same PDU, while any other outcome waits the submission delay in milliseconds
     * before the next part. For example, if a message splits into 3 parts and part 2 gets a
     * transient status twice and then 0, four submit_sm calls are made and 3 sent messages are
     * counted.
     */
    protected Message[] onOutboundMessage(Message message) throws SmppSessionException {

        try {
            if (message.containsProperty(Prop.CONTENT_TYPE) && message.getString(Prop.CONTENT_TYPE).equals("message/delivery-status")) {

                log.warn("Discarding ESME delivery report.");
                return new Message[0];

            }
        } catch (PropertyNotFoundException ignored) {}


        // Return value: ESME delivery-status messages containing Handover- and Delivery-status events for recipients.
        Message[] esmeDeliveryStatus;

        SmppV4MessageSplitter msgSplitter = new SmppV4MessageSplitter(cfg, ctx);
        // If encoding fails, the splitter records the failure and returns an empty array, so no
        // PDU is sent but delivery-status messages are still collected below.
        SmppPdu[] pdu = msgSplitter.makeSmppV4SubmitSmRequests(message);
        ctx.info(new StringBuffer(128).append("Outbound message split to ").append(pdu.length).append(" V4.0 SMPP submit requests.").toString());

        int countOfSentMessages = 0;

        for (int i = 0; i < pdu.length; i++) {
            boolean resend = false;
            do {
                try {

                    ctx.info(new StringBuffer(128).append("Sending part ").append(i + 1).append(" of ").append(pdu.length).append(" using submit_sm.").toString());

                    SmppV4PduSubmitSm request = (SmppV4PduSubmitSm) pdu[i];
                    SmppV4PduSubmitSmResp response = submitSm(request);
                    status = response.getStatus();
                    // Only status 0 is counted as sent; a non-transient error still ends that
                    // part's loop without being counted.
                    if (status == 0)
                        countOfSentMessages++;

                    resend = checkResendStatus(status);
                    // The response is passed to the splitter only when no re-send follows, so
                    // recipients are updated with the final outcome of their part rather than each
                    // transient one.
                    if (!resend)
                        msgSplitter.onSmppV4SubmitSmResponse(request, response);

                } catch (SmppProtocolException e) {

                    ctx.warn(new StringBuffer(128).append("Protocol exception sending message. ").append(e).toString());
                    // A protocol exception marks every recipient of that part as failed, and the
                    // part is not retried.
                    msgSplitter.onSmppV4SubmitSmFailure((SmppV4PduSubmitSm) pdu[i]);
                    resend = false;

                }
                if (resend) {
                    int retryInterval = cfg.getRetryInterval();
                    ctx.info(new StringBuffer(128).append("Will re-send in ").append(retryInterval).append(" seconds.").toString());
                    // The retry interval is passed to delay and logged as seconds, while the
                    // normal submission pause uses delayMillis.
                    delay(retryInterval);
                } else {
                    delayMillis(cfg.getSMSCMessageSubmissionDelayMillis());
                }

            } while (resend);
        }

        // We've finished sending to the SMSC
        parent.incrementCountOfMessagesSent(countOfSentMessages);

        // Now we build the response for the MDG
        ctx.info("Preparing message delivery and handover status.");
        // The splitter builds the returned messages from the per-recipient results recorded during
        // the loop.
        esmeDeliveryStatus = msgSplitter.getDeliveryStatusMessages();

        return esmeDeliveryStatus;
    }


    /**
     * Does a linear scan of the configured transient codes, so an empty list means nothing is ever
     * re-sent. For example, with codes {88, 20} a status of 88 returns true and a status of 0
     * returns false.
     */
    protected boolean checkResendStatus(int status) {

        // A status listed among the configured transient error codes means the part should be re-sent.

        int transientErrors[] = cfg.getTransientSmppErrorCodes();
        for (int i = 0; i < transientErrors.length; i++) {
            if (status == transientErrors[i])
                return true;
        }
        return false;
    }


    /**
     * A decode failure, a platform connection error and any unroutable recipient all answer with
     * status 102; only full acceptance answers with 0. Unlike onDeliverSm, an accepted receipt
     * does not add to the parent's received count.
     */
    public SmppV4PduDeliveryReceiptResp onDeliveryReceipt(SmppV4PduDeliveryReceipt req) throws SmppProtocolException {

        // Make a message from the PDU...
        SmppV4MessageTranscoder transcoder = new SmppV4MessageTranscoder(cfg, ctx);
        SmppV4PduDeliveryReceiptResp response = new SmppV4PduDeliveryReceiptResp(ctx);

        Message msg = null;
        log.info("Received delivery_receipt.");
        try {
            msg = transcoder.decodeDeliveryReceipt(req);
        } catch (SMPPDecodingException e) {
            log.warn(new StringBuffer(128).append("Permanent error: failed to transcode delivery_receipt.").append(e.toString()).toString());
            // A transcoding failure returns at once, so the message never reaches inboundMessage.
            response.setStatus(102);
            return response;
        }

        // ... then pass the message to the MDP
        Address[] failedRecipients = null;
        try {
            failedRecipients = inboundMessage(msg);
        } catch (ConnectionException e) {
            log.warn(new StringBuffer(128).append("Temporary error: exception submitting message. ").append(e.toString()).toString());
            response.setStatus(102);
            return response;
        }

        // Both a null result and an empty array mean every recipient was routed.
        if (failedRecipients != null && failedRecipients.length != 0) {
            log.warn("Message rejected: no route to recipient.");
            response.setStatus(102);

        } else {
            response.setStatus(0);
        }
        return response;
    }


    /**
     * Follows the same decode, submit and status path as onDeliveryReceipt, but also counts each
     * accepted deliver_sm on the parent.
     */
    public SmppV4PduDeliverSmResp onDeliverSm(SmppV4PduDeliverSm req) throws SmppProtocolException {

        // Make Message from PDU ...
        SmppV4MessageTranscoder transcoder = new SmppV4MessageTranscoder(cfg, ctx);
        SmppV4PduDeliverSmResp response = new SmppV4PduDeliverSmResp(ctx);

        Message msg = null;
        log.info("Received deliver_sm.");
        try {
            msg = transcoder.decodeDeliverSm(req);
        } catch (SMPPDecodingException e) {
            log.warn(new StringBuffer(128).append("Permanent error: failed to transcode deliver_sm. ").append(e.toString()).toString());
            response.setStatus(102);
            return response;
        }

        // ... then pass the message to the MDP
        Address[] failedRecipients = null;
        try {
            failedRecipients = inboundMessage(msg);
        } catch (ConnectionException e) {
            // A connection error answers with the same status 102 as a decode failure, so the
            // response does not tell the SMSC which step failed.
            log.warn(new StringBuffer(128).append("Temporary error: exception submitting message. ").append(e.toString()).toString());
            response.setStatus(102);
            return response;
        }

        if (failedRecipients != null && failedRecipients.length != 0) {
            log.warn("Message rejected: no route to recipient.");
            response.setStatus(102);

        } else {
            // accept the message (return a PDU with a command_status of 0)
            response.setStatus(0);
            // Only accepted deliver_sm PDUs are counted; rejected or undecodable ones leave the
            // counter unchanged.
            parent.incrementCountOfMessagesReceived(1);
        }
        return response;

    }

    /**
     * Supplies an enquire_link PDU of the v4 type, built on this session's context.
     */
    protected SmppPdu makeEnquireLinkPdu() {
        return new SmppV4PduEnquireLink(ctx);
    }
}
