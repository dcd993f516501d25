package network365.agora.connector.smsc.smpp;

import java.io.IOException;
import java.net.Socket;

import network365.agora.api.Address;
import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.QueueNotFoundException;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.extensions.smpp.SMPPProp;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindReceiver;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindReceiverResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindRequest;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindResponse;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindTransceiver;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindTransceiverResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindTransmitter;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindTransmitterResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDataSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDataSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDeliverSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDeliverSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduEnquireLink;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduEnquireLinkResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitMulti;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitMultiResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduUnbind;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduUnbindResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppProtocolException;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSessionException;

// -----------------------------------------------------------------------------
//    Class: SmppResponderSession
// -----------------------------------------------------------------------------
/**
 * Represents an ESME to MC SMPP client session at the SMSC end.  Handles 
 * ESME to MC messages coming down a TCP socket, and MC to ESME messages
 * originating from the MDP backplane.
 * <p>
 * This class is used by SmppResponderSessionMgr, and is not instantiated directly.
 */
// -----------------------------------------------------------------------------
final class SmppResponderSession extends SmppConnectorSession
{

    // ---------------------------------------------------------------- members
    /** Status code reported to the ESME when a bind fails */
    protected static final int ESME_RBINDFAIL = 13;

    /** The responder configuration object */
    private SmppResponderConfig cfg;

    // ------------------------------------------------------------ constructor
    /**
     * Constructor
     */
    SmppResponderSession(ConnectionContext   ctx,
                         SmppResponderConfig cfg,
                         ConnectionFactory   connFactory)
    {
        // The protocol version field is 0 at this point
        super(ctx, cfg, 0, connFactory);
        // Kept with its responder type because this class reads getSystemId and
        // getScInterfaceVersion from it. The version 0 passed to super is replaced by
        // resetContextToConfig in start before any PDU is handled.
        this.cfg = cfg;
    }

    // --------------------------------------------------------------- methods
    /**
     * Initialises this session object to its initial state; that is, to process
     * an SMPP bind transceiver or an SMPP bind receiver request.
     * <P>
     * This method blocks indefinitely and only returns when the session is 
     * terminated either explicitly (by the ESME sending an unbind request) or 
     * through an acrimonious split in the TCP connection.
     *
     * @param socket the open TCP connection between the ESME and this SMSC
     *
     * @throws SmppSessionException if a session error occurs
     * @throws IOException if a fatal I/O exception occurs
     */
    void start(Socket socket)
    throws SmppSessionException, IOException
    {
        // Restore protocol version from config
        resetContextToConfig();

        // Run the session (blocks until an exception occurs or until the
        // session is terminated by an unbind).
        startSession(socket);
    }

    /**
     * Handles the case of an outbound MT message.  Sends deliver PDUs to the 
     * ESME over the TCP session and updates the input message with delivery 
     * status information from the ESME's responses.
     *
     * @param msg the outbound MT message
     *
     * @throws SmppSessionException if a session error occurs
     */
    protected Message[] onOutboundMessage(Message msg)
    throws SmppSessionException
    {
        // Delivery reports handled separately
        try
        {
            // Check for delivery reports
            if (msg.containsProperty(Prop.CONTENT_TYPE) &&
                msg.getString(Prop.CONTENT_TYPE).equals("message/delivery-status"))
            {
                // onOutboundDeliveryReport always returns an empty array, so a delivery report
                // never yields delivery-status messages, whether or not the ESME accepted it. A
                // message whose content type cannot be read falls through and is split as an
                // ordinary MT message.
                return onOutboundDeliveryReport(msg);
            }
        }
        catch (PropertyNotFoundException e) {}
        // Transcode the MDP AGORA Message into SMPP deliver_sm PDUs
        SMPPMessageSplitter msgSplitter = new SMPPMessageSplitter(cfg, ctx);
        // One splitter serves the whole send loop, because it collects each response or failure
        // and builds the status messages from them at the end.
        SmppPduDeliverSm[] pdu = msgSplitter.makeDeliverRequests(msg);

        // With zero PDUs nothing is sent and the loop is skipped, but the splitter is still asked
        // for status messages.
        if (pdu.length > 0)
        {
            log.trace(new StringBuffer(128).append("Outbound message split to ").append(pdu.length).append(" deliver_sm PDUs.").toString());
        }

        // Send all PDUs to the ESME (blocking at each iteration while waiting
        // for each response)
        for (int i=0; i<pdu.length; i++)
        {
            // Send the PDU to the ESME
            SmppPduDeliverSm    request  = pdu[i];
            try
            {
                SmppPduDeliverSmResp response;
                log.trace(new StringBuffer(128).append("Sending ").append(i+1).append(" of ").append(pdu.length).append(" deliver_sm PDUs").toString());
                // deliverSm blocks for the ESME's reply, so the parts go out strictly in order
                // with one PDU outstanding at a time.
                response = deliverSm(request);
                msgSplitter.onDeliverSmResponse(request, response);
            }
            // Something went wrong; record the information on the input message
            catch (SmppProtocolException e)
            {
                log.warn(new StringBuffer(128).append("Failure sending deliver_sm PDU. ").append(e.toString()).toString());
                // A failed part is recorded against its own request and does not stop the
                // remaining parts from being sent.
                msgSplitter.onDeliverSmFailure(request);
            }
        }

        // Extract the delivery_sm_resp status from the input message and copy
        // it into the Agora delivery-status messages.
        return msgSplitter.getDeliveryStatusMessages();
    }

