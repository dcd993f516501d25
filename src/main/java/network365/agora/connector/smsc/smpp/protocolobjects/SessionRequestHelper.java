package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * Abstraction of state-dependent of outbound and inbound request PDU's that receive a response.
 * This class and its subclasses differentiate the behavior of a session based on the
 * protocol version and current state of the session.
 */
abstract class SessionRequestHelper implements Cloneable
{
    protected static final int ESME_RINVBNDSTS = 0x00000004; // bind status error
    protected static final int ESME_RALYBND    = 0x00000005; // already bound

    /**
     * successState value meaning a successful response leaves the session in its current state.
     */
    static final int NO_STATE_CHANGE = -1;

    /**
     * One bit per state and role pair, at index state * 2 + role as built by makeStateAndRoleMask;
     * 12 bits cover states 0 to 5 for roles 0 and 1.
     */
    protected final int  allowedOutboundStateMask;
    /**
     * Same layout as the outbound mask with the two role bits of each state swapped, so a request
     * one role may send in a state is one the other role may receive there.
     */
    protected final int  allowedInboundStateMask;
    /**
     * Holds a single bit, 1 << minProtocolVer; with minProtocolVer 2, as every helper below
     * passes, the mask is 0x4.
     */
    protected final int  allowedVersionMask;
    protected final int  successState;
    protected final boolean hasResponse;

    /**
     * Null on the shared static helpers; only clones made by makePendingRequestHelper carry a
     * response.
     */
    protected SmppAsyncResponse asyncResponse;

    static
    {
        check(true, "ProtocolVersion.UNKNOWN");
        check(true, "ProtocolVersion.SMPP_4_0");
        check(true, "ProtocolVersion.SMPP_3_3");
        check(true, "ProtocolVersion.SMPP_3_4");
        check(true, "ProtocolVersion.SMPP_5_0");
        check(true, "Role.MC");
        check(true, "Role.ESME");
        check(true, "State.CLOSED");
        check(true, "State.OPEN");
        check(true, "State.BOUND_TX");
        check(true, "State.BOUND_RX");
        check(true, "State.BOUND_TRX");
        check(true, "State.UNBOUND");
    }

    /**
     * Construct a SessionRequestHelper.
     * @param canSendInStateBits the states (MC:0/ESME:1) role combinations for which the PDU is allowed on a
     *                           12-character string of bits.
     * @param successState the state to transit to after the response PDU is received and the
     *                     response status is OK.  -1 indicates no state change.
     * @param hasResponse the flag indicating that the request has a response.
     * @param minProtocolVer the minimum protocol version required for this PDU.
     */
    protected SessionRequestHelper(String canSendInStateBits, int successState, boolean hasResponse, int minProtocolVer)
    {
        // Java takes the shift count modulo 32, so minProtocolVer must lie in 0 to 31 to get its
        // own bit. A bit string with characters other than 0 and 1 makes the parse below throw
        // NumberFormatException, which fails class initialization because every helper is built in
        // a static field.
        this.allowedVersionMask = 1 << minProtocolVer;

        // Ensure that the low-order 12-bits are set from the least-significant to most-significant.
        this.allowedOutboundStateMask = Integer.parseInt(canSendInStateBits,2);

        // Swap each pair of role bits so the inbound mask mirrors the outbound one for the other role.
        final int i = this.allowedOutboundStateMask;
        // The rightmost character of canSendInStateBits is bit 0 (state 0, role 0) and the
        // leftmost is bit 11 (state 5, role 1). A shorter string parses too, with the missing
        // leading characters read as zeros. Example: "101000000000" gives 0xA00, bits 11 and 9.
        // Shifting 0xA00 right by one gives bits 10 and 8, and 0x55555555 keeps both. Shifting it
        // left by one gives bits 12 and 10, and 0xAAAAAAAA clears both. So the inbound mask is
        // 0x500.
        this.allowedInboundStateMask = (i >>> 1 & 0x55555555) | (i << 1 & 0xAAAAAAAA);

        this.successState = successState;
        this.hasResponse = hasResponse;
    }

