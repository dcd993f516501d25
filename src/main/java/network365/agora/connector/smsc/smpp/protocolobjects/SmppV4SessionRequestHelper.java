/*
 * Provides one shared helper object per SMPP v4 request command, which the session layer uses to
 * handle that command. findSmppV4Helper maps a command id to its helper. For an inbound request,
 * the helper decodes the matching PDU and passes it to the corresponding handler on
 * SmppV4ConnectorSession, whose return value becomes the reply. Inbound responses are decoded into
 * the matching response PDU, and errors are answered with an empty response that carries only a
 * status. The helpers hold no fields, so one instance serves every session.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;
import network365.agora.connector.smsc.smpp.SmppV4ConnectorSession;

abstract class SmppV4SessionRequestHelper extends SessionRequestHelper {

    /**
     * Private, so the only instances are the anonymous helpers below; every one of them passes 1
     * as the fourth superclass argument.
     */
    private SmppV4SessionRequestHelper(String canSend, int succState, boolean hasResp) {
        super(canSend, succState, hasResp, 1);
    }

    // Bind Receiver request is sent by Client or  ESME.The message is sent by the client to perform
    // a bind operation between the client and the waiting SMSC MC or MTA in order to receive messages from
    // the MC or MTA.

    private static final SessionRequestHelper SMPPV4_BIND_RECEIVER_HELPER = new
            SmppV4SessionRequestHelper( "101000000000", 2,true ) {

        // The cast throws ClassCastException for any other session type. The request is fully
        // decoded before the session sees it, so a decoding failure propagates as
        // SmppProtocolException and onBindReceiver is never called.
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduBindReceiver req = new SmppV4PduBindReceiver(ctx);
            req.decode(inBuf);
            return v4Session.onBindReceiver(req);
        }

        // A new response object is built on each call, so nothing carries over between replies.
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return new SmppV4PduBindReceiverResp(ctx).decode(inBuf);
        }

        // Only the status is set; every other field of the response keeps its default.
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            SmppPdu resp = new SmppV4PduBindReceiverResp(ctx);
            resp.setStatus(status);
            return resp;
        }

        // Both bind helpers report invalid state through the shared
        // makeBindRequestInvalidStateStatus; the other helpers keep the superclass behaviour.
        int makeInvalidStateStatus(int role, int state) {
            return makeBindRequestInvalidStateStatus(role, state);
        }
    };

    // Bind Transmitter. Request is sent by Client or  ESME.The message is sent by the client to perform
    // a bind operation between the client and the waiting SMSC MC or MTA in order to send messages to
    // the MC or MTA.

    private static final SessionRequestHelper SMPPV4_BIND_TRANSMITTER_HELPER = new
            SmppV4SessionRequestHelper( "101000000000", 3, true) {

        // Same flow as the bind receiver helper, but it reaches onBindTransmitter and was built
        // with success state 3 instead of 2.
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduBindTransmitter req = new SmppV4PduBindTransmitter(ctx);
            req.decode(inBuf);
            return v4Session.onBindTransmitter(req);
        }

        // Decodes into a fresh bind transmitter response, mirroring the request side.
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return new SmppV4PduBindTransmitterResp(ctx).decode(inBuf);
        }

        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            SmppPdu resp = new SmppV4PduBindTransmitterResp(ctx);
            resp.setStatus(status);
            return resp;
        }

        int makeInvalidStateStatus(int role, int state) {
            return makeBindRequestInvalidStateStatus(role, state);
        }
    };

    // Query Request is sent by Client or  ESME.The message is sent by the client to perform
    // a querying of a message

    private static final SessionRequestHelper SMPPV4_QUERY_SM_HELPER = new
            SmppV4SessionRequestHelper( "000010000000", -1, true) {

        // Shares its canSend string and the -1 success state with the submit, replace and cancel
        // helpers.
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduQuerySm req = new SmppV4PduQuerySm(ctx);
            req.decode(inBuf);
            return v4Session.onQuerySm(req);
        }

        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return new SmppV4PduQuerySmResp(ctx).decode(inBuf);
        }

        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            SmppPdu resp = new SmppV4PduQuerySmResp(ctx);
            resp.setStatus(status);
            return resp;
        }
    };

    /**
     * Inbound responses go through SmppV4PduSubmitSmResp, which stops after the reserved field
     * when the status is nonzero and the length is 20.
     */
    private static final SessionRequestHelper SMPPV4_SUBMIT_SM_HELPER = new
            SmppV4SessionRequestHelper( "000010000000", -1, true) {

        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduSubmitSm req = new SmppV4PduSubmitSm(ctx);
            req.decode(inBuf);
            return v4Session.onSubmitSm(req);
        }

        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return new SmppV4PduSubmitSmResp(ctx).decode(inBuf);
        }

        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            SmppPdu resp = new SmppV4PduSubmitSmResp(ctx);
            resp.setStatus(status);
            return resp;
        }
    };

    /**
     * Uses a canSend string distinct from the submit group; apart from that, it follows the same
     * decode-then-handler flow.
     */
    private static final SessionRequestHelper SMPPV4_DELIVER_SM_HELPER = new
            SmppV4SessionRequestHelper( "000000010000", -1, true) {

        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduDeliverSm req = new SmppV4PduDeliverSm(ctx);
            req.decode(inBuf);
            return v4Session.onDeliverSm(req);
        }

        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return new SmppV4PduDeliverSmResp(ctx).decode(inBuf);
        }

        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            SmppPdu resp = new SmppV4PduDeliverSmResp(ctx);
            resp.setStatus(status);
            return resp;
        }
    };

    /**
     * Passes 0 as success state, unlike the -1 of the message helpers and the 2 and 3 of the bind
     * helpers.
     */
    private static final SessionRequestHelper SMPPV4_UNBIND_HELPER = new
            SmppV4SessionRequestHelper( "000011110000", 0, true) {

        // Prepares the session on the outbound path; onInboundRequest does the same for a received
        // unbind, so both directions reach prepareToUnbind.
        void preOutboundRequest(SmppSession sess) {
            sess.prepareToUnbind();
        }

        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduUnbind req = new SmppV4PduUnbind(ctx);
            req.decode(inBuf);
            // Called only after the request decodes, so a malformed unbind never reaches
            // prepareToUnbind. It also runs before onUnbind, so the handler always sees a prepared
            // session.
            sess.prepareToUnbind();
            return v4Session.onUnbind(req);
        }

        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return new SmppV4PduUnbindResp(ctx).decode(inBuf);
        }

        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            SmppPdu resp = new SmppV4PduUnbindResp(ctx);
            resp.setStatus(status);
            return resp;
        }
    };

    private static final SessionRequestHelper SMPPV4_REPLACE_SM_HELPER = new
            SmppV4SessionRequestHelper("000010000000", -1, true) {

        // Same flow as submit: decode the request, then let onReplaceSm supply the reply.
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduReplaceSm req = new SmppV4PduReplaceSm(ctx);
            req.decode(inBuf);
            return v4Session.onReplaceSm(req);
        }

        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return new SmppV4PduReplaceSmResp(ctx).decode(inBuf);
        }

        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            SmppPdu resp = new SmppV4PduReplaceSmResp(ctx);
            resp.setStatus(status);
            return resp;
        }
    };

    private static final SessionRequestHelper SMPPV4_CANCEL_SM_HELPER = new
            SmppV4SessionRequestHelper("000010000000", -1, true) {

        // Decodes the cancel request before onCancelSm runs, so the handler never sees a partly
        // read PDU.
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduCancelSm req = new SmppV4PduCancelSm(ctx);
            req.decode(inBuf);
            return v4Session.onCancelSm(req);
        }

        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return new SmppV4PduCancelSmResp(ctx).decode(inBuf);
        }

        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            SmppPdu resp = new SmppV4PduCancelSmResp(ctx);
            resp.setStatus(status);
            return resp;
        }
    };

    /**
     * Has its own canSend string and otherwise follows the same flow, replying through
     * onDeliveryReceipt.
     */
    private static final SessionRequestHelper SMPPV4_DELIVERY_RECEIPT_HELPER = new
            SmppV4SessionRequestHelper("000001010000", -1, true) {

        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduDeliveryReceipt req = new SmppV4PduDeliveryReceipt(ctx);
            req.decode(inBuf);
            return v4Session.onDeliveryReceipt(req);
        }

        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return new SmppV4PduDeliveryReceiptResp(ctx).decode(inBuf);
        }

        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            SmppPdu resp = new SmppV4PduDeliveryReceiptResp(ctx);
            resp.setStatus(status);
            return resp;
        }
    };

    /**
     * The only helper whose canSend string is 1 in every position.
     */
    private static final SessionRequestHelper SMPPV4_ENQUIRE_LINK_HELPER = new
            SmppV4SessionRequestHelper("111111111111", -1, true) {

        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduEnquireLink req = new SmppV4PduEnquireLink(ctx);
            req.decode(inBuf);
            return v4Session.onEnquireLink(req);
        }

        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return new SmppV4PduEnquireLinkResp(ctx).decode(inBuf);
        }

        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            SmppPdu resp = new SmppV4PduEnquireLinkResp(ctx);
            resp.setStatus(status);
            return resp;
        }
    };

    /**
     * Passes false for hasResp, and no response PDU type is used here. Inbound responses and error
     * replies both come back as null, so callers of these methods must handle null.
     */
    private static final SessionRequestHelper SMPPV4_OUTBIND_HELPER = new
            SmppV4SessionRequestHelper("010000000000", -1, false) {

        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            SmppV4ConnectorSession v4Session = (SmppV4ConnectorSession) sess;
            SmppV4PduOutbind req = new SmppV4PduOutbind(ctx);
            req.decode(inBuf);
            // onOutbind is called only for its effect; the value returned here is null regardless.
            v4Session.onOutbind(req);
            return null;
        }

        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException {
            return null;
        }

        SmppPdu makeErrorResponse(ConnectionContext ctx, int status) {
            return null;
        }
    };

    /**
     * Only the request ids 0x00010001 to 0x0001000b are matched. Any other value, including a
     * response id such as 0x80010004, returns null, which callers must handle.
     */
    static final SessionRequestHelper findSmppV4Helper(int cmdId) {
        switch (cmdId) {
            case 0x00010001: // BIND_RECEIVER
                return SMPPV4_BIND_RECEIVER_HELPER;
            case 0x00010002: // BIND_TRANSMITTER
                return SMPPV4_BIND_TRANSMITTER_HELPER;
            case 0x00010003: // QUERY_SM
                return SMPPV4_QUERY_SM_HELPER;
            case 0x00010004: // SUBMIT_SM
                return SMPPV4_SUBMIT_SM_HELPER;
            case 0x00010005: // DELIVER_SM
                return SMPPV4_DELIVER_SM_HELPER;
            case 0x00010006: // UNBIND
                return SMPPV4_UNBIND_HELPER;
            case 0x00010007: // REPLACE SM
                return SMPPV4_REPLACE_SM_HELPER;
            case 0x00010008: // CANCEL SM
                return SMPPV4_CANCEL_SM_HELPER;
            case 0x00010009: // Delivery receipt
                return SMPPV4_DELIVERY_RECEIPT_HELPER;
            case 0x0001000a: // ENQUIRE LINK
                return SMPPV4_ENQUIRE_LINK_HELPER;
            case 0x0001000b: // OUTBIND
                return SMPPV4_OUTBIND_HELPER;
        }
        return null;
    }
}
