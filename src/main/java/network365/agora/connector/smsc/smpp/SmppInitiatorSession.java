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
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduAlertNotification;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindReceiver;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindRequest;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindResponse;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindTransceiver;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduBindTransmitter;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDataSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDataSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDeliverSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDeliverSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduEnquireLink;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduEnquireLinkResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduOutbind;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitMulti;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitMultiResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduUnbind;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduUnbindResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppProtocolException;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSessionException;

/**
 * Manages a single connection through to an external SMSC acting as an SMPP client.
 */
final class SmppInitiatorSession extends SmppConnectorSession {
	
	private SmppInitiatorConfig cfg;
	
	SmppInitiatorSession(
			ConnectionContext context,
			SmppInitiatorConfig config,
			ConnectionFactory connFactory)
	{
		super(context, config, 1, connFactory);
		// Keep our own copy of the typed configuration in addition to the reference held by the base class.
		cfg = config;
	}

	void start(Socket socket) throws SmppSessionException, IOException {
		
		//
		// Determine the SMPP protocol version from the configured ESME interface version.
		//
		switch (cfg.getEsmeInterfaceVersion()) {
			// Interface versions 0 and 1 both map to protocol version 2, and 2 maps to 3. Any
			// other value is rejected before any connection is opened.
			case 0:
			case 1:
				ctx.protocolVersion = 2;
				break;
			
			case 2:
				ctx.protocolVersion = 3;
				break;

			default:
				throw new SmppSessionException(
						new StringBuffer(128)
						.append("EsmeInterfaceVersion value [")
						.append(cfg.getEsmeInterfaceVersion())
						.append("] not recognised.")
						.toString());
		}
		
		//
		// From the configured session mode determine whether outbound messages can flow over the session.
		//
		boolean enableOutbound = false;
		
		// Only receiver mode, value 2, leaves outbound disabled. Modes 1 and 3 both enable the
		// message listener once the bind succeeds.
		switch (cfg.getSMSCMode()) {
			case 1:
				// Transmitter: outbound messages.  Do start the message listener thread.
				enableOutbound = true;
				break;
				
			case 2:
				// Receiver: no outbound messages.  Don't start the message listener thread.
				break;
				
			case 3:
				// Messages in both directions.  Do start the message listener thread.
				enableOutbound = true;
				break;
				
			default:
				throw new SmppSessionException(
						new StringBuffer(128)
						.append("SessionMode value [")
						.append(cfg.getSMSCMode())
						.append("] not recognised.")
						.toString());
		}
		
		//
		// Open the connection to MDP before the SMPP session; if there is a configuration failure
		// that prevents connecting to MDP we don't want to have established the SMPP session and
		// have to tear it down again.
		//
		try {
			openAgora(cfg.getAccountName(), cfg.getAccountPassword(), cfg.getQueueName(), enableOutbound);
		} catch (QueueNotFoundException e) {
			String s = "Failed to connect to MDP.  Invalid queue name.";
			log.error(s);
			throw new SmppSessionException(s);
		} catch (AuthenticationException e) {
			String s = "Failed to connect to MDP.  Invalid credentials.";
			log.error(s);
			throw new SmppSessionException(s);
		} catch (ConnectionException e) {
			log.error(
					new StringBuffer(128)
					.append("Unexpected error connecting to MDP.  Exception: ")
					.append(e)
					.toString());
			throw new SmppSessionException(
					new StringBuffer(128)
					.append("Unexpected error connecting to MDP.  Error: ")
					.append(e.getMessage())
					.toString());
		}
		
		//
		// With the Agora connection established we can start and bind the SMPP session. Either of these steps
		// might fail resulting in this connection being abandoned; if that happens we need to tear down the
		// MDP connection.
		//
		try {
			// stopSession also runs here when the failure came before startSession was reached,
			// for example a bad bind field, so it is called on a session that was never started.
			// The session is stopped before MDP is closed, mirroring the opening order in reverse.
			startAndBindSession(socket, enableOutbound);
		} catch (SmppSessionException e) {
			stopSession();
			closeAgora();
			throw e;
		} catch (IOException e) {
			stopSession();
			closeAgora();
			throw e;
		}
	}