    /**
     * Handles the case of an outbound MC message.  Sends deliver PDUs to the 
     * ESME over the TCP session and updates the input message with delivery 
     * status information from the ESME's responses. After a failure in sending the delivery
     * statuses to the ESME, they will not be resent
     *
     * @param msg the delivery report message
     *
     * @throws SmppSessionException if a session error occurs
     */
    protected Message[] onOutboundDeliveryReport(Message msg)
    throws SmppSessionException
    {
        // Transcode the MDP AGORA delivery-status Message into SMPP deliver_sm PDUs
        SMPPMessageTranscoder transcoder = new SMPPMessageTranscoder(cfg, ctx);
        // Never filled in; both return paths hand back this empty array.
        Message[]             statusMsgs = new Message[0];
        try
        {
            SmppPduDeliverSm[] pdus;
            pdus = transcoder.encodeDeliverSmDeliveryReport(msg);
            
            // Send all PDUs to the ESME
            SmppPduDeliverSm    request  = null;
            for (int i=0; i<pdus.length; i++)
            {
                // Send the PDU to the ESME
                try
                {
                    SmppPduDeliverSmResp response;
                    // The request is assigned before deliverSm, so the log after a protocol
                    // exception names the PDU that failed.
                    request = pdus[i];
                    response = deliverSm(request);
                    // Only status 0 counts as success. A non-zero status and a protocol exception
                    // both reach the log below, and the report is not resent.
                    if (response.getStatus() == 0) continue;
                }
                catch (SmppProtocolException e) {}
                // Something went wrong; log the failure
                log.info(new StringBuffer(128).append("Failed to forward delivery report for [")
                                              .append(request.getSourceAddr())
                                              .append("] to ESME at address [")
                                              .append(request.getDestinationAddr())
                                              .append("]. Delivery report discarded. ").toString());
            }
        }
        catch (SMPPEncodingException e)
        {
            log.info(new StringBuffer(128).append("Discarding outbound MC delivery report. ")
                                          .append("Failed to encode deliver_sm PDU. ")
                                          .append(e.toString()).toString());
            // If encoding fails, the whole report is dropped and no PDU is sent.
            return statusMsgs;
        }

        return statusMsgs;
    }


// --------------------------------------------------------- PDU PROCESSORS
    /**
     * Sets up a receiver session, using specific credentials from the 
     * bind request to construct the Agora credentials.
     *
     * @param req the bind request
     *
     * @return the bind response to be sent to the ESME
     *
     * @throws SmppProtocolException if an SMPP protocol error occurs while
     *         handling this request.
     */
    public SmppPduBindReceiverResp onBindReceiver(SmppPduBindReceiver req)
    throws SmppProtocolException
    {
        SmppPduBindReceiverResp resp = new SmppPduBindReceiverResp(ctx);
        // Allow outbound MDP messages
        bindSession(req, "Receiver", resp, true);
        return resp;
    }

