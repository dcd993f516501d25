package network365.agora.connector.smsc.smpp;

import java.util.ArrayList;

import network365.agora.api.Message;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppConnectorConfig;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPdu;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDeliverSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDeliverSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduRequest;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitMulti;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitMultiResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppProtocolException;

/**
 * Encodes a message into an array of PDUs and keeps track of the delivery status of the message.
 */
public class SMPPMessageSplitter extends SmppRecipientTracker
{
	protected SmppConnectorConfig smppConnectorConfig;
	protected SMPPMessageTranscoder transcoder;

	public SMPPMessageSplitter(SmppConnectorConfig smppConnectorConfig, ConnectionContext ctx)
	{
		super(ctx);

		this.smppConnectorConfig = smppConnectorConfig;
		transcoder = new SMPPMessageTranscoder(smppConnectorConfig, ctx);
	}

	/**
	 * Resets the tracker for msg; returns an empty array when the message itself cannot be
	 * encoded, and leaves out recipients that fail individually, recording them as unroutable.
	 */
	public SmppPdu[] makeSubmitRequests(Message msg)
	{
		// initialize the instance with a new message.
		this.reset();

		// 1. transcode the submit PDU
		// 2. get recipient summary
		// if either of this fails the whole message submission has failed!
		try
		{
			message = msg;
			// Encoded once up front only to get the source address and to fail the whole message
			// early; every request below is encoded afresh.
			SmppPduSubmitMulti submitMulti = transcoder.encodeSubmitMultiNoRecipients(msg);
			fromMsisdn = submitMulti.getSourceAddr();
			this.getRecipientSummary();
		}
		catch (SMPPEncodingException ee)
		{
			onTranscodeFailure();
			return new SmppPduRequest[0];
		}

		int batchSize = smppConnectorConfig.getRecipientBatchSize();

		// compiled list of submit pdus to be returned from this method
		ArrayList requestList = new ArrayList(recipients.length);

		for (int i = 0; i < recipients.length; i++)
		{
			// check if the current recipient has the same registered delivery option as the
			// next one on the list. batching/grouping is only performed if that's the case.
			// Also if the batch size is one or if this is the last element in the recipient
			// list then there's no reason to group up recipients and dispatch a multi request.
			byte regDel = recipients[i].getRegisteredDelivery();

			// Only consecutive recipients with equal registered delivery are grouped. Example with
			// batch size 5 and options 1,1,0,1: one multi request for the first two, then a single
			// submit for each of the last two. A batch size of 1 always gives single submits.
			if (batchSize != 1 && i != recipients.length - 1 && regDel == recipients[i + 1].getRegisteredDelivery())
			{
				SmppPduSubmitMulti submitMulti = null;
				int cRecipients = 0;
				try
				{
					submitMulti = transcoder.encodeSubmitMultiNoRecipients(message);
					submitMulti.setRegisteredDelivery(regDel);
				}
				catch (SMPPException ee)
				{
					// this particular recipient could not be encoded. indicate this failure.
					unroutableRecipients.add(recipients[i].getPropAddress());
					// Skips only this recipient; the next one is considered for grouping on its
					// own.
					continue;
				}

				// adds consecutive recipients to the multi request, advancing 'i' over every
				// recipient that is taken into this request.
				do
				{
					try
					{
						submitMulti.addDestAddr(
							recipients[i].getTon(),
							recipients[i].getNpi(),
							recipients[i].getAddress());
						// Recipients that fail to encode are not counted towards the batch size.
						cRecipients++;
					}
					catch (SmppProtocolException ee)
					{
						// this particular recipient could not be encoded. indicate this failure.
						// simply skip over this element. there's no point in failing this message
						// completely. the remaining recipients will still go through.
						unroutableRecipients.add(recipients[i].getPropAddress());
					}

					// the multi request is complete at the last recipient, when the next recipient has
					// a different registered delivery option, or once the batch is full.
					if (i + 1 == recipients.length
							|| recipients[i + 1].getRegisteredDelivery() != regDel
							|| cRecipients >= smppConnectorConfig.getRecipientBatchSize())
					{
						requestList.add(submitMulti);
						break;
					}
					// After the break, the outer loop's increment moves on to the first recipient
					// not yet taken.
					i++;
				}
				while (true);
			}
			else
			{
				try
				{
					SmppPduSubmitSm submitSm = transcoder.encodeSubmitSmNoRecipients(message);
					submitSm.setRegisteredDelivery(regDel);
					submitSm.setDestinationAddr(recipients[i].getAddress());
					submitSm.setDestAddrTon(recipients[i].getTon());
					submitSm.setDestAddrNpi(recipients[i].getNpi());
					requestList.add(submitSm);
				}
				catch (SMPPException ee)
				{
					// this particular recipient could not be encoded. indicate this failure.
					unroutableRecipients.add(recipients[i].getPropAddress());
				}
			}
		}

		return (SmppPdu[]) requestList.toArray(new SmppPdu[0]);
	}