	private void startAndBindSession(Socket socket, boolean enableOutbound) throws SmppSessionException, IOException {
		
		//
		// Prepare the bind request.
		//
		
		final String TRANSMITTER = "Transmitter";
		final String RECEIVER = "Receiver";
		final String TRANSCEIVER = "Transceiver";
		
		SmppPduBindRequest request;
		String s;
		
		try {
			// These case values must match those in start and in the bind dispatch below, because
			// the request created here is cast back by mode when it is sent.
			switch (cfg.getSMSCMode()) {
				case 1:
					request = new SmppPduBindTransmitter(ctx);
					s = TRANSMITTER;
					break;
					
				case 2:
					request = new SmppPduBindReceiver(ctx);
					s = RECEIVER;
					break;
			
				case 3:
					request = new SmppPduBindTransceiver(ctx);
					s = TRANSCEIVER;
					break;
				
				default:
					throw new SmppSessionException(
							new StringBuffer(128)
							.append("SessionMode value [")
							.append(cfg.getSMSCMode())
							.append("] not recognised.")
							.toString());
			}
		} catch (SmppProtocolException e) {
			// Should not happen, but just in case...
			String msg = new StringBuffer(128)
					.append("Unexpected internal error creating bind request. ")
					.append("Exception: ")
					.append(e)
					.toString();
				log.error(msg);
				throw new SmppSessionException(msg);
		}
		
		log.trace(new StringBuffer(128)
				.append("Preparing Bind ")
				.append(s)
				.append(", system_id [")
				.append(cfg.getSMSCSystemId())
				.append("], system_type [")
				.append(cfg.getSMSCSystemType())
				.append("], addr_ton [0x")
				.append(Integer.toHexString(cfg.getSMSCReceiverListenTON()))
				.append("], addr_npi [0x")
				.append(Integer.toHexString(cfg.getSMSCReceiverListenNPI()))
				.append("], address_range [")
				.append(cfg.getSMSCReceiverListenAddress())
				.append("]")
				.toString());
		
		// fieldName is set before each setter so the catch below can name the rejected field. For
		// example, a password the request refuses is reported as "Invalid Password configuration
		// setting".
		String fieldName = null;
		try {
			fieldName = "System ID";
			request.setSystemId(cfg.getSMSCSystemId());
			
			fieldName = "Password";
			request.setPassword(cfg.getSMSCPassword());

			fieldName = "System Type";
			request.setSystemType(cfg.getSMSCSystemType());

			//
			// A transmitter bind only carries the address range from protocol version 3 onwards.
			//
			if (cfg.getSMSCMode() != 1 ||
					ctx.protocolVersion >= 3)
			{
				fieldName = "Address Range TON";
				// The cast keeps only the low 8 bits of the configured value, so 0x1FF would be
				// sent as 0xFF.
				request.setAddressRangeTon((byte) cfg.getSMSCReceiverListenTON());	

				fieldName = "Address Range NPI";
				request.setAddressRangeNpi((byte) cfg.getSMSCReceiverListenNPI());				

				fieldName = "Address Expression";
				request.setAddressRange(cfg.getSMSCReceiverListenAddress());
			}
		} catch (SmppProtocolException e) {
			log.error(new StringBuffer(128)
				.append("Error preparing bind request field [")
				.append(fieldName)
				.append("]. Exception: ")
				.append(e)
				.toString());
			throw new SmppSessionException(new StringBuffer(128)
				.append("Invalid ")
				.append(fieldName)
				.append(" configuration setting. Error: ")
				.append(e.getMessage())
				.toString());
		}
		
		// The socket is taken into use only after every bind field has been accepted, so a
		// configuration error fails without any traffic to the SMSC.
		startSession(socket);

		//
		// The bind is sent asynchronously. The anonymous class completes a successful binding
		// operation: the message listener thread is started if appropriate.
		//
		final boolean ENABLE_OUTBOUND = enableOutbound;
		// ENABLE_OUTBOUND is a final copy because the anonymous class can only capture final
		// locals. The listener is started only when the bind status is 0, so a rejected bind
		// completes without it.
		SmppAsyncResponse aresp = new SmppAsyncResponse() {
			
			/*
			 * Handle the bind response.  If the bind has succeeded and outbound messages are
			 * to be sent, start the message listener.
			 */
			public void onCompletion(SmppPdu resp) {
				try {
					if (ENABLE_OUTBOUND && resp.getStatus() == 0) {
						startMessageListener();
					}
					// The response is handed on only after the listener has been started, so the
					// thread waiting on the bind does not see it complete before outbound flow is
					// possible.
					super.onCompletion(resp);
				}
				catch (SmppSessionException e) {
					SmppInitiatorSession.this.log.error(
							new StringBuffer(128)
							.append("Unexpected failure starting message listener ")
							.append("in completion handler. Exception: ")
							.append(e)
							.toString());
					// On a listener failure the exception is passed on in place of the response,
					// so the waiting thread receives the error rather than a successful bind.
					super.onCompletion(e);
				}
			}
		};
		
		log.trace("Binding...");
		try {
			switch (cfg.getSMSCMode()) {
				case 1:
					// This cast relies on the request having been built by the same mode switch
					// above.
					bindTransmitterAsync((SmppPduBindTransmitter) request, aresp);
					break;
				case 2:
					bindReceiverAsync((SmppPduBindReceiver) request, aresp);
					break;
				case 3:
					bindTransceiverAsync((SmppPduBindTransceiver) request, aresp);
					break;
				default:
					throw new SmppSessionException(
							new StringBuffer(128)
							.append("SessionMode value [")
							.append(cfg.getSMSCMode())
							.append("] not recognised.")
							.toString());
			}
		} catch (SmppProtocolException e) {
			String msg = new StringBuffer(128)
				.append("Bind failed with protocol error, command_status [")
				.append(e.getCommandStatus())
				.append("], error: ")
				.append(e.getMessage())
				.toString();
			log.error(msg);
			throw new SmppSessionException(msg);
		} catch (SmppSessionException e) {
			// Just log the error then rethrow.
			log.error(new StringBuffer(128)
					.append("Bind failed with session error: ")
					.append(e.getMessage())
					.toString());
			throw e;
		}

		//
		// Wait for the bind response.
		//
		SmppPduBindResponse bindResp;
		try {
			// The reply to any of the three bind requests is expected to be a bind response.
			bindResp = (SmppPduBindResponse) aresp.waitAndCollectResponse();	
		} catch (SmppProtocolException e) {
			String msg = new StringBuffer(128)
				.append("Bind response failed with protocol error, command_status [")
				.append(e.getCommandStatus())
				.append("], error: ")
				.append(e.getMessage())
				.toString();
			log.error(msg);
			throw new SmppSessionException(msg);
		} catch (SmppSessionException e) {
			// Just log the error then rethrow.
			log.error(new StringBuffer(128)
					.append("Bind response failed with session error: ")
					.append(e.getMessage())
					.toString());
			throw e;
		}
		
		log.trace(new StringBuffer(128)
			.append("Bind response, command_status [")
			.append(getCommandStatusName(bindResp.getStatus()))
			.append("], system_id [")
			.append(bindResp.getSystemId())
			.append("], interface_version [0x")
			.append(Integer.toHexString(bindResp.getScInterfaceVersion()))
			.append("]")
			.toString());
				
		// A non-zero status throws, and start then stops the session and closes MDP. The listener
		// was never started in this case, because it starts only on status 0.
		if (bindResp.getStatus() == 0) {
			log.trace("Bound successfully.");
		} else {
			// Give a slightly more informative error based on the return code.
			String explain;
			// Codes 13, 14, 15 and 83 get a specific hint. Any other code is reported by its
			// status name.
			switch (bindResp.getStatus()) {
				case 13:
					explain = "Credentials may be incorrect.";
					break;
				case 14:
					explain = "The password is too long or contains invalid characters.";
					break;
				case 15:
					explain = "The system ID is too long or contains invalid characters.";
					break;
				case 83:
					explain = "The system Type is too long or contains invalid characters.";
					break;
				default:
					explain = new StringBuffer(128)
						.append("Unexpected failure code [")
						.append(getCommandStatusName(bindResp.getStatus()))
						.append("]")
						.toString();
					break;
			}
			throw new SmppSessionException(
					new StringBuffer(128)
					.append("Bind failed. ")
					.append(explain)
					.toString());
		}
	}

