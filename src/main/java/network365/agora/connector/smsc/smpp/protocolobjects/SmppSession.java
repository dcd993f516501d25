/*
 * Runs one SMPP session on top of SmppConnection: a state machine of role and bind state, a
 * bounded queue of outbound requests waiting for responses, and dispatch of inbound PDUs to
 * SessionRequestHelper objects found by command_id. Outbound calls all go through
 * outboundRequestAsync, which checks the helper against stateAndRoleMask, assigns a sequence
 * number, encodes, queues the helper if a response is expected and writes the PDU. Responses come
 * back through onInboundResponse, are matched by sequence number and complete the waiting
 * SmppAsyncResponse. Each onConnectionListenerTimer call is one tick that ages pending requests
 * and drives the enquire-link countdown. startSession works only from CLOSED with an empty queue,
 * and prepareToUnbind returns the session to CLOSED and cancels every pending request.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.IOException;
import java.net.Socket;

import network365.agora.connector.smsc.smpp.ConnectionContext;

//
//  Base class for SMPP sessions.
//
public class SmppSession extends SmppConnection
{
    //
    //  SMPP command_status values used by the session:
    //
    protected static final int ESME_ROK = 0x00000000;               // No Error
    protected static final int ESME_RINVCMDID = 0x00000003;         // Invalid Command ID
    protected static final int ESME_RALYBND = 0x00000005;           // ESME Already in Bound State
    protected static final int ESME_RX_P_APPN = 0x00000065;         // Receiver Paging Request Failed
    protected static final int ESME_RUNKNOWNERR = 0x000000FF;       // Unknown Error

    // command_id of a generic_nack (response ids have the high bit set).
    protected static final int CMD_GENERIC_NACK = 0x80000000;

    //
    //  This interface is used to identify the role, state and client operation options for an instance
    //  of SmppSession.
    //
    public interface Role
    {
        /**
         * Role values are combined with the state in setState to build stateAndRoleMask;
         * getRoleName turns them back into text.
         */
        int MC = 0x00;
        int ESME = 0x01;
    }

    /**
     * A session starts CLOSED, becomes OPEN in startSession, and changes further only through a
     * helper's getSuccessState after an ESME_ROK exchange, or back to CLOSED in prepareToUnbind.
     */
    public interface State
    {
        int UNBOUND = 0x00;
        int BOUND_TRX = 0x01;
        int BOUND_RX = 0x02;
        int BOUND_TX = 0x03;
        int OPEN = 0x04;
        int CLOSED = 0x05;
    }

    //
    //  Outgoing request host structures:
    //
    private static final class QueuedRequests
    {
        /**
         * Every Entry is allocated here once and then reused, so add and remove never allocate;
         * defTimeout counts checkTimeouts calls, not time units.
         */
        QueuedRequests(int max, int defTimeout)
        {
            entries = new Entry[max];
            for (int i=0; i<max; i++)
                entries[i] = new Entry();
            defaultRequestTimeout = defTimeout;
        }

        /**
         * Read under the lock so the count agrees with concurrent add, remove and checkTimeouts
         * calls.
         */
        synchronized int getPendingCount()
        {
            return count;
        }

        /**
         * Needs no lock because the array is never replaced after construction.
         */
        int getPendingMax()
        {
            return entries.length;
        }

        /**
         * Appends at index count, so the queue stays in send order; sequence numbers are not
         * checked for duplicates. With max 10 and count 10, newCount is 11 and the request is
         * refused with false.
         */
        synchronized boolean add(
            int sequenceNumber,
            SessionRequestHelper requestHelper)
        {
            int countCached = count;
            int newCount = countCached + 1;
            if (newCount <= entries.length)
            {
                Entry entry = entries[countCached];
                entry.sequenceNumber = sequenceNumber;
                entry.requestHelper = requestHelper;
                entry.requestTimeout = defaultRequestTimeout;
                count = newCount;
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * Linear search for the first entry with this sequence number, then a shift that keeps the
         * order of the rest. Example: live entries [A,B,C], removing B copies C to index 1, parks
         * B at index 2 as a spare slot, and count becomes 2. Returns null when nothing matches.
         */
        synchronized SessionRequestHelper remove(int sequenceNumber)
        {
            Entry[] entriesCached = entries;
            int countCached = count;
            for (int i=0; i<countCached; i++)
            {
                Entry entry = entriesCached[i];
                if (entry.sequenceNumber == sequenceNumber)
                {
                    System.arraycopy(entriesCached, i+1, entriesCached, i, countCached-i-1);
                    entriesCached[countCached-1] = entry; // re-position for re-use
                    count=countCached-1;
                    SessionRequestHelper requestHelper = entry.requestHelper;
                    // Clears the slot's reference so a spare Entry does not keep the helper
                    // reachable.
                    entry.requestHelper = null;
                    return requestHelper;
                }
            }
            return null;
        }

        /**
         * First pass ages every live entry by one tick and counts the expired ones; returns null
         * when none expired, so the caller skips the second pass entirely.
         */
        synchronized SessionRequestHelper[] checkTimeouts()
        {
            int cTimedOut = 0;
            Entry[] entriesCached = entries;
            int countCached = count;
            for (int i=0; i<countCached; i++)
            {
                // An entry queued with a timeout of 3 expires on the third call after it was
                // added.
                if (--entriesCached[i].requestTimeout <= 0)
                    cTimedOut ++;
            }

            if (cTimedOut == 0)
            {
                return null;
            }

            SessionRequestHelper[] rc = new SessionRequestHelper[cTimedOut];
            int newCount = countCached;
            // Walks backwards so that shifting later entries down never moves an entry that has
            // not been visited yet.
            for (int i=newCount-1; i>=0; i--)
            {
                Entry entry = entriesCached[i];
                if (entry.requestTimeout <= 0)
                {
                    // Fills the result from its end so it comes out in queue order. Example: count
                    // 3 with entries 0 and 2 expired gives rc[1]=entry 2, then rc[0]=entry 0,
                    // entry 1 shifted to index 0, and count 1.
                    rc[--cTimedOut] = entry.requestHelper;
                    entry.requestHelper = null;
                    System.arraycopy(entriesCached, i+1, entriesCached, i, newCount-i-1);
                    entriesCached[--newCount] = entry; // re-position for re-use
                }
            }
            count = newCount;
            return rc;
        }

        /**
         * Hands back all live helpers in queue order and empties the queue, keeping the Entry
         * objects for reuse; null when nothing is pending.
         */
        synchronized SessionRequestHelper[] removeAll()
        {
            if (count > 0)
            {
                SessionRequestHelper[] rc = new SessionRequestHelper[count];
                for (int i=0, iMax=count; i<iMax; i++)
                {
                    rc[i] = entries[i].requestHelper;
                    entries[i].requestHelper = null;
                }
                count = 0;
                return rc;
            }
            return null;
        }

        /**
         * Mutable slot; the ones at index count or above hold no helper and wait for reuse.
         */
        private static final class Entry
        {
            public int sequenceNumber;
            public SessionRequestHelper requestHelper;
            public int requestTimeout;
        }

        /**
         * Entries at indexes 0 to count-1 are live.
         */
        private int count = 0;
        private Entry[] entries;
        /**
         * Starting tick count copied into each entry that add fills.
         */
        private int defaultRequestTimeout;
    }

    //
    //  The role of this SmppSession object (e.g. MC or ESME).
    //
    private final int role;

    //
    //  This bind state of this SmppSession object (e.g. UNBOUND, BOUND_TRX, etc).  Used when deciding if
    //  an inbound PDU is acceptable or not, when an outbound PDU can be sent, etc.
    //
    private int state;

    //
    //  Bit mask used to check whether a SessionRequestHelper allows an inbound or outbound request.  Its
    //  value depends on the session role & state, and is reset whenever the state changes.
    //
    private int stateAndRoleMask;

    //
    //  Last outbound sequence number used.  Not checked for collisions with outstanding requests.
    //
    private int outboundSequenceNumber;

    //
    //  Pending outbound requests:
    //
    private final QueuedRequests pendingOutbound;

    //
    //  Mapping from command ids to their associated SessionRequestHelper objects.
    //
    protected RequestHelperFactory helperFactory;

    //
    //  EnquireLink support (see also resetEnquireLinkTimer)
    //
    protected int enquireLinkTimer;

    //
    //  Construction:
    //
    public SmppSession(ConnectionContext ctx, SmppConfig smppCfg, int role)
    {
        // The superclass supplies ctx and smppCfg, which the rest of this class uses.
        super(ctx, smppCfg);
        this.role = role;
        // Going through setState also computes stateAndRoleMask, and CLOSED is the only state
        // startSession accepts.
        setState(State.CLOSED);
        // At most 10 requests can await a response at once; the configured response timeout is
        // counted in listener timer ticks.
        pendingOutbound = new QueuedRequests(10, smppCfg.getResponseTimeout());
        helperFactory = new RequestHelperFactory();
        // Starts the enquire-link countdown at the configured interval.
        resetEnquireLinkTimer();
    }

    //
    //  Public interface:
    //
    public final int getRole()
    {
        return role;
    }

    /**
     * Values other than the known roles come back as decimal text, so logs still show them.
     */
    public static final String getRoleName(int role)
    {
        switch (role)
        {
        case Role.MC: return "MC";
        case Role.ESME: return "ESME";
        }
        return Integer.toString(role);
    }

    public final int getState()
    {
        return state;
    }

    public static final String getStateName(int state)
    {
        switch (state)
        {
        case State.UNBOUND: return "UNBOUND";
        case State.BOUND_TRX: return "BOUND_TRX";
        case State.BOUND_RX: return "BOUND_RX";
        case State.BOUND_TX: return "BOUND_TX";
        case State.OPEN: return "OPEN";
        case State.CLOSED: return "CLOSED";
        }
        return Integer.toString(state);
    }

    public final int getPendingOutboundMax()
    {
        return pendingOutbound.getPendingMax();
    }

    /**
     * Precondition: the session is CLOSED and nothing is pending; otherwise it logs and throws
     * without touching the socket.
     */
    public void startSession(Socket sock) throws SmppSessionException, IOException
    {
        if (state != State.CLOSED)
        {
            String s = new StringBuffer(128).
                append("Session in state [").append(getStateName(state)).
                append("] cannot be started.").toString();
            ctx.error(s);
            throw new SmppSessionException(s);
        }
        // A CLOSED session with queued requests means a shutdown left entries behind, so starting
        // would mix old requests with the new connection.
        if (pendingOutbound.getPendingCount() != 0)
        {
            String s = new StringBuffer(128).
                append("Session is in an inconsistent state; CLOSED but ").
                append("still has pending operations!").toString();
            ctx.error(s);
            throw new SmppSessionException(s);
        }

        // OPEN is set before the listener starts, and both catch blocks restore CLOSED so a failed
        // start can be retried.
        setState(State.OPEN);

        // Reset internal state before connection handler begins:
        outboundSequenceNumber = 0;

        try
        {
            startConnectionListener(sock);
        }
        catch (SmppSessionException ex)
        {
            setState(State.CLOSED);
            throw ex;
        }
        catch (java.io.IOException ex)
        {
            setState(State.CLOSED);
            throw ex;
        }

    }

    /**
     * Leaves state and the pending queue alone; prepareToUnbind resets them when
     * onConnectionListenerStop runs.
     */
    public void stopSession()
    {
        stopConnectionListener();
    }

    //
    //  Here follow the API client methods for all possible request PDU types.  In cases where a response
    //  is defined, the caller thread will block while the request is sent and then wait until the
    //  response is received.
    //
    //  Notes:
    //
    //  - The outbound SMPP sequence number is grabbed/incremented within outboundRequestAsync().
    //
    //  - If the server does not respond within a given time, the connection listener timer causes
    //    each pending request to fail with an SmppSessionException.
    //

    public final void alertNotification(SmppPduAlertNotification req)
        throws SmppProtocolException, SmppSessionException
    {
        // Sent with no response handler, which outboundRequestAsync accepts only when the helper
        // reports no response.
        outboundRequestAsync(req, null);
    }

    public void onAlertNotification(SmppPduAlertNotification req)
        throws SmppProtocolException
    {
        // Each on* method is an overridable default that throws with ESME_RINVCMDID; if that
        // exception comes out of helper.onInboundRequest, onInboundRequestHelper turns it into an
        // error response.
        throw new SmppProtocolException("onAlertNotification NYI", ESME_RINVCMDID);
    }

    //
    //  Outbound bind receiver:
    //  1)  create BIND_RX response handler
    //  2)  send BIND_RX and pend the response handler
    //  3)  block here until the response handler is notified
    //  4)  return the response PDU.
    //

    public final SmppPduBindReceiverResp bindReceiver(SmppPduBindReceiver req)
            throws SmppProtocolException, SmppSessionException
    {
        // Blocks in outboundRequest until onInboundResponse, onConnectionListenerTimer or
        // prepareToUnbind completes the SmppAsyncResponse.
        return (SmppPduBindReceiverResp) outboundRequest(req);
    }

    public final SmppAsyncResponse bindReceiverAsync(SmppPduBindReceiver req, SmppAsyncResponse aresp)
            throws SmppProtocolException, SmppSessionException
    {
        // Returns aresp as soon as the PDU is written; the caller collects the response from it
        // later.
        return outboundRequestAsync(req, aresp);
    }

    public SmppPduBindReceiverResp onBindReceiver(SmppPduBindReceiver req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onBindReceiver NYI", ESME_RINVCMDID);
    }

    public final SmppPduBindTransceiverResp bindTransceiver(SmppPduBindTransceiver req)
        throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduBindTransceiverResp) outboundRequest(req);
    }

    public final SmppAsyncResponse bindTransceiverAsync(SmppPduBindTransceiver req, SmppAsyncResponse aresp)
            throws SmppProtocolException, SmppSessionException
    {
        return outboundRequestAsync(req, aresp);
    }

    public SmppPduBindTransceiverResp onBindTransceiver(SmppPduBindTransceiver req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onBindTransceiver NYI", ESME_RINVCMDID);
    }

    public final SmppPduBindTransmitterResp bindTransmitter(SmppPduBindTransmitter req)
        throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduBindTransmitterResp) outboundRequest(req);
    }

    public final SmppAsyncResponse bindTransmitterAsync(SmppPduBindTransmitter req, SmppAsyncResponse aresp)
            throws SmppProtocolException, SmppSessionException
    {
        return outboundRequestAsync(req, aresp);
    }

    public SmppPduBindTransmitterResp onBindTransmitter(SmppPduBindTransmitter req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onBindTransmitter NYI", ESME_RINVCMDID);
    }

    public final SmppPduCancelSmResp cancelSm(SmppPduCancelSm req)
        throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduCancelSmResp) outboundRequest(req);
    }

    public SmppPduCancelSmResp onCancelSm(SmppPduCancelSm req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onCancelSm NYI", ESME_RINVCMDID);
    }

    public final SmppPduDataSmResp dataSm(SmppPduDataSm req)
        throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduDataSmResp) outboundRequest(req);
    }

    public SmppPduDataSmResp onDataSm(SmppPduDataSm req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onDataSm NYI", ESME_RINVCMDID);
    }

    public final SmppPduDeliverSmResp deliverSm(SmppPduDeliverSm req)
            throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduDeliverSmResp) outboundRequest(req);
    }

    public SmppPduDeliverSmResp onDeliverSm(SmppPduDeliverSm req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onDeliverSm NYI", ESME_RINVCMDID);
    }

    public final SmppPduEnquireLinkResp enquireLink(SmppPduEnquireLink req)
            throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduEnquireLinkResp) outboundRequest(req);
    }

    public SmppPduEnquireLinkResp onEnquireLink(SmppPduEnquireLink req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onEnquireLink NYI", ESME_RINVCMDID);
    }

    public final void outbind(SmppPduOutbind req)
        throws SmppProtocolException, SmppSessionException
    {
        // Like alertNotification, passes no handler, so it is rejected if its helper expects a
        // response.
        outboundRequestAsync(req, null);
    }

    public void onOutbind(SmppPduOutbind req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onOutbind NYI", ESME_RINVCMDID);
    }

    public final SmppPduQuerySmResp querySm(SmppPduQuerySm req)
            throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduQuerySmResp) outboundRequest(req);
    }

    public SmppPduQuerySmResp onQuerySm(SmppPduQuerySm req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onQuerySm NYI", ESME_RINVCMDID);
    }

    public final SmppPduReplaceSmResp replaceSm(SmppPduReplaceSm req)
            throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduReplaceSmResp) outboundRequest(req);
    }

    public SmppPduReplaceSmResp onReplaceSm(SmppPduReplaceSm req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onReplaceSm NYI", ESME_RINVCMDID);
    }

    public final SmppPduSubmitMultiResp submitMulti(SmppPduSubmitMulti req)
            throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduSubmitMultiResp) outboundRequest(req);
    }

    public SmppPduSubmitMultiResp onSubmitMulti(SmppPduSubmitMulti req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onSubmitMulti NYI", ESME_RINVCMDID);
    }

    public final SmppPduSubmitSmResp submitSm(SmppPduSubmitSm req)
            throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduSubmitSmResp) outboundRequest(req);
    }

    public SmppPduSubmitSmResp onSubmitSm(SmppPduSubmitSm req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onSubmitSm NYI", ESME_RINVCMDID);
    }

    public final SmppPduUnbindResp unbind(SmppPduUnbind req)
            throws SmppProtocolException, SmppSessionException
    {
        return (SmppPduUnbindResp) outboundRequest(req);
    }

    public SmppPduUnbindResp onUnbind(SmppPduUnbind req)
        throws SmppProtocolException
    {
        throw new SmppProtocolException("onUnbind NYI", ESME_RINVCMDID);
    }

    //
    //  Called by the connection handler for all downstream requests.
    //
    protected final void onInboundRequest(SmppPduHeader header, SmppByteBuffer inBuf, SmppByteBuffer outBuf)
        throws IOException
    {
        // Any inbound traffic restarts the enquire-link countdown.
        resetEnquireLinkTimer();
        // A null result means no response is written for this request.
        SmppPdu resp = onInboundRequestHelper(header, inBuf);
        if (resp != null)
        {
            // Fill in the header; the underlying PDU must set status & body (if any) accordingly:
            resp.setSequenceNumber(header.sequenceNumber);

            // Send response:
            try
            {
                // An encoding failure becomes an IOException, which ends the connection rather
                // than sending a partial PDU.
                resp.encode(outBuf);
            }
            catch (Throwable ex)
            {
                String s = new StringBuffer(128).
                        append("Error encoding response for request command_id [").
                        append(getCommandName(header.commandId)).
                        append("] - connection will be dropped.  Exception: ").
                        append(ex).toString();
                ctx.error(s);
                throw new IOException(s);
            }
            writePdu(outBuf);
        }
    }

    private final SmppPdu onInboundRequestHelper(SmppPduHeader header, SmppByteBuffer inBuf)
    {
        // Identify an appropriate SessionRequestHelper for the inbound command ID.
        SessionRequestHelper helper = helperFactory.find(header.commandId);
        // Unknown command ids get a generic_nack with ESME_RINVCMDID instead of a typed response.
        if (helper == null)
        {
            ctx.error(new StringBuffer(128).
                append("Inbound SMPP PDU command_id [").append(getCommandName(header.commandId)).
                append("], sequence_number [0x").append(Integer.toHexString(header.sequenceNumber)).
                append("] is not recognised; responding with generic_nack.").toString());
            return makeGenericNack(ESME_RINVCMDID);
        }

        // Verify the SessionRequestHelper allows the requested operation in the given session state.
        if (!helper.isInboundAllowed(stateAndRoleMask))
        {
            // The status comes from the helper, so each command can choose its own invalid-state
            // code.
            int sc = helper.makeInvalidStateStatus(role, state);
            ctx.error(new StringBuffer(128).
                    append("Inbound SMPP PDU command_id [").append(getCommandName(header.commandId)).
                    append("], sequence_number [0x").append(Integer.toHexString(header.sequenceNumber)).
                    append("] is not permitted in ").append(getRoleName(role)).
                    append(" state ").append(getStateName(state)).
                    append(" - rejecting with command_status [").append(getCommandStatusName(sc)).append("]").toString());
            return helper.makeErrorResponse(ctx, sc);
        }

        // Decode and process the PDU.  If an exception occurs, build & send a negative response.
        try
        {
            // A null response from the helper is treated as success, so state changes still apply.
            SmppPdu resp = helper.onInboundRequest(this, ctx, inBuf);

            int sc = (resp != null) ? resp.getStatus() : ESME_ROK;
            if (sc == ESME_ROK)
            {
                // State change (e.g. bind successful):
                int newState = helper.getSuccessState();
                // -1 means the command causes no state change; the new state is set before the
                // response is encoded and written.
                if (newState != -1)
                {
                    ctx.trace(new StringBuffer(128).
                            append("Changing from ").append(SmppSession.getRoleName(role)).
                            append(" state ").append(SmppSession.getStateName(state)).
                            append(" to ").append(SmppSession.getStateName(newState)).toString());
                    setState(newState);
                }
            }
            return resp;
        }
        catch (SmppProtocolException ex)
        {
            // The exception carries the command_status that goes into the negative response.
            int sc = ex.getCommandStatus();
            ctx.error(new StringBuffer(128).
                    append("Inbound SMPP PDU command_id [").append(getCommandName(header.commandId)).
                    append("], sequence_number [0x").append(Integer.toHexString(header.sequenceNumber)).
                    append("] failure during decode/process; returning status [0x").append(Integer.toHexString(sc)).
                    append("]. Exception: ").append(ex).toString());
            return helper.makeErrorResponse(ctx, sc);
        }
    }

    protected final void onInboundResponse(SmppPduHeader header, SmppByteBuffer inBuf)
        throws IOException
    {
        resetEnquireLinkTimer();
        // Grab+remove the helper for the pending request identified by this response's sequence number:
        SessionRequestHelper helper = pendingOutbound.remove(header.sequenceNumber);
        // Responses that arrive after a timeout or shutdown removed their entry end up here and
        // are only logged.
        if (helper == null)
        {
            ctx.warn(new StringBuffer(128).
                append("Inbound SMPP response PDU command_id [").append(getCommandName(header.commandId)).
                append("], sequence_number [").append(Integer.toHexString(header.sequenceNumber)).
                append("] does not match any pending request; discarding.").toString());
            return;
        }

        // Grab the async op associated with this request sequence number:
        SmppAsyncResponse op = helper.getPendingAsyncResponse();
        if (op == null)
        {
            ctx.error(new StringBuffer(128).
                append("Inbound SMPP response PDU command_id [").append(getCommandName(header.commandId)).
                append("], sequence_number [").append(Integer.toHexString(header.sequenceNumber)).
                append("] does not contain a response handler!").toString());
            // A queued helper without a handler is treated as a broken session, so the connection
            // is dropped.
            throw new IOException("pending request missing its async response");
        }

        //  Check if a generic_nack was received:
        if (header.commandId == CMD_GENERIC_NACK)
        {
            // The waiting caller gets an exception carrying the nack's command_status, and the
            // state does not change.
            ctx.warn(new StringBuffer(128).
                append("Inbound SMPP response sequence_number [").
                append(Integer.toHexString(header.sequenceNumber)).append("] is a generic_nack.").toString());
            op.onCompletion(new SmppProtocolException("generic_nack", header.commandStatus));
            return;
        }

        //  Helper decodes the response PDU:
        SmppPdu resp;
        try
        {
            resp = helper.onInboundResponse(ctx, inBuf);
        }
        catch (SmppProtocolException ex)
        {
            ctx.error(new StringBuffer(128).
                append("Inbound SMPP response sequence_number [").
                append(Integer.toHexString(header.sequenceNumber)).
                append("] could not be decoded. Exception: ").append(ex).toString());
             // A decode failure completes the caller with the exception and leaves the state as it
             // was.
             op.onCompletion(ex);
            return;
        }

        //  Session state change (afterwards); e.g. OPEN to BOUND_TX.
        int sc = resp.getStatus();
        // The state changes before onCompletion, so a caller woken by the response already sees
        // the new state, e.g. bound after a bind.
        if (sc == ESME_ROK)
        {
            int newState = helper.getSuccessState();
            if (newState != -1)
            {
                ctx.trace(new StringBuffer(128).
                        append("Changing from ").append(SmppSession.getRoleName(role)).
                        append(" state ").append(SmppSession.getStateName(state)).
                        append(" to ").append(SmppSession.getStateName(newState)).toString());
                setState(newState);
            }
        }

        //  Notify the blocked request operation.
        op.onCompletion(resp);
    }

    //
    //  Connection listener callbacks:
    //

    protected final boolean onConnectionListenerTimer()
    {
        // Each call is one tick. Returns false when any request timed out this tick or an
        // enquire-link could not be sent, and true otherwise.
        SessionRequestHelper[] timeouts = pendingOutbound.checkTimeouts();
        if (timeouts != null && timeouts.length > 0)
        {
            for (int i=0; i<timeouts.length; i++)
            {
                SmppAsyncResponse op = timeouts[i].getPendingAsyncResponse();
                if (op != null)
                {
                    // Timed-out entries have already left the queue, so a late response for them
                    // is discarded in onInboundResponse.
                    op.onCompletion(new SmppSessionException("Operation has timed out."));
                }
            }
            return false;
        }

        // Has enquire-link timer expired?
        if (!isEnquireLinkTimerEnabled())
            return true;

        // The countdown only moves while nothing is pending, because the decrement is skipped when
        // the first test is true. With an interval of 3 and an idle link, the third tick reaches 0
        // and sends.
        if ((pendingOutbound.getPendingCount() > 0) || (--enquireLinkTimer != 0))
            return true;

        // Send an enquire-link:
        resetEnquireLinkTimer();
        // The base version returns null, so no enquire-link is sent unless a subclass builds one.
        SmppPdu enquireLink = makeEnquireLinkPdu();
        if (enquireLink != null)
        {
            try
            {
                // A fresh handler means nobody waits; the response just completes it, or a timeout
                // does.
                outboundRequestAsync(enquireLink, new SmppAsyncResponse());
            }
            catch (SmppProtocolException ex)
            {
                return false;
            }
            catch (SmppSessionException ex)
            {
                return false;
            }
        }
        return true;
    }

    protected final void onConnectionListenerStop()
    {
        // Runs whenever the listener stops, whatever the cause.
        prepareToUnbind();
    }

    // Called by onConnectionListenerStop(); closes the session and cancels all pending requests.
    final void prepareToUnbind()
    {
        // CLOSED is set before the queue is drained, so a later startSession finds both
        // preconditions met.
        setState(State.CLOSED);
        SessionRequestHelper[] allPending = pendingOutbound.removeAll();
        if (allPending != null)
        {
            for (int i=0, iMax=allPending.length; i<iMax; i++)
            {
                SmppAsyncResponse op = allPending[i].getPendingAsyncResponse();
                if (op != null)
                {
                    // Each blocked or async caller is woken with an exception instead of waiting
                    // for a response that can no longer arrive.
                    op.onCompletion(new SmppSessionException("Cancelled - session shut down"));
                }
            }
        }
    }

    //
    //  Internal implementation:
    //

    //
    //  Synchronous outbound PDU sender.
    //
    protected final SmppPdu outboundRequest(SmppPdu req)
        throws SmppProtocolException, SmppSessionException
    {
        //  Queue + send the request; wait for a positive/error response from the SMS-C:
        SmppAsyncResponse op = outboundRequestAsync(req, new SmppAsyncResponse());
        // Always passes a new handler, so every synchronous call can be matched to a response.
        return op.waitAndCollectResponse();
    }

    //
    //  Asynchronous outbound PDU sender.
    //
    protected final SmppAsyncResponse outboundRequestAsync(SmppPdu req, SmppAsyncResponse op)
        throws SmppProtocolException, SmppSessionException
    {
        //  Identify the PDU command type:
        int commandId = req.getId();

        // Identify an appropriate SessionRequestHelper for the outbound command ID.
        SessionRequestHelper helper = helperFactory.find(commandId);
        // Throws at once; no sequence number is consumed and nothing is written.
        if (helper == null)
        {
            String s = new StringBuffer(128).
                    append("Outbound SMPP PDU command_id [").append(getCommandName(commandId)).
                    append("] is not recognised.").toString();
            ctx.error(s);
            throw new SmppSessionException(s);
        }

        // Verify the SessionRequestHelper allows the requested operation in the given session state.
        if (!helper.isOutboundAllowed(stateAndRoleMask))
        {
            // The status appears only in the log text; the caller gets an SmppSessionException.
            int sc = helper.makeInvalidStateStatus(role, state);
            String s = new StringBuffer(128).
                    append("Outbound SMPP PDU command_id [").append(getCommandName(commandId)).
                    append("] is not permitted in ").append(getRoleName(role)).
                    append(" state ").append(getStateName(state)).
                    append(" - rejecting with command_status [").append(getCommandStatusName(sc)).append("]").toString();
            ctx.error(s);
            throw new SmppSessionException(s);
        }

        // Verify an async response handler is provided if the request has a response:
        boolean hasResponse = helper.hasResponse();
        // A request that expects a response needs somewhere to deliver it, or the response could
        // never be matched.
        if (hasResponse && (op == null))
        {
            String s = new StringBuffer(128).
                    append("Outbound command_id [").append(getCommandName(commandId)).
                    append("] cannot be sent; no async response handler provided.").toString();
            ctx.error(s);
            throw new SmppSessionException(s);
        }

        // Compute outbound sequence number:
        int thisReqSeq = outboundSequenceNumber+1;
        // Sequence numbers start at 1 after startSession resets the counter to 0. At
        // Integer.MAX_VALUE the +1 overflows to a negative value and restarts at 1, so 0 and
        // negatives are never sent.
        if (thisReqSeq < 1)
            thisReqSeq = 1;
        outboundSequenceNumber = thisReqSeq;

        // Write header:
        req.setSequenceNumber(thisReqSeq);

        // Grab an outbound buffer:
        SmppByteBuffer outBuf = new SmppByteBuffer();

        // Write request.  If an error occurs create & throw a negative SmppProtocolException.
        try
        {
            req.encode(outBuf);
        }
        catch (Throwable ex)
        {
            String s = new StringBuffer(128).
                    append("Failed to encode request. Exception: ").append(ex).toString();
            ctx.error(s);
            // Encoding errors are reported as ESME_RUNKNOWNERR; the sequence number is already
            // used but nothing was queued.
            throw new SmppProtocolException(s, ESME_RUNKNOWNERR);
        }

        //  Queue request, while outbound TCP/IP write is in progress:
        if (hasResponse)
        {
            // Make a "pending request" object to queue awaiting a response:
            helper = helper.makePendingRequestHelper(op);
            // The helper is queued before the write, so a response that arrives during the write
            // can still be matched; a full queue throws with the sequence number already used and
            // nothing written.
            if (!pendingOutbound.add(thisReqSeq, helper))
            {
                String s = new StringBuffer(128).
                        append("Failed to send command_id [").
                        append(getCommandName(commandId)).append("] with sequence_number [0x").
                        append(Integer.toHexString(thisReqSeq)).
                        append("] - too many pending requests.").toString();
                ctx.error(s);
                throw new SmppSessionException(s);
            }
        }

        // Runs after queuing and before the write, whether or not a response is expected.
        helper.preOutboundRequest(this);

        // Send the request:
        try
        {
            writePdu(outBuf);
        }
        catch (IOException ex)
        {
            /**
             *  If hasResponse then we test if the helper still exists in the pending
             *  queue. If it has already been removed (e.g. by prepareToUnbind) then treat
             *  as a successful write by logging the error and carrying on.
             */
            if (hasResponse && pendingOutbound.remove(thisReqSeq) == null)
            {
                // A missing entry means another path (a timeout or prepareToUnbind) already
                // completed or will complete op, so returning it avoids a second completion.
                ctx.warn(new StringBuffer(128).
                        append("I/O error while sending request; ").
                        append("connection handler will complete it ").
                        append("asynchronously.").toString());
                return op;
            }

            // Reached when no response is expected or when the remove call above took the entry
            // out, so the queue holds nothing for this request.
            String s = new StringBuffer(128).
                    append("I/O error while sending request. Exception: ").append(ex).toString();
            ctx.error(s);
            throw new SmppSessionException(s);
        }
        // Only a successful write restarts the enquire-link countdown.
        resetEnquireLinkTimer();
        return op;
    }

    //
    //  Simple helpers:
    //
    protected final void setState(int newState)
    {
        state = newState;
        // The mask always follows the state, so every state change must go through this method.
        stateAndRoleMask = SessionRequestHelper.makeStateAndRoleMask(state, role);
    }

    protected SmppPdu makeGenericNack(int sc)
    {
        // Built with only a status; onInboundRequest fills in the sequence number before encoding.
        SmppPduGenericNack resp = new SmppPduGenericNack(ctx);
        resp.setStatus(sc);
        return resp;
    }

    protected SmppPdu makeEnquireLinkPdu()
    {
        // Null means enquire-links are not sent, even when the interval is positive.
        return null;
    }

    protected void resetEnquireLinkTimer()
    {
        // The interval from the config is counted in listener timer ticks.
        enquireLinkTimer = smppCfg.getEnquireLinkInterval();
    }

    protected boolean isEnquireLinkTimerEnabled()
    {
        // An interval of 0 or less makes onConnectionListenerTimer return true right after the
        // timeout check.
        return (smppCfg.getEnquireLinkInterval() > 0);
    }

    protected static final String getCommandName(int commandId)
    {
        // Hex text for logs, e.g. CMD_GENERIC_NACK prints as 0x80000000.
        return new StringBuffer(16).append("0x").append(Integer.toHexString(commandId)).toString();
    }

    protected static final String getCommandStatusName(int commandStatus)
    {
        return new StringBuffer(16).append("0x").append(Integer.toHexString(commandStatus)).toString();
    }

}