    /**
     * Sets up a transceiver session, using specific credentials from the 
     * bind request to construct the Agora credentials.
     *
     * @param req the bind request
     *
     * @return the bind response to be sent to the ESME
     *
     * @throws SmppProtocolException if an SMPP protocol error occurs while
     *         handling this request.
     */
    public SmppPduBindTransceiverResp onBindTransceiver(SmppPduBindTransceiver req)
    throws SmppProtocolException
    {
        SmppPduBindTransceiverResp resp = new SmppPduBindTransceiverResp(ctx);
        // Allow outbound MDP messages
        bindSession(req, "Transceiver", resp, true);
        return resp;
    }

    /**
     * Sets up a transmitter session, using specific credentials from the 
     * bind request to construct the Agora credentials.
     *
     * @param req the bind request
     *
     * @return the bind response to be sent to the ESME
     *
     * @throws SmppProtocolException if an SMPP protocol error occurs while
     *         handling this request.
     */
    public SmppPduBindTransmitterResp onBindTransmitter(SmppPduBindTransmitter req)
    throws SmppProtocolException
    {
        SmppPduBindTransmitterResp resp = new SmppPduBindTransmitterResp(ctx);
        // Ignore outbound MDP messages
        bindSession(req, "Transmitter", resp, false);
        return resp;
    }

    /**
     * Processes an SMPP data_sm request.
     *
     * @param req a request to submit or deliver a unit of content to the SMSC
     *
     * @return the data response to be sent to the ESME
     *
     * @throws SmppProtocolException if an SMPP protocol error occurs while
     *         handling this request.
     */
    public SmppPduDataSmResp onDataSm(SmppPduDataSm req)
    throws SmppProtocolException
    {
        SMPPMessageTranscoder transcoder = new SMPPMessageTranscoder(cfg, ctx);
        SmppPduDataSmResp response = (SmppPduDataSmResp)req.getResponseInstance();
        Message                  msg = null;
        Address[]  failedRecipients  = null;

        // Decode PDU into Agora message
        log.info("Received data_sm.");
        try
        {
            msg = transcoder.decodeDataSm(req);
        }
        // Something went wrong; report the error to the ESME
        catch (SMPPDecodingException e)
        {
            log.warn(new StringBuffer(128).append("Unknown error: failed to transcode data_sm. ").append(e.toString()).toString());
            // 255 is the SMPP unknown-error status (0xFF). 8 below is the SMPP system-error status
            // (0x08).
            response.setStatus(255);
            return response;
        }

        // Attempt to send the message through the backplane
        try
        {
            // Returns the recipients the backplane could not route. Null or empty means every
            // recipient was accepted.
            failedRecipients = inboundMessage(msg);
        }
        // Something went wrong; report the error to the ESME
        catch (ConnectionException e)
        {
            log.warn(new StringBuffer(128).append("System error: exception submitting message. ").append(e.toString()).toString());
            response.setStatus(8);
            return response;
        }

        // Addresses that could not be reached are returned in failedRecipients
        if (failedRecipients != null && failedRecipients.length != 0)
        {
            // Any unrouted recipient fails the whole request; no message ID is returned.
            log.warn("Unknown error: no route to message recipient.");
            response.setStatus(255);
            return response;
        }


        // Build up and return the data_sm response
        response.setStatus(0);
        response.setMessageId(extractResponderMsgID(msg));
        return response;
    }

    /**
     * Processes an SMPP enquire_link request.
     *
     * @param req a request to verify that this session is still active
     *
     * @return the enquire_link response to be sent to the ESME
     *
     * @throws SmppProtocolException if an SMPP protocol error occurs while
     *         handling this request.
     */
    public SmppPduEnquireLinkResp onEnquireLink(SmppPduEnquireLink req)
    throws SmppProtocolException
    {
        // Only acknowledged; session state is not touched.
        return new SmppPduEnquireLinkResp(ctx);
    }