	@Override
	protected Message[] onOutboundMessage(Message message) throws SmppSessionException {
		
		//
		// Forward a message dequeued from MDP to the SMSC, splitting it into submit requests
		// as needed. Returns the delivery status messages to be sent back to the originator.
		//
		
		//
		// Discard delivery-status messages.
		//
		try {
			// The property is checked before it is read. If it is still missing, the catch below
			// treats the message as an ordinary outbound message.
			if (message.containsProperty(Prop.CONTENT_TYPE) &&
					message.getString(Prop.CONTENT_TYPE).equals("message/delivery-status")) {
				log.warn("Discarding ESME delivery report.");
				// An empty array means no status messages are returned to the originator for a
				// discarded report.
				return new Message[0];
			}
		} catch (PropertyNotFoundException ignored) {
		}
		
		//
		// Create the sequence of PDUs that correspond to this message. This sequence
		// constitutes one or more submit_sm or submit_multi requests.
		//
		SMPPMessageSplitter msgSplitter = new SMPPMessageSplitter(cfg, ctx);
		SmppPdu[] pdu = msgSplitter.makeSubmitRequests(message);
		
		ctx.info(new StringBuffer(128)
			.append("Outbound message split to ")
			.append(pdu.length)
			.append(" SMPP submit requests.")
			.toString());
		
		// Parts are sent strictly in order, and each one blocks until its response arrives. While
		// throttling persists and resending is enabled, the same part is retried for as long as
		// the SMSC keeps throttling.
		for (int i = 0; i < pdu.length; ++i) {
			
			boolean resend = false;
			do {
				try {
					if (pdu[i] instanceof SmppPduSubmitSm) {
	
						//
						// Send the submit_sm request and collect the response.
						//
						ctx.info(new StringBuffer(128)
								.append("Sending part ")
								.append(i + 1)
								.append(" of ")
								.append(pdu.length)
								.append(" using submit_sm.")
								.toString());
	
						SmppPduSubmitSm request = (SmppPduSubmitSm) pdu[i];
						SmppPduSubmitSmResp response = submitSm(request);
	
						//
						// Resend on a throttling error, otherwise record the response.
						//
						resend = checkResendStatus(response.getStatus());						
						// A throttled attempt is not recorded with the splitter. Only the final,
						// non-resent response for each part counts toward the delivery status.
						if (!resend) {
							msgSplitter.onSubmitSmResponse(request, response);							
						}
					}
					else if (pdu[i] instanceof SmppPduSubmitMulti) {
	
						//
						// Send the submit_multi request and collect the response.
						//
						ctx.info(new StringBuffer(128)
								.append("Sending part ")
								.append(i + 1)
								.append(" of ")
								.append(pdu.length)
								.append(" using submit_multi.")
								.toString());
	
						SmppPduSubmitMulti request = (SmppPduSubmitMulti) pdu[i];
						SmppPduSubmitMultiResp response = submitMulti(request);
	
						//
						// Resend on a throttling error, otherwise record the response.
						//
						resend = checkResendStatus(response.getStatus());						
						if (!resend) {
							msgSplitter.onSubmitMultiResponse(request, response);
						}
					}
				} catch (SmppProtocolException e) {
					// The part is recorded as failed and not resent.
					resend = false;
					ctx.warn(
							new StringBuffer(128)
							.append("Protocol exception sending message. ")
							.append(e)
							.toString());
					if (pdu[i] instanceof SmppPduSubmitSm) {
						msgSplitter.onSubmitSmFailure((SmppPduSubmitSm) pdu[i]);
					} else if (pdu[i] instanceof SmppPduSubmitMulti) {
						msgSplitter.onSubmitMultiFailure((SmppPduSubmitMulti) pdu[i]);
					}
				}
				
				if (resend) {
					// Re-sending after the retry interval.
					int retryInterval = cfg.getRetryInterval();
					ctx.info(
							new StringBuffer(128)
							.append("Will re-send in ")
							.append(retryInterval)
							.append(" seconds.")
							.toString());
					// The retry interval is in seconds, unlike the per-part submission delay
					// below, which is in milliseconds.
					delay(retryInterval);
				}
				else {
					// Normal flow control: pause before sending the next page.
					delayMillis(cfg.getSMSCMessageSubmissionDelayMillis());
				}
			} while (resend);
		}
		
		ctx.info("Preparing message delivery and handover status.");
		return msgSplitter.getDeliveryStatusMessages();
	}