    /**
     * Create a bit field from state and role information.
     * @param state the session state.  @see State
     * @param role the session Role.  @see Role
     * @return the bit corresponding to the given state and role combination.
     */
    static final int makeStateAndRoleMask(int state, int role) { return 1 << ((state * 2) + role); }

    /**
     * Answer the allowed state for an inbound request.
     * @param stateAndRoleMask the session state and role mask for which to answer if the corresponding
     *                         flag is allowed for an inbound request.
     * @return true if the bit representing the state and role of the session is allowed on the
     * inbound PDU, otherwise false.
     */
    final boolean isInboundAllowed(int stateAndRoleMask)
    {
        // A mask from makeStateAndRoleMask has exactly one bit set, so this tests that one state
        // and role; a mask with several bits answers true if any of them is allowed.
        return (allowedInboundStateMask & stateAndRoleMask) != 0;
    }

    /**
     * Answer the allowed state for an outbound request.
     * @param stateAndRoleMask the session state and role mask for which to answer if the corresponding
     *                         flag is allowed for an outbound request.
     * @return true if the bit representing the state and role of the session is allowed on the
     * outbound PDU, otherwise false.
     */
    final boolean isOutboundAllowed(int stateAndRoleMask)
    {
        // Same test as isInboundAllowed, against the outbound mask.
        return (allowedOutboundStateMask & stateAndRoleMask) != 0;
    }

    /**
     * Answer this request has a response.
     * @return true if the PDU has a response, otherwise false.
     */
    final boolean hasResponse()
    {
        return this.hasResponse;
    }

    /**
     * Answer the success state.
     * @return the state to which the session should transition if the request was successful.
     */
    final int getSuccessState()
    {
        return this.successState;
    }

    /**
     * Answer a copy of this helper with the given async pending response.
     * @param aresp the async response associated with this request helper.
     * @return a cloned helper with the given async pending response.  Note, that the clone is shallow.
     */
    final SessionRequestHelper makePendingRequestHelper(SmppAsyncResponse aresp)
    {
        try
        {
            // Object.clone copies every field, so the clone shares the masks and success state but
            // gets its own asyncResponse; the shared static helper is never changed.
            final SessionRequestHelper helper = (SessionRequestHelper)this.clone();
            helper.asyncResponse = aresp;

            return helper;
        }
        catch (CloneNotSupportedException e)
        {
            // Object.clone throws this only when Cloneable is absent; this class implements it and
            // no helper below overrides clone, so this branch is not taken for them.
            return null;
        }
    }

    /**
     * Returns the response set by makePendingRequestHelper, or null on a shared helper.
     */
    final SmppAsyncResponse getPendingAsyncResponse()
    {
        return this.asyncResponse;
    }

    /**
     * Handle any pre-send functionality for the session.
     * @param sess the session that is sending the request.
     */
    void preOutboundRequest(SmppSession sess) { }