    /**
     * Processes an SMPP submit_multi request.
     *
     * @param req the request to submit an SMS
     *
     * @return the submit_multi response to be sent to the ESME
     *
     * @throws SmppProtocolException if an SMPP protocol error occurs while
     *         handling this request.
     */
    public SmppPduSubmitMultiResp onSubmitMulti(SmppPduSubmitMulti req)
    throws SmppProtocolException
    {
        SMPPMessageTranscoder transcoder = new SMPPMessageTranscoder(cfg, ctx);
        SmppPduSubmitMultiResp response = (SmppPduSubmitMultiResp)req.getResponseInstance();
        Message                     msg = null;
        // number_of_dests from the PDU, later compared with the failure count to tell partial from
        // total failure.
        int               cRecipients = req.getNumberOfDests();
        Address[]   failedRecipients  = null;
        
        log.trace(new StringBuffer(128).append("Received submit_multi with ").append(cRecipients).append(" recipients.").toString());

        // Decode PDU into Agora message
        try
        {
            msg = transcoder.decodeSubmitMulti(req);
        }
        // Something went wrong; report the error to the ESME
        catch (SMPPDecodingException e)
        {
            log.warn(new StringBuffer(128).append("Unknown error: failed to transcode submit_multi. ").append(e.toString()).toString());
            response.setStatus(255);
            return response;
        }

        // Attempt to send the message through the backplane
        try
        {
            failedRecipients = inboundMessage(msg);
        }
        // Something went wrong; report the error to the ESME
        catch (ConnectionException e)
        {
            log.warn(new StringBuffer(128).append("System error: exception submitting message. ").append(e.toString()).toString());
            response.setStatus(8);
            return response;
        }

        // Some or all of the addresses were unreachable.
        // Send an appropriate response code back to the ESME
        if (failedRecipients != null && failedRecipients.length != 0)
        {
            log.warn(new StringBuffer(128).append("Failed to deliver ").append(failedRecipients.length)
                                          .append(" of ").append(cRecipients).append(" recipients.").toString());
            for (int i=0; i<failedRecipients.length; i++)
            {
                try
                {
                    // A failed address that cannot be read as an SMS address is left out of the
                    // unsuccess list. The list can therefore be shorter than failedRecipients.
                    SMSAddress address = SMSAddress.fromAddress(failedRecipients[i]);
                    // TON and NPI are narrowed to bytes for the PDU. Each entry carries error 255.
                    response.addUnsuccessfulDelivery((byte)address.getTON(),
                                                     (byte)address.getNPI(),
                                                     address.getAddress(),
                                                     255);
                }
                catch (InvalidAddressFormatException e) {}
            }

            // Partial failure still reports success with a message ID. For example, with 3
            // destinations and 1 failure, the status is 0, an ID is set and there is one unsuccess
            // entry. With 3 of 3 failed, the status is 255 and no ID is set.
            if (failedRecipients.length < cRecipients)
            {
                // Only some deliveries failed; send as much information to the ESME as we know about
                response.setStatus(0);
                response.setMessageId(extractResponderMsgID(msg));
            }
            else
            {
                // All deliveries failed; unknown error to report to ESME
                response.setStatus(255);
            }

            return response;
        }


        // Build up and return the submit_multi response
        response.setStatus(0);
        response.setMessageId(extractResponderMsgID(msg));
        return response;
    }

    /**
     * Processes an SMPP submit_sm request.
     *
     * @param req the request to submit an SMS
     *
     * @return the submit_sm response to be sent to the ESME
     *
     * @throws SmppProtocolException if an SMPP protocol error occurs while
     *         handling this request.
     */
    public SmppPduSubmitSmResp onSubmitSm(SmppPduSubmitSm req)
    throws SmppProtocolException
    {
        SMPPMessageTranscoder transcoder = new SMPPMessageTranscoder(cfg, ctx);
        SmppPduSubmitSmResp      response = (SmppPduSubmitSmResp)req.getResponseInstance();
        Message                        msg = null;
        Address[]        failedRecipients  = null;

        // Decode PDU into Agora message
        log.info("Received submit_sm.");
        try
        {
            msg = transcoder.decodeSubmitSm(req);
        }
        // Something went wrong; report the error to the ESME
        catch (SMPPDecodingException e)
        {
            log.warn(new StringBuffer(128).append("Unknown error: failed to transcode submit_sm. ").append(e.toString()).toString());
            response.setStatus(255);
            return response;
        }

        // Attempt to send the message through the backplane
        try
        {
            failedRecipients = inboundMessage(msg);
        }
        // Something went wrong; report the error to the ESME
        catch (ConnectionException e)
        {
            log.warn(new StringBuffer(128).append("System error: exception submitting message. ").append(e.toString()).toString());
            response.setStatus(8);
            return response;
        }

        // Addresses that could not be reached are returned in failedRecipients
        if (failedRecipients != null && failedRecipients.length != 0)
        {
            log.warn("Unknown error: no route to message recipient.");
            response.setStatus(255);
            return response;
        }


        // Build up and return the submit_sm response
        response.setStatus(0);
        // The message ID comes from the decoded message, not from the backplane.
        response.setMessageId(extractResponderMsgID(msg));
        return response;
    }

