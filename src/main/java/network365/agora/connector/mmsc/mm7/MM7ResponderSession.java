/*
 * Handles the MM7 requests arriving on one accepted socket and turns each into a platform Message
 * handed to inboundMessage. start first launches the listener thread through startSession and then
 * opens the MDP connection with the configured account, converting authentication, queue or
 * connection failures into MM7SessionException. The three request callbacks share one path: decode
 * into a fresh Message with the session's transcoder, submit it, and answer SUCCESS when no
 * recipient failed, otherwise PARTIAL_SUCCESS. Decode and submit failures are logged and rethrown
 * as new exceptions with fixed text.
 */
package network365.agora.connector.mmsc.mm7;

import com.openwave.mms.mm7.DeliverResponse;
import com.openwave.mms.mm7.DeliveryReportResponse;
import com.openwave.mms.mm7.ErrorCode;
import com.openwave.mms.mm7.ReadReplyResponse;
import com.openwave.mms.mm7.Response;

import java.net.Socket;

import network365.agora.api.Address;
import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.QueueNotFoundException;
import network365.agora.api.connector.ConnectionFactory;

/**
 * Extend MM7ConnectorSession class which is based on MM7Connection.
 * This class is responsible for messages that are received by an MM7 delivery request
 * It is also responsible for delivery response
 */

public class MM7ResponderSession extends MM7ConnectorSession {

    /**
     * Configuration instance.
     */
    private MM7ResponderConfig config;
    /**
     * One transcoder per session is reused for every request that arrives on this connection.
     */
    private MM7MessageTranscoder transcoder;

    /**
     * Base constructor used to initialize a responder session.
     *
     * @param ctx the connection context
     * @param cfg the connection configuration
     * @param factory the connection factory
     */
    public MM7ResponderSession(network365.agora.connector.smsc.smpp.ConnectionContext ctx,
            MM7ResponderConfig cfg, ConnectionFactory factory) {
        // The superclass receives the same config object; it is also kept here so start can read
        // the account settings.
        super(ctx, factory, cfg);
        this.config = cfg;
        transcoder = new MM7MessageTranscoder();

    }

    /**
     * Starts the listener for the socket and opens the MDP connection
     * with the configured account.
     */

    public void start(Socket socket) throws MM7SessionException {

        // The listener starts before MDP is opened, so when openMDP fails the thread is already
        // running; the responder then calls stopSession.
        startSession(socket);

        try {
            // The three account values come from the session's cloned config, so they are fixed
            // for the life of the session.
            openMDP(config.getAccountName(), config.getAccountPassword(), config.getAccountQueue(), false);
        } catch (AuthenticationException ae) {
            throw new MM7SessionException(ae.getMessage());
        } catch (QueueNotFoundException qe) {
            throw new MM7SessionException(qe.getMessage());
        } catch (ConnectionException ce) {
            throw new MM7SessionException(ce.getMessage());

        }

    }

    /**
     * @see MM7Session#onDeliveryRequest
     */
    public Response onDeliveryRequest(DeliverRequest req) throws MM7TranscoderException,
            ConnectionException {
        Message mdpMsg = MessageFactory.createMessage();
        DeliverResponse response = new DeliverResponse();
        Address[] failedRecipient = null;

        try {
            // Decoding fills mdpMsg in place from the request fields.
            transcoder.decodeDeliveryRequest(mdpMsg, req);
        } catch (MM7TranscoderException e) {
            context.warn(
                    new StringBuffer(128)
                            .append("Unknown error: failed to transcode submit_sm. ")
                            .append(e.toString())
                            .toString());
            // The new exception carries only fixed text; the original details survive only in the
            // warning logged above.
            throw new MM7TranscoderException("falied to transcode submit_sm.");
        }
        try {
            // inboundMessage returns the recipient addresses that could not be routed.
            failedRecipient = inboundMessage(mdpMsg);
        } catch (ConnectionException ce) {
            context.warn(new StringBuffer(128)
                            .append("System error: failed to submit the SubmitRequest message ")
                            .append(ce.toString())
                            .toString()
            );
            //Should set response parameters
            response.setStatusCode(ErrorCode.ADDRESS_ERROR);
            response.setStatusText(ce.getMessage());
            throw new ConnectionException("Failed to submit the SubmitRequest message");
        }
        // A null or empty array both mean every recipient was accepted. Any non-empty array, even
        // one listing every recipient, gives PARTIAL_SUCCESS; with 3 recipients and 2 unroutable,
        // the length is 2 and the result is PARTIAL_SUCCESS.
        if (failedRecipient == null || failedRecipient.length == 0) {
            //Should Set Response parameters
            response.setStatusCode(ErrorCode.SUCCESS);
            // The status text is simply the error code's name.
            response.setStatusText(ErrorCode.SUCCESS.getName());
            return response;

        } else {
            context.warn("Unknown error: no route to message recipient.");
            //Should Set response parameters
            response.setStatusCode(ErrorCode.PARTIAL_SUCCESS);
            response.setStatusText(ErrorCode.PARTIAL_SUCCESS.getName());
            return response;
        }

    }