	/**
	 * Only status 88 can cause a resend, and only when non-deliver-on-throttling is off. Every
	 * other status, including failures, returns false and goes through normal handling.
	 */
	protected boolean checkResendStatus(int status) {
		
		boolean resend = false;
		
		switch (status) {
			case 88:
				/*
				 * The SMSC is throttling. We will either resend the message (with delay)
				 * or allow normal failure handling depending on the non_deliver_on_throttling_error flag.
				 */
				log.warn("Throttling error received.");
				if (!cfg.getSMSCNonDeliverOnThrottlingError()) {
					resend = true;
				}
				break;
				
			default:
				break;
		}
		
		return resend;		
	}
	
	public void onAlertNotification(SmppPduAlertNotification req) throws SmppProtocolException {
		/*
		 * Received alert notification request. This implementation discards this request.
		 */
	}

	public SmppPduDataSmResp onDataSm(SmppPduDataSm req) throws SmppProtocolException {
		/*
		 * Received data_sm request. Similar to deliver_sm: transcode the message and send
		 * message to MDP.
		 */
		SMPPMessageTranscoder transcoder = new SMPPMessageTranscoder(cfg, ctx);
		SmppPduDataSmResp response = (SmppPduDataSmResp) req.getResponseInstance();
		Message msg = null;

		log.info("Received data_sm.");
		
		// Transcode request to a Message.
		try {
			msg = transcoder.decodeDataSm(req);
		} catch (SMPPDecodingException e) {
			log.warn(
					new StringBuffer(128)
					.append("Permanent error: failed to transcode data_sm. ")
					.append(e.toString())
					.toString());
			// The status values follow the log wording: 101 for a permanent decoding failure, 100
			// for a temporary queue error, and 102 when a recipient has no route.
			response.setStatus(101);
			return response;
		}
		
		// Put message on the queue.
		Address[] failedRecipients;
		try {
			failedRecipients = inboundMessage(msg);
		} catch (ConnectionException e) {
			log.warn(
					new StringBuffer(128)
					.append("Temporary error: exception submitting message. ")
					.append(e.toString())
					.toString());
			response.setStatus(100);
			return response;
		}	
		// Both null and an empty array mean every recipient was routed. A single failed recipient
		// rejects the whole message with status 102.
		if (failedRecipients != null && failedRecipients.length != 0) {
			log.warn("Message rejected: no route to recipient.");
			response.setStatus(102);
			return response;
		}
	
		response.setStatus(0);
		return response;
	}

