/*
 * Maps each SMPP v4 operation onto the base session's request machinery. Outbound calls hand the
 * PDU either to outboundRequest, whose reply is cast to the matching response type, or to
 * outboundRequestAsync. The on* methods answer inbound requests, and all but two of them reject
 * the request by throwing SmppProtocolException with code 3. Only enquire_link and unbind get a
 * reply; unbind also stops the message listener and closes the Agora connection. The two shutdown
 * paths, stop and onMessageListenerStop, both shorten the inactivity timeout to 5 and send an
 * unbind only in states 2 or 3. Both log unbind failures and swallow them.
 */
package network365.agora.connector.smsc.smpp;

import network365.agora.api.connector.ConnectionFactory;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppAsyncResponse;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppConfig;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPdu;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppProtocolException;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSessionException;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindReceiver;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindReceiverResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindTransmitter;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduBindTransmitterResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduCancelSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduCancelSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliverSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliverSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliveryReceipt;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliveryReceiptResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduEnquireLink;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduEnquireLinkResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduGenericNack;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduOutbind;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduQuerySm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduQuerySmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduReplaceSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduReplaceSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduSubmitSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduSubmitSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduUnbind;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduUnbindResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4RequestHelperFactory;

/**
 * Implements the SMPP v4 protocol.
 */