    /**
     * Processes an SMPP unbind request.
     *
     * @param req the disconnect request from the ESME
     *
     * @return the disconnect response to be sent to the ESME
     *
     * @throws SmppProtocolException if an SMPP protocol error occurs while
     *         handling this request.
     */
    public SmppPduUnbindResp onUnbind(SmppPduUnbind req)
    throws SmppProtocolException
    {
        // Undoes bindSessionHelper in reverse order: listener, then Agora session. The protocol
        // version then goes back to the configured value, so the unbind response is built with it
        // and a later bind negotiates afresh.
        stopMessageListener();
        closeAgora();
        resetContextToConfig();
        return new SmppPduUnbindResp(ctx);
    }


// ------------------------------------------------------------------- HELPERS
    /**
     * Creates a message ID to be reported back to the ESME.
     *
     * @param message the message to be processed
     *
     * @return the message ID
     */
    private String extractResponderMsgID(Message message)
    {
        // Reported when the message has no user message reference.
        String id = "0000ffff";

        if (message.containsProperty(SMPPProp.USER_MESSAGE_REFERENCE))
        {
            int ref = 0;
            try
            {
                // If the read fails despite containsProperty, ref stays 0 and the ID is built from
                // 0.
                ref = message.getInt(SMPPProp.USER_MESSAGE_REFERENCE);
            }
            catch (PropertyNotFoundException e) {}
            id = SMPPMessageTranscoder.makePaddedHexString(ref);
        }

        return id;
    }

    private void bindSession(SmppPduBindRequest req,
                             String             bindType,
                             SmppPduBindResponse resp,
                             boolean outbound)
    throws SmppProtocolException
    {
        try
        {
            // Any failure during binding undoes whatever was set up. The cleanup runs even for
            // steps never reached, such as a version failure before openAgora.
            bindSessionHelper(req, bindType, resp, outbound);
        }
        // We need to shut down anything we may have started, before
        // rethrowing the exception up to the session 
        catch (SmppProtocolException e)
        {
            stopMessageListener();
            closeAgora();
            resetContextToConfig();
            // Rethrown unchanged, so the status chosen by the helper (13 or 255) is kept.
            throw e;
        }
    }