    /**
     * Decode an inbound request PDU message.
     * @param sess the session to which the request was sent.
     * @param ctx the context to use for encoding the response.
     * @param inBuf the buffer from which to decode the request.
     * @return the response.
     * @throws SmppProtocolException thrown if the pdu cannot be decoded.
     */
    abstract SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf)
            throws SmppProtocolException;

    /**
     * Decode the inbound response buffer.
     * @param ctx the context to use for encoding the response.
     * @param inBuf the buffer from which to decode the response.
     * @return the decoded response PDU.
     * @throws SmppProtocolException thrown if the pdu cannot be decoded.
     */
    abstract SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf)
            throws SmppProtocolException;

    /**
     * Create an error response to the request.
     * @param ctx the context for which to create the response.
     * @param status the status sent in the response.
     * @return the response.
     */
    abstract SmppPdu makeErrorResponse(ConnectionContext ctx, int status);

    /**
     * Answer the error status for an invalid state.
     * @param role the session role.
     * @param state the session state.
     * @return ESME_RINVBNDSTS
     */
    int makeInvalidStateStatus(int role, int state) { return ESME_RINVBNDSTS; }

    /**
     * Answer the error status for a bind request in an invalid state.
     * @param role the session role.
     * @param state the session state.
     * @return ESME_RALYBND or ESME_RINVBNDSTS
     */
    final int makeBindRequestInvalidStateStatus(int role, int state)
    {
        // Role 1 always gets a bind status error.
        if (role == 1) return ESME_RINVBNDSTS;

        // States 1 to 3 answer already bound.
        switch (state)
        {
            case 1:
            case 2:
            case 3:
                return ESME_RALYBND;
            // Any other state, including negative or out-of-range values, gets the bind status
            // error.
            default:
                return ESME_RINVBNDSTS;
        }
    }

    /**
     * Throws an unchecked exception naming SmppSession and the item when expr is false; true
     * returns at once.
     */
    private static final void check(boolean expr, String s)
    {
        if (expr) return;

        throw new RuntimeException(
                new StringBuffer(128).append(SmppSession.class.getName()).
                        append(" consistency check failed for ").append(s).toString());
    }

    /**
     * Returns one of the shared static helpers, not a copy; per-request data must be attached
     * through makePendingRequestHelper.
     */
    static final SessionRequestHelper find(int id)
    {
        switch (id)
        {
            case 0x00000102 : // alert_notification
                return ALERT_NOTIFICATION_HELPER;
            case 0x00000001 : // bind_receiver
                return BIND_RECEIVER_HELPER;
            case 0x00000009 : // bind_transceiver
                return BIND_TRANSCEIVER_HELPER;
            case 0x00000002 : // bind_transmitter
                return BIND_TRANSMITTER_HELPER;
            case 0x00000008 : // cancel_sm
                return CANCEL_SM_HELPER;
            case 0x00000103 : // data_sm
                return DATA_SM_HELPER;
            case 0x00000005 : // deliver_sm
                return DELIVER_SM_HELPER;
            case 0x00000015 : // enquire_link
                return ENQUIRE_LINK_HELPER;
            case 0x0000000B : // outbind
                return OUTBIND_HELPER;
            case 0x00000003 : // query_sm
                return QUERY_SM_HELPER;
            case 0x00000007 : // replace_sm
                return REPLACE_SM_HELPER;
            case 0x00000021 : // submit_multi
                return SUBMIT_MULTI_HELPER;
            case 0x00000004 : // submit_sm
                return SUBMIT_SM_HELPER;
            case 0x00000006 : // unbind
                return UNBIND_HELPER;
        }

        // Reached for any id not listed above.
        return null;
    }

    //<editor-fold defaultstate="collapsed" desc="Helper Definitions.">
    private static final SessionRequestHelper BIND_RECEIVER_HELPER = new SessionRequestHelper("101000000000", 2, true, 2)
    {
        // Outbound mask 0xA00 (bits 11 and 9): role 1 may send this in states 4 and 5, and role 0
        // may receive it there. Success moves the session to state 2.
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduBindReceiver req = new SmppPduBindReceiver(ctx);
            // Decoding happens before the session is called, so a malformed PDU throws
            // SmppProtocolException without reaching sess.
            req.decode(inBuf);

            return sess.onBindReceiver(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduBindReceiverResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduBindReceiverResp(ctx);
            resp.setStatus(status);

            return resp;
        }
        // A rejection in a disallowed state follows the bind rule, so role 0 in states 1 to 3 gets
        // ESME_RALYBND.
        int makeInvalidStateStatus(int role, int state)
        {
            return makeBindRequestInvalidStateStatus(role, state);
        }
    };

    /**
     * Same allowed states and invalid-state rule as BIND_RECEIVER_HELPER; success moves the
     * session to state 1.
     */
    private static final SessionRequestHelper BIND_TRANSCEIVER_HELPER = new SessionRequestHelper("101000000000", 1, true, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduBindTransceiver req = new SmppPduBindTransceiver(ctx);
            req.decode(inBuf);

            return sess.onBindTransceiver(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduBindTransceiverResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduBindTransceiverResp(ctx);
            resp.setStatus(status);

            return resp;
        }
        int makeInvalidStateStatus(int role, int state)
        {
            return makeBindRequestInvalidStateStatus(role, state);
        }
    };

    /**
     * Same allowed states as the other binds; success moves the session to state 3. It uses the
     * same invalid-state rule as the other binds.
     */
    private static final SessionRequestHelper BIND_TRANSMITTER_HELPER = new SessionRequestHelper("101000000000", 3, true, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduBindTransmitter req = new SmppPduBindTransmitter(ctx);
            req.decode(inBuf);

            return sess.onBindTransmitter(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduBindTransmitterResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduBindTransmitterResp(ctx);
            resp.setStatus(status);

            return resp;
        }
        int makeInvalidStateStatus(int role, int state)
        {
            return makeBindRequestInvalidStateStatus(role, state);
        }
    };

    /**
     * "000000010100" is 0x14, bits 4 and 2: role 0 may send in states 1 and 2, and role 1 may
     * receive there. No response PDU exists, so both response hooks return null.
     */
    private static final SessionRequestHelper ALERT_NOTIFICATION_HELPER = new SessionRequestHelper("000000010100", NO_STATE_CHANGE, false, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduAlertNotification req = new SmppPduAlertNotification(ctx);
            req.decode(inBuf);

            sess.onAlertNotification(req);
            // No response PDU is produced for an inbound alert.
            return null;
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return null;
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            return null;
        }
        // The invalid-state status follows the bind rule: role 0 in states 1 to 3 gets
        // ESME_RALYBND.
        int makeInvalidStateStatus(int role, int state)
        {
            return makeBindRequestInvalidStateStatus(role, state);
        }
    };

    /**
     * "000010001000" is 0x88, bits 7 and 3: role 1 may send in states 1 and 3, and role 0 may
     * receive there. QUERY_SM, REPLACE_SM, SUBMIT_MULTI and SUBMIT_SM use the same mask.
     */
    private static final SessionRequestHelper CANCEL_SM_HELPER = new SessionRequestHelper("000010001000", NO_STATE_CHANGE, true, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduCancelSm req = new SmppPduCancelSm(ctx);
            req.decode(inBuf);

            return sess.onCancelSm(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduCancelSmResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduCancelSmResp(ctx);
            resp.setStatus(status);

            return resp;
        }
    };

    /**
     * 0x9C, bits 7, 4, 3 and 2: both roles may send in state 1, role 0 also in state 2, and role 1
     * also in state 3. The inbound mask mirrors this.
     */
    private static final SessionRequestHelper DATA_SM_HELPER = new SessionRequestHelper("000010011100", NO_STATE_CHANGE, true, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduDataSm req = new SmppPduDataSm(ctx);
            req.decode(inBuf);

            return sess.onDataSm(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduDataSmResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduDataSmResp(ctx);
            resp.setStatus(status);

            return resp;
        }
    };

    /**
     * Same mask as ALERT_NOTIFICATION_HELPER (role 0 sends in states 1 and 2, role 1 receives),
     * but this request has a response.
     */
    private static final SessionRequestHelper DELIVER_SM_HELPER = new SessionRequestHelper("000000010100", NO_STATE_CHANGE, true, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduDeliverSm req = new SmppPduDeliverSm(ctx);
            req.decode(inBuf);

            return sess.onDeliverSm(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduDeliverSmResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduDeliverSmResp(ctx);
            resp.setStatus(status);

            return resp;
        }
    };

    /**
     * All twelve bits are set, so either role may send or receive this in every state from 0 to 5.
     */
    private static final SessionRequestHelper ENQUIRE_LINK_HELPER = new SessionRequestHelper("111111111111", NO_STATE_CHANGE, true, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduEnquireLink req = new SmppPduEnquireLink(ctx);
            req.decode(inBuf);

            return sess.onEnquireLink(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduEnquireLinkResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduEnquireLinkResp(ctx);
            resp.setStatus(status);

            return resp;
        }
    };

    /**
     * 0x400, bit 10: only role 0 may send, and only in state 5; only role 1 receives it there.
     * There is no response, so both response hooks return null.
     */
    private static final SessionRequestHelper OUTBIND_HELPER = new SessionRequestHelper("010000000000", NO_STATE_CHANGE, false, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduOutbind req = new SmppPduOutbind(ctx);
            req.decode(inBuf);

            sess.onOutbind(req);

            // No response PDU is produced; the session handles the outbind in onOutbind.
            return null;
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return null;
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            return null;
        }
    };

    /**
     * Same mask as CANCEL_SM_HELPER.
     */
    private static final SessionRequestHelper QUERY_SM_HELPER = new SessionRequestHelper("000010001000", NO_STATE_CHANGE, true, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduQuerySm req = new SmppPduQuerySm(ctx);
            req.decode(inBuf);

            return sess.onQuerySm(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduQuerySmResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduQuerySmResp(ctx);
            resp.setStatus(status);

            return resp;
        }
    };

    private static final SessionRequestHelper REPLACE_SM_HELPER = new SessionRequestHelper("000010001000", NO_STATE_CHANGE, true, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduReplaceSm req = new SmppPduReplaceSm(ctx);
            req.decode(inBuf);

            return sess.onReplaceSm(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduReplaceSmResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduReplaceSmResp(ctx);
            resp.setStatus(status);

            return resp;
        }
    };

    private static final SessionRequestHelper SUBMIT_MULTI_HELPER = new SessionRequestHelper("000010001000", NO_STATE_CHANGE, true, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduSubmitMulti req = new SmppPduSubmitMulti(ctx);
            req.decode(inBuf);

            return sess.onSubmitMulti(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduSubmitMultiResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduSubmitMultiResp(ctx);
            resp.setStatus(status);

            return resp;
        }
    };

    private static final SessionRequestHelper SUBMIT_SM_HELPER = new SessionRequestHelper("000010001000", NO_STATE_CHANGE, true, 2)
    {
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduSubmitSm req = new SmppPduSubmitSm(ctx);
            req.decode(inBuf);

            return sess.onSubmitSm(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduSubmitSmResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduSubmitSmResp(ctx);
            resp.setStatus(status);

            return resp;
        }
    };

    /**
     * 0xFC, bits 2 to 7: either role may send or receive in states 1, 2 and 3, so the pair swap
     * leaves the mask unchanged. Success moves the session to state 0.
     */
    private static final SessionRequestHelper UNBIND_HELPER = new SessionRequestHelper("000011111100", 0, true, 2)
    {
        // Runs before an outbound unbind is sent, so the session is prepared before the request
        // leaves.
        void preOutboundRequest(SmppSession sess)
        {
            sess.prepareToUnbind();
        }
        SmppPdu onInboundRequest(SmppSession sess, ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            final SmppPduUnbind req = new SmppPduUnbind(ctx);
            req.decode(inBuf);

            // Runs after decoding, so a malformed unbind throws before the session is touched, and
            // before onUnbind, so the session is already prepared when the reply is built.
            sess.prepareToUnbind();

            return sess.onUnbind(req);
        }
        SmppPdu onInboundResponse(ConnectionContext ctx, SmppByteBuffer inBuf) throws SmppProtocolException
        {
            return new SmppPduUnbindResp(ctx).decode(inBuf);
        }
        SmppPdu makeErrorResponse(ConnectionContext ctx, int status)
        {
            final SmppPdu resp = new SmppPduUnbindResp(ctx);
            resp.setStatus(status);

            return resp;
        }
    };
    //</editor-fold>
}