	public void onSubmitSmResponse(SmppPduSubmitSm request, SmppPduSubmitSmResp response)
	{
		this.updateRecipient(request.getDestinationAddr(), response.getStatus(), response.getMessageId());
	}

	public void onSubmitSmFailure(SmppPduSubmitSm request)
	{
		// With no response, 0xFF is recorded as this recipient's status.
		this.updateRecipient(request.getDestinationAddr(), 0xFF, null);
	}

	public void onSubmitMultiResponse(SmppPduSubmitMulti request, SmppPduSubmitMultiResp response)
	{
		int cRecipients = request.getNumberOfDests();
		int cRejected = response.getNoUnsuccess();
		int status = response.getStatus();
		String msgId = response.getMessageId();

		// Per-destination errors from the response are applied before the overall status and
		// message id are applied to every destination in the request.
		for (int i = 0; i < cRejected; i++)
		{
			this.updateRecipient(response.getDestinationAddr(i), response.getErrorStatusCode(i), null);
		}

		for (int i = 0; i < cRecipients; i++)
		{
			this.updateRecipient(request.getDestinationAddr(i), status, msgId);
		}
	}

	public void onSubmitMultiFailure(SmppPduSubmitMulti request)
	{
		int cRecipients = request.getNumberOfDests();

		for (int i = 0; i < cRecipients; i++)
		{
			this.updateRecipient(request.getDestinationAddr(i), 0xFF, null);
		}
	}

	/**
	 * Delivery never batches: every recipient gets its own deliver request, built from a fresh
	 * encoding.
	 */
	public SmppPduDeliverSm[] makeDeliverRequests(Message msg)
	{
		// initialize the instance with a new message.
		this.reset();
		message = msg;
		
		// 1. transcode the deliver PDU
		// 2. get recipient summary
		// if either of this fails the whole message delivery has failed!
		try
		{
			// Encoded once only to get the source address and to fail the whole message early.
			SmppPduDeliverSm deliverSm = transcoder.encodeDeliverSmNoRecipients(message);
			fromMsisdn = deliverSm.getSourceAddr();
			this.getRecipientSummary();
		}
		catch (SMPPEncodingException ee)
		{
			onTranscodeFailure();
			return new SmppPduDeliverSm[0];
		}
		ArrayList requestList = new ArrayList(recipients.length);
		for (int i = 0; i < recipients.length; i++)
		{
			SmppRecipientTracker.SmppRecipientSummary r = recipients[i];
			try
			{
				SmppPduDeliverSm deliverSm = transcoder.encodeDeliverSmNoRecipients(message);
				deliverSm.setDestinationAddr(r.getAddress());
				deliverSm.setDestAddrTon(r.getTon());
				deliverSm.setDestAddrNpi(r.getNpi());
				deliverSm.setRegisteredDelivery(r.getRegisteredDelivery());
				requestList.add(deliverSm);
			}
			catch (SMPPException ee)
			{
				// this recipient could not be properly resolved.
				// so simply skip this recipient.
				unroutableRecipients.add(r.getPropAddress());
			}
		}
		return (SmppPduDeliverSm[]) requestList.toArray(new SmppPduDeliverSm[0]);
	}

	public void onDeliverSmResponse(SmppPduDeliverSm request, SmppPduDeliverSmResp response)
	{
		this.updateRecipient(request.getDestinationAddr(), response.getStatus(), null);
	}

	public void onDeliverSmFailure(SmppPduDeliverSm request)
	{
		this.updateRecipient(request.getDestinationAddr(), 0xFF, null);
	}

	protected byte extractRegisteredDeliveryOption(PropertySet props, byte defaultValue)
	{
		return transcoder.encodeRegisteredDelivery(props, defaultValue);
	}

	protected SmppRecipientTracker.SmppRecipientSummary extractRecipient(PropertySet recip)
	{
		// Returns null when no SMS address can be extracted from the recipient's properties.
		SMSAddress smsAddress = SmppUtils.extractAddress(recip);
		if (smsAddress != null)
		{
			SmppRecipientTracker.SmppRecipientSummary summary = new SmppRecipientTracker.SmppRecipientSummary(smsAddress.getAddress());
			// The casts keep only the low 8 bits of TON and NPI.
			summary.setTon((byte) smsAddress.getTON());
			summary.setNpi((byte) smsAddress.getNPI());
			return summary;
		}
		return null;
	}
}