	public SmppPduDeliverSmResp onDeliverSm(SmppPduDeliverSm req) throws SmppProtocolException {
		/*
		 * Received deliver_sm request, an incoming SMS.  Transcode the request and send
		 * it to MDP. Respond to the request with the relevant status.
		 */
		SMPPMessageTranscoder transcoder = new SMPPMessageTranscoder(cfg, ctx);
		// The response is created from the request, so it pairs with the incoming deliver_sm. Its
		// status is set on every return path.
		SmppPduDeliverSmResp response = (SmppPduDeliverSmResp) req.getResponseInstance();
		Message msg = null;

		log.info("Received deliver_sm.");
		
		// Transcode request to a Message.
		try {
			msg = transcoder.decodeDeliverSm(req);
		} catch (SMPPDecodingException e) {
			log.warn(
					new StringBuffer(128)
					.append("Permanent error: failed to transcode deliver_sm. ")
					.append(e.toString())
					.toString());
			response.setStatus(101);
			return response;
		}
		
		// Put message on the queue.
		Address[] failedRecipients;
		try {
			failedRecipients = inboundMessage(msg);
		} catch (ConnectionException e) {
			log.warn(
					new StringBuffer(128)
					.append("Temporary error: exception submitting message. ")
					.append(e.toString())
					.toString());
			response.setStatus(100);
			return response;
		}	
		if (failedRecipients != null && failedRecipients.length != 0) {
			log.warn("Message rejected: no route to recipient.");
			response.setStatus(102);
			return response;
		}
	
		response.setStatus(0);
		return response;
	}

	public SmppPduEnquireLinkResp onEnquireLink(SmppPduEnquireLink req) throws SmppProtocolException {
		/*
		 * Received enquire link request (keep alive or ping). Respond with a successful (no status) response.
		 */
		return new SmppPduEnquireLinkResp(ctx);
	}

	public void onOutbind(SmppPduOutbind req) throws SmppProtocolException {
		/*
		 * This is a client implementation; outbind is not supported.
		 */
		throw new SmppProtocolException("outbind not supported", 3);
	}

	public SmppPduUnbindResp onUnbind(SmppPduUnbind req) throws SmppProtocolException {
		/*
		 * Cleanly close this connection when receiving an unbind request. Do some final
		 * cleanup before returning a response.
		 */
		stopMessageListener();
		closeAgora();
		return (SmppPduUnbindResp) req.getResponseInstance();
	}
}