    /**
     * @see MM7Session#onReadReplyRequest
     */
    public Response onReadReplyRequest(ReadReplyRequest req) throws MM7TranscoderException,
            ConnectionException {
        // Same flow as onDeliveryRequest, but the request is decoded with decodeReadReply and
        // answered with a ReadReplyResponse.
        Message mdpMsg = MessageFactory.createMessage();
        ReadReplyResponse response = new ReadReplyResponse();
        Address[] failedRecipient = null;

        try {
            transcoder.decodeReadReply(mdpMsg, req);
        } catch (MM7TranscoderException e) {
            context.warn(
                    new StringBuffer(128)
                            .append("Unknown error: failed to transcode submit_sm. ")
                            .append(e.toString())
                            .toString());
            //Should set parameters
            response.setStatusCode(ErrorCode.CLIENT_ERROR);
            response.setStatusText(e.getMessage());
            throw new MM7TranscoderException("falied to transcode submit_sm.");
        }
        try {
            failedRecipient = inboundMessage(mdpMsg);
        } catch (ConnectionException ce) {
            context.warn(new StringBuffer(128)
                            .append("System error: failed to submit the SubmitRequest message ")
                            .append(ce.toString())
                            .toString()
            );
            //Should set response parameters
            response.setStatusCode(ErrorCode.ADDRESS_ERROR);
            response.setStatusText(ce.getMessage());
            throw new ConnectionException("Failed to submit the SubmitRequest message");
        }
        if (failedRecipient == null || failedRecipient.length == 0) {
            //Should Set Response parameters
            response.setStatusCode(ErrorCode.SUCCESS);
            response.setStatusText(ErrorCode.SUCCESS.getName());
            return response;

        } else {
            context.warn("Unknown error: no route to message recipient.");
            //Should Set response parameters
            response.setStatusCode(ErrorCode.PARTIAL_SUCCESS);
            response.setStatusText(ErrorCode.PARTIAL_SUCCESS.getName());
            return response;
        }

    }


    /**
     * @see MM7Session#onDeliveryReportRequest
     */
    public Response onDeliveryReportRequest(DeliveryReportRequest req) throws MM7TranscoderException,
            ConnectionException {
        // Same flow as onDeliveryRequest, but the request is decoded with
        // decodeDeliveryReportRequest and answered with a DeliveryReportResponse.
        Message mdpMsg = MessageFactory.createMessage();
        DeliveryReportResponse response = new DeliveryReportResponse();
        Address[] failedRecipient = null;

        try {
            transcoder.decodeDeliveryReportRequest(mdpMsg, req);
        } catch (MM7TranscoderException e) {
            context.warn(
                    new StringBuffer(128)
                            .append("Unknown error: failed to transcode submit_sm. ")
                            .append(e.toString())
                            .toString());
            //Should set parameters
            response.setStatusCode(ErrorCode.CLIENT_ERROR);
            response.setStatusText(e.getMessage());
            throw new MM7TranscoderException("falied to transcode submit_sm.");
        }
        try {
            failedRecipient = inboundMessage(mdpMsg);
        } catch (ConnectionException ce) {
            context.warn(new StringBuffer(128)
                            .append("System error: failed to submit the SubmitRequest message ")
                            .append(ce.toString())
                            .toString()
            );
            //Should set response parameters
            response.setStatusCode(ErrorCode.ADDRESS_ERROR);
            response.setStatusText(ce.getMessage());
            throw new ConnectionException("Failed to submit the SubmitRequest message");
        }
        if (failedRecipient == null || failedRecipient.length == 0) {
            //Should Set Response parameters
            response.setStatusCode(ErrorCode.SUCCESS);
            response.setStatusText(ErrorCode.SUCCESS.getName());
            return response;

        } else {
            context.warn("Unknown error: no route to message recipient.");
            //Should Set response parameters
            response.setStatusCode(ErrorCode.PARTIAL_SUCCESS);
            response.setStatusText(ErrorCode.PARTIAL_SUCCESS.getName());
            return response;
        }

    }
}