    private void bindSessionHelper(SmppPduBindRequest req,
                                   String             bindType,
                                   SmppPduBindResponse resp,
                                   boolean outbound)
    throws SmppProtocolException
    {
        log.trace(new StringBuffer(128).append("Processing Bind ").append(bindType)
                       .append(", system_id [").append(req.getSystemId())
                       .append("], system_type [")
                       .append(req.getSystemType())
                       .append("], interface_version [0x")
                       .append(Integer.toHexString((int)(req.getSmppVersion()&0x00ff)))
                       .append("], addr_ton [0x")
                       .append(Integer.toHexString((int)(req.getAddressRangeTon()&0x00ff)))
                       .append("], addr_npi [0x")
                       .append(Integer.toHexString((int)(req.getAddressRangeNpi()&0x00ff)))
                       .append("], address_range [").append(req.getAddressRange()).append("]").toString());

        // Negotiate protocol version
        byte ESME_VERSION_3_3 = (byte)0x33;
        byte ESME_VERSION_3_4 = (byte)0x34;
        byte esmeVersion      = req.getSmppVersion();
        // interface_version up to 0x33 maps to internal version 2 and 0x34 to version 3. Anything
        // else, such as 0x35, fails the bind with status 13.
        if (esmeVersion <= ESME_VERSION_3_3)
        {
            ctx.protocolVersion = 2;
        }
        else if (esmeVersion == ESME_VERSION_3_4)
        {
            ctx.protocolVersion = 3;
        }
        else
        {
            String s = new StringBuffer(128).append("Bind failed due to unknown interface_version [0x")
                                            .append(Integer.toHexString((int)(esmeVersion&0x00ff)))
                                            .append("]").toString();
            log.error(s);
            throw new SmppProtocolException(s, ESME_RBINDFAIL);
        }

        // Open an Agora session with the credentials from the bind request
        try
        {
            // system_id and password from the bind are the MDP account credentials. The outbound
            // flag tells openAgora whether this session takes outbound messages.
            openAgora(req.getSystemId(), req.getPassword(), null, outbound);
        }
        catch (AuthenticationException e)
        {
            String s = new StringBuffer(128).append("Failed to authenticate MDP account [").append(req.getSystemId()).append("]. Exception: ").append(e).toString();
            log.error(s);
            // Only an authentication failure reports bind-failed (13); a missing queue or a
            // connection error reports 255.
            throw new SmppProtocolException(s, ESME_RBINDFAIL);
        }
        catch (QueueNotFoundException e)
        {
            String s = new StringBuffer(128).append("Failed to find default queue for MDP account [").append(req.getSystemId()).append("]. Exception: ").append(e).toString();
            log.error(s);
            throw new SmppProtocolException(s, 255);
        }
        catch (ConnectionException e)
        {
            String s = new StringBuffer(128).append("Unexpected error connecting to MDP. Exception: ").append(e).toString();
            log.error(s);
            throw new SmppProtocolException(s, 255);
        }

        // Start outbound message listener
        // ***IMPORTANT***: this must happen before a bind response is
        // sent over the wire -- the bind response is the implied go-ahead the
        // ESME is using to decide whether to start doing whatever it was that
        // it wanted to do (e.g. sending an initial batch of submit PDUs).
        if (outbound)
        {
            try
            {
                startMessageListener();
            }
            catch (SmppSessionException e)
            {
                String s = new StringBuffer(128).append("Unexpected error starting message listener. Exception: ").append(e).toString();
                log.error(s);
                throw new SmppProtocolException(s, 255);
            }
        }

        try
        {
            // Filled in last, after the Agora session and listener are up, so a response is only
            // built for a fully bound session.
            populateBindSuccessResponse(resp);
        }
        catch (SmppProtocolException e)
        {
            String s = new StringBuffer(128).append("Unexpected error preparing bind response. Exception: ").append(e).toString();
            log.error(s);
            throw new SmppProtocolException(s, 255);
        }
    }

    /** Fill in SMSC-specific parts of bind response PDU. */
    private void populateBindSuccessResponse(SmppPduBindResponse resp)
    throws SmppProtocolException
    {
        // System Id field doesn't exist prior to SMPP v3.3
        if (ctx.protocolVersion >= 2)
        {
            // Always true here, since negotiation and resetContextToConfig only ever set version 2
            // or 3.
            resp.setSystemId(cfg.getSystemId());
        }

        // SC Interface Version tlv didn't exist prior to SMPP v3.4
        if (ctx.protocolVersion >= 3)
        {
            byte scVersion;
            // Config 0 gives 0x00, 1 gives 0x33 and 2 gives 0x34. Any other value is logged and
            // treated as 0x34.
            switch (cfg.getScInterfaceVersion())
            {
                case 0:
                    scVersion = (byte)0x00;
                    break;
                case 1:
                    scVersion = (byte)0x33;
                    break;
                case 2:
                    scVersion = (byte)0x34;
                    break;
                default:
                    log.error(new StringBuffer(128).append("ScInterfaceVersion value [")
                                                   .append(cfg.getScInterfaceVersion())
                                                   .append("] not recognised; using SMPP 3.4").toString());
                    scVersion = (byte)0x34;
            }
            resp.setScInterfaceVersion(scVersion);
        }
    }

    /**
     * Maps the configured SC interface version to the internal protocol version: 0 and 1 give 2,
     * and 2 or anything unrecognised gives 3. This matches the fallback in
     * populateBindSuccessResponse. It is used before a bind and after unbind or a failed bind.
     */
    private void resetContextToConfig()
    {
        // Restore protocol version from config
        switch (cfg.getScInterfaceVersion())
        {
            case 0:
            case 1:
                ctx.protocolVersion = 2;
                break;
            case 2:
                ctx.protocolVersion = 3;
                break;
            default:
                log.error(new StringBuffer(128).append("ScInterfaceVersion value [")
                                               .append(cfg.getScInterfaceVersion())
                                               .append("] not recognised; using SMPP 3.4").toString());
                ctx.protocolVersion = 3;
        }
    }
}