public abstract class SmppV4ConnectorSession
    extends SmppConnectorSession {

  public SmppV4ConnectorSession(
      ConnectionContext ctx,
      SmppConfig smppCfg,
      int role,
      ConnectionFactory connFactory) {
    super(ctx, smppCfg, role, connFactory);
    // This is set only after super(...) returns, so the base constructor runs before the v4 helper
    // factory is in the inherited helperFactory field.
    this.helperFactory = new SmppV4RequestHelperFactory();
  }

  public SmppV4PduBindReceiverResp bindReceiver(
      SmppV4PduBindReceiver req) throws
      SmppProtocolException, SmppSessionException {
    // outboundRequest returns a general response, and the cast assumes the reply matches the
    // request type. A reply of any other type throws ClassCastException here and not in the base
    // class.
    return (SmppV4PduBindReceiverResp) outboundRequest(req);
  }

  public SmppAsyncResponse bindReceiverAsync(
      SmppV4PduBindReceiver req, SmppAsyncResponse aresp) throws
      SmppProtocolException, SmppSessionException {
    // aresp is passed straight through, and the caller gets back whatever outboundRequestAsync
    // returns.
    return outboundRequestAsync(req, aresp);
  }

  public SmppV4PduBindReceiverResp onBindReceiver(
      SmppV4PduBindReceiver req) throws
      SmppProtocolException {
    // An inbound bind_receiver is refused with status code 3 unless a subclass overrides this
    // method.
    throw new SmppProtocolException("onBindReceiver NYI", 3);
  }

  public SmppV4PduBindTransmitterResp bindTransmitter(
      SmppV4PduBindTransmitter req) throws
      SmppProtocolException, SmppSessionException {
    return (SmppV4PduBindTransmitterResp) outboundRequest(req);
  }

  public SmppAsyncResponse bindTransmitterAsync(
      SmppV4PduBindTransmitter req, SmppAsyncResponse aresp) throws
      SmppProtocolException, SmppSessionException {
    return outboundRequestAsync(req, aresp);
  }

  public SmppV4PduBindTransmitterResp onBindTransmitter(
      SmppV4PduBindTransmitter req) throws
      SmppProtocolException {
    // This follows the same refusal pattern with code 3 as the other unanswered inbound handlers.
    throw new SmppProtocolException("onBindTransmitter NYI", 3);
  }

  public SmppV4PduCancelSmResp cancelSm(
      SmppV4PduCancelSm req) throws SmppProtocolException,
      SmppSessionException {
    return (SmppV4PduCancelSmResp) outboundRequest(req);
  }

  public SmppV4PduCancelSmResp onCancelSm(
      SmppV4PduCancelSm req) throws SmppProtocolException {
    throw new SmppProtocolException("onCancelSm NYI", 3);
  }

  public SmppV4PduDeliverSmResp deliverSm(
      SmppV4PduDeliverSm req) throws SmppProtocolException,
      SmppSessionException {
    return (SmppV4PduDeliverSmResp) outboundRequest(req);
  }

  public SmppV4PduDeliverSmResp onDeliverSm(
      SmppV4PduDeliverSm req) throws SmppProtocolException {
    throw new SmppProtocolException("onDeliverSm NYI", 3);
  }

  public SmppV4PduDeliveryReceiptResp deliveryReceipt(
      SmppV4PduDeliveryReceipt req) throws
      SmppProtocolException, SmppSessionException {
    return (SmppV4PduDeliveryReceiptResp) outboundRequest(req);
  }

  public SmppV4PduDeliveryReceiptResp onDeliveryReceipt(
      SmppV4PduDeliveryReceipt req) throws SmppProtocolException {
    throw new SmppProtocolException("onDeliveryReceipt NYI", 3);
  }

  public SmppV4PduEnquireLinkResp enquireLink(
      SmppV4PduEnquireLink req) throws SmppProtocolException, SmppSessionException {
    // This is the outbound keep-alive; it blocks through outboundRequest like the other
    // synchronous calls.
    return (SmppV4PduEnquireLinkResp) outboundRequest(req);
  }

  public SmppV4PduEnquireLinkResp onEnquireLink(
      SmppV4PduEnquireLink req) throws SmppProtocolException {
    // Every enquire_link gets a fresh response built from ctx, whatever the session state.
    return new SmppV4PduEnquireLinkResp(ctx);
  }

  public void outbind(SmppV4PduOutbind req) throws SmppProtocolException, SmppSessionException {
    // The outbind goes out with a null async response, and the return value is dropped, so the
    // caller gets no reply object.
    outboundRequestAsync(req, null);
  }

  public void onOutbind(SmppV4PduOutbind req) throws SmppProtocolException {
    throw new SmppProtocolException("onOutbind NYI", 3);
  }

  public SmppV4PduQuerySmResp querySm(
      SmppV4PduQuerySm req) throws SmppProtocolException, SmppSessionException {
    return (SmppV4PduQuerySmResp) outboundRequest(req);
  }

  public SmppV4PduQuerySmResp onQuerySm(
      SmppV4PduQuerySm req) throws SmppProtocolException {
    throw new SmppProtocolException("onQuerySm NYI", 3);
  }

  /**
   * Unlike the other outbound calls, replaceSm is final, so subclasses cannot override it.
   */
  public final SmppV4PduReplaceSmResp replaceSm(
      SmppV4PduReplaceSm req) throws SmppProtocolException, SmppSessionException {
    return (SmppV4PduReplaceSmResp) outboundRequest(req);
  }

  public SmppV4PduReplaceSmResp onReplaceSm(
      SmppV4PduReplaceSm req) throws SmppProtocolException {
    throw new SmppProtocolException("onReplaceSm NYI", 3);
  }

  public SmppV4PduSubmitSmResp submitSm(
      SmppV4PduSubmitSm req) throws SmppProtocolException, SmppSessionException {
    return (SmppV4PduSubmitSmResp) outboundRequest(req);
  }

  public SmppV4PduSubmitSmResp onSubmitSm(
      SmppV4PduSubmitSm req) throws SmppProtocolException {
    throw new SmppProtocolException("onSubmitSm NYI", 3);
  }

  public SmppV4PduUnbindResp unbind(SmppV4PduUnbind req) throws
      SmppProtocolException, SmppSessionException {
    return (SmppV4PduUnbindResp) outboundRequest(req);
  }

  public SmppV4PduUnbindResp onUnbind(
      SmppV4PduUnbind req) throws SmppProtocolException {
    // The listener is stopped and Agora closed before the response object is created, so both
    // happen before the unbind_resp leaves this method.
    stopMessageListener();
    closeAgora();
    return new SmppV4PduUnbindResp(ctx);
  }

  /**
   * Builds a generic NACK carrying the given status code.
   */
  protected final SmppPdu makeGenericNack(int statusCode) {
    SmppV4PduGenericNack resp = new SmppV4PduGenericNack(ctx);
    // The status code is the only field set on the fresh NACK, and the other fields keep whatever
    // the constructor gives them.
    resp.setStatus(statusCode);
    return resp;
  }

  /**
   * Terminates the session: stops the message listener, unbinds if the
   * session is bound, then stops the session and closes the Agora
   * connection.
   */
  void stop() {
    log.trace(
        new StringBuffer(128)
        .append("Stopping ")
        .append(getRoleName(getRole()))
        .append(" session in state ")
        .append(getStateName(getState()))
        .toString());
    /*
        Set the inactivity timeout on the SMPP connection to a few seconds
        before shutting down.
     */
    smppCfg.setInactivityTimeout(5);

    // The listener is stopped before the state check, so any unbind below is sent with the
    // listener already stopped.
    stopMessageListener();
    switch (getState()) {
      // bound states
      case 2:
      case 3: {
        log.trace("Session is bound; sending unbind.");
        try {
          // The unbind is a blocking outboundRequest, so stop() waits here for the reply or an
          // exception.
          unbind(new SmppV4PduUnbind(ctx));
        }
        catch (SmppSessionException ex) {
          // A session error is logged only at trace level and is not rethrown, so shutdown carries
          // on.
          log.trace(
              new StringBuffer(128)
              .append("Unexpected session error during shutdown unbind.")
              .append(" Exception: ")
              .append(ex)
              .toString());

        }
        catch (SmppProtocolException ex) {
          // A protocol error is logged at warn and is also swallowed, so the steps after the
          // switch still run.
          log.warn(
              new StringBuffer(128)
              .append("Unexpected protocol error during shutdown unbind.")
              .append(" Exception: ")
              .append(ex)
              .toString());
        }
        break;
      }
    }

    // stopSession comes before closeAgora, and both run whether or not the unbind was sent or
    // succeeded.
    stopSession();
    closeAgora();
  }

  /**
   * Called when the message listener stops; sends an unbind PDU if the
   * session is bound. Does not close the Agora connection.
   */
  protected void onMessageListenerStop() {
    // This shortens the timeout in the same way as stop(), changing the shared config to 5.
    smppCfg.setInactivityTimeout(5);
    // Only states 2 and 3 lead to an unbind, and other states return without any action.
    switch (getState()) {
      // bound states
      case 2:
      case 3: {
        log.trace("Session is bound; sending unbind.");
        try {
          // The unbind blocks through outboundRequest, and unlike stop(), nothing after it stops
          // the session or closes Agora.
          unbind(new SmppV4PduUnbind(ctx));
        }
        catch (SmppSessionException ex) {
          log.trace(
              new StringBuffer(128)
              .append("Unexpected session error during shutdown unbind.")
              .append(" Exception: ")
              .append(ex)
              .toString());

        }
        catch (SmppProtocolException ex) {
          // Failures are logged as in stop(), session errors at trace and protocol errors at warn,
          // and none escape this method.
          log.warn(
              new StringBuffer(128)
              .append("Unexpected protocol error during shutdown unbind.")
              .append(" Exception: ")
              .append(ex)
              .toString());
        }
        break;
      }
    }
  }
}
