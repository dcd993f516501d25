/*
 * Converts between platform Message objects and UCP request objects. encodeSubmitSM builds a
 * submit request from a message. It keeps only the recipients whose routing identifier matches the
 * message's, picks the first usable originator, then maps the optional properties one by one;
 * where a property is missing, that step is simply skipped. decodeDeliverySM and
 * decodeDeliveryNotification go the other way, building a new Message from an incoming delivery or
 * notification request. The four date helpers convert between Date and the ten-digit period or
 * twelve-digit timestamp strings.
 */
package network365.agora.connector.smsc.ucp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import network365.agora.api.Address;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.api.extensions.sms.SMSProp;

/**
 * Transcoder for Message instances and UCP request messages.
 *
 */
public final class UcpMessageTranscoder
{
	/**
	 * Reads day, month, two-digit year, hour and minute, ten digits in all, using the default
	 * locale and time zone; the ParseException detail is dropped, unlike in the timestamp variant.
	 */
	protected static Date decodeUcpPeriod(String period) throws DecodeException
	{
		// A new formatter on each call avoids sharing SimpleDateFormat, whose parse and format
		// state is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmm");
		try
		{
			Date date = formatter.parse(period);
			return date;
		}
		catch (ParseException ex)
		{
			throw new DecodeException("Period parse error");
		}
	}

	/**
	 * The result is always ten digits, because each two-letter pattern pads with a zero; "yy"
	 * keeps only the last two digits of the year.
	 */
	protected static String encodeUcpPeriod(Date period)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmm");
		return formatter.format(period);
	}

	/**
	 * Same layout as the period plus two digits of seconds, twelve digits in all; the parse error
	 * text is kept in the exception.
	 */
	protected static Date decodeUcpTimestamp(String timestamp)
		throws DecodeException
	{
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmmss");
		try
		{
			Date date = formatter.parse(timestamp);
			return date;
		}
		catch (ParseException ex)
		{
			throw new DecodeException("Timestamp parse error: "
			    + ex.getMessage());
		}
	}

	protected static String encodeUcpTimestamp(Date timestamp)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmmss");
		return formatter.format(timestamp);
	}

	/**
	 * Cached Class for address properties, loaded through loadClass on the first encodeSubmitSM
	 * call and reused afterwards.
	 */
	static Class addressImplClass;

	/**
	 * msgRecips is an output list that receives the address string of each selected recipient in
	 * TO order; it is filled before the originator and content are handled, so a later
	 * EncodeException can leave it already holding entries.
	 */
	protected final static SubmitShortMessageRequest encodeSubmitSM
	    (Message msg, LinkedList msgRecips)
		throws EncodeException
	{
		LinkedList smsAddresses = new LinkedList();

		try
        {
		    // If the message has no routing identifier, or no TO array, the outer catch turns that
		    // into EncodeException.
		    int msgRoutingId = msg.getInt(Prop.ROUTING_IDENTIFIER);
		    Address[] propAddrs = (Address[])msg.getPropertySetArray(
		        Prop.TO,
		        (addressImplClass == null) 
		            ? (addressImplClass =
		                loadClass("network365.agora.message.AddressImpl"))
		            : addressImplClass);
		    // For example, with a message routing id of 2 and TO entries with ids 2, 3 and 2, the
		    // first and third are kept; entries without an id, or rejected by SMSAddress, are
		    // skipped silently.
		    for (int i = 0; i < propAddrs.length; ++i)
		    {
		        try
                {
		            int recipRoutingId = propAddrs[i].getInt(Prop.ROUTING_IDENTIFIER);
		            if (msgRoutingId == recipRoutingId)
		            {
	                    SMSAddress smsAddress =
	                        SMSAddress.fromAddress(propAddrs[i]);
	                    smsAddresses.add(smsAddress);
		            }
                }
		        catch (PropertyNotFoundException ex)
		        {
		        }
                catch (InvalidAddressFormatException ex)
                {
                }
		    }
        }
        catch (PropertyNotFoundException ex)
        {
			throw new EncodeException(
			    "Failed to retrieve recipient information. Error: "
			    + ex.getMessage());
        }

		if (smsAddresses.size() == 0)
		{
			throw new EncodeException("Message has no suitable recipients");
		}

		SubmitShortMessageRequest ssmr = new SubmitShortMessageRequest();

		for (int i = 0; i < smsAddresses.size(); ++i)
		{
			SMSAddress smsAddress = (SMSAddress)smsAddresses.get(i);
			msgRecips.add(smsAddress.getAddress());
		}

		// The list is reused to gather originator candidates.
		smsAddresses.clear();

        try
        {
    		// Loads the class with Class.forName here, so a missing class becomes EncodeException
    		// rather than the NoClassDefFoundError that loadClass throws.
    		Address[] propAddrs = (Address[])msg.getPropertySetArray(
    		    Prop.FROM, Class.forName("network365.agora.message.AddressImpl"));
            for (int i = 0; i < propAddrs.length; ++i)
            {
                try
                {
                    SMSAddress smsAddress = SMSAddress.fromAddress(propAddrs[i]);
                    smsAddresses.add(smsAddress);
                }
                catch (InvalidAddressFormatException ex)
                {
                }
            }

	  	    if (smsAddresses.size() == 0)
			{
				throw new EncodeException("No suitable originator address");
			}

			// The first FROM entry that converts wins; any later ones are ignored.
			SMSAddress smsAddress = (SMSAddress)smsAddresses.getFirst();
			ssmr.setOriginatorAddress(smsAddress.getAddress());
		}
		catch (PropertyNotFoundException ex)
		{
			throw new EncodeException("No originator address for message");
		}
		catch (ClassNotFoundException ex)
		{
			throw new EncodeException("Failed to retrieve originator");
		}
		catch (IllegalArgumentException ex)
		{
            throw new EncodeException(ex.getMessage());
		}

		try
		{
			// Notification is requested only when the property is present and true; when it is
			// absent, nothing is set.
			if (msg.getBoolean(Prop.DELIVERY_STATUS_REQUESTED))
			{
				// Request delivery notification
				ssmr.setNotificationRequest(1);
				ssmr.setNotificationType(7);
			}
		}
		catch (PropertyNotFoundException ex)
		{
		}

		try
		{
			// A deferred delivery date sets the request flag to 1 and the time as a ten-digit
			// period; with no date, both stay unset.
			Date deferredDate = msg.getDate(Prop.DELIVERY_DATE);
			ssmr.setDeferredDeliveryRequested(1);
			ssmr.setDeferredDeliveryTime(encodeUcpPeriod(deferredDate));
		}
        catch (IllegalArgumentException ex)
        {
            throw new EncodeException(ex.getMessage());
        }
		catch (PropertyNotFoundException ex)
		{
		}

		try
		{
			// The expiry date becomes the validity period, in the same ten-digit format.
			Date expiryDate = msg.getDate(Prop.EXPIRY_DATE);
			ssmr.setValidityPeriod(encodeUcpPeriod(expiryDate));
		}
        catch (IllegalArgumentException ex)
        {
            throw new EncodeException(ex.getMessage());
        }
		catch (PropertyNotFoundException ex)
		{
		}

		try
		{
			// A missing content type or body is caught below and leaves the request without any
			// body; a content type other than these two throws instead.
			String ct = msg.getString(Prop.CONTENT_TYPE);
			if (ct.compareTo("text/plain") == 0)
			{
				String text = msg.getString(Prop.TEXT_CONTENT);
                // Text is cut to 160 characters, so a 200-character text keeps its first 160.
                if (text.length() > 160)
                {
                    text = text.substring(0, 160);
                }
				ssmr.setMessageType(3);
				ssmr.setAlphanumericBody(text);
			}
			else if (
			ct.compareTo("application/x-network365-agora-gsm-binary") == 0)
			{
				int cb = msg.getInt(Prop.BINARY_CONTENT_BITCOUNT);
				byte[] pb = msg.getBytes(Prop.BINARY_CONTENT);
                // The body is cut to 140 bytes, and the bit count is capped at 1120, which is 140
                // × 8, so the count cannot exceed the bits in the cut body.
                if (pb.length > 140)
                {
                    byte[] tmp = new byte[140];
                    System.arraycopy(pb, 0, tmp, 0, 140);
                    pb = tmp;
                }
                if (cb > 1120)
                {
                    cb = 1120;
                }
				ssmr.setMessageType(4);
				ssmr.setTransparentDataBitcount(cb);
				ssmr.setTransparentDataBody(pb);
			}
			else
			{
				throw new EncodeException(ct
				    + ": unsupported content type");
			}
		}
        catch (IllegalArgumentException ex)
        {
            throw new EncodeException(ex.getMessage());
        }
		catch (PropertyNotFoundException ex)
		{
		}

		try
		{
			// Priorities 0 and 5 both request 1 and priority 9 requests 3; any other value leaves
			// priority unset.
			int priority = msg.getInt(Prop.PRIORITY);
			switch (priority)
			{
			case 0:
				ssmr.setPriorityRequested(1);
				break;
			case 5:
				ssmr.setPriorityRequested(1);
				break;
			case 9:
				ssmr.setPriorityRequested(3);
				break;
			}
		}
        catch (IllegalArgumentException ex)
        {
            throw new EncodeException(ex.getMessage());
        }
		catch (PropertyNotFoundException ex)
		{
		}

		try
		{
            // This runs before the protocol identifier step, so a present SMS_PROTOCOL_IDENTIFIER
            // overwrites the 0x47 set here.
            if (msg.getBoolean(Prop.REPLACE_EXISTING))
            {
    			ssmr.setReplacePid(0x47);
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw new EncodeException(ex.getMessage());
        }
		catch (PropertyNotFoundException pnfe)
		{
		}

        try
        {
	        // The & 0xFF turns the signed byte into 0..255, so a byte of -1 becomes 255.
	        ssmr.setReplacePid(msg.getByte(SMSProp.SMS_PROTOCOL_IDENTIFIER) & 0xFF);
        }
        catch (IllegalArgumentException ex)
        {
            throw new EncodeException(ex.getMessage());
        }
        catch (PropertyNotFoundException pnfe)
        {
        }

		return ssmr;
	}

	public final static Message decodeSubmitSM
	    (SubmitShortMessageRequest ucpMsg)
	    throws DecodeException
	{
		throw new RuntimeException("Not yet implemented!");
	}

	public final static DeliveryShortMessageRequest encodeDeliverySM
		(Message msg)
		throws EncodeException
	{
		throw new RuntimeException("Not yet implemented!");
	}

	public final static Message decodeDeliverySM
		(DeliveryShortMessageRequest ucpMsg)
		throws DecodeException
	{
		// Builds a new message: the request's recipient becomes the only TO entry and its
		// originator the only FROM entry.
		PropertySet[] props = new PropertySet[1];

		Message msg = MessageFactory.createMessage();
		SMSAddress smsAddress = new SMSAddress(ucpMsg.getRecipientAddress());
		props[0] = smsAddress.toAddress();
		msg.setPropertySetArray(Prop.TO, props);

		smsAddress = new SMSAddress(ucpMsg.getOriginatorAddress());
		props[0] = smsAddress.toAddress();
		msg.setPropertySetArray(Prop.FROM, props);

		String vp = ucpMsg.getValidityPeriod();
		if (vp != null)
		{
			msg.setDate(Prop.EXPIRY_DATE, decodeUcpPeriod(vp));
		}
		// The cast keeps the low 8 bits. Values 0x41 to 0x47 also set REPLACE_EXISTING, and the
		// byte is stored as SMS_PROTOCOL_IDENTIFIER when the SMSC sent an RPID.
		byte rpid = (byte)ucpMsg.getReplacePid();
		if (rpid >= 0x41 && rpid <= 0x47)
		{
			msg.setBoolean(Prop.REPLACE_EXISTING, true);
		}
		// -1 from the int getter means no RPID was sent; testing the uncast int matters because
		// other ints, such as 255, also cast to byte -1.
		if (ucpMsg.getReplacePid() != -1)
		{
			msg.setByte(SMSProp.SMS_PROTOCOL_IDENTIFIER, rpid);
		}

		// The service-centre timestamp is optional and is decoded only when present.
		String scts = ucpMsg.getServiceCenterTimestamp();
		if (scts != null)
		{
			msg.setDate(Prop.MESSAGE_RECEIVED_TIMESTAMP,
			decodeUcpTimestamp(scts));
		}

		// MT 2 (numeric) and MT 3 (alphanumeric) both become text/plain, and MT 4 becomes binary
		// with its bit count; any other MT throws after the addresses and dates are already set on
		// the message, which is then discarded.
		int mt = ucpMsg.getMessageType();

		switch (mt)
		{
		case 2:
			msg.setString(Prop.CONTENT_TYPE, "text/plain");
			msg.setString(Prop.TEXT_CONTENT, ucpMsg.getNumericBody());
			break;
		case 3:
			msg.setString(Prop.CONTENT_TYPE, "text/plain");
			msg.setString(Prop.TEXT_CONTENT, ucpMsg.getAlphanumericBody());
			break;
		case 4:
			msg.setString(Prop.CONTENT_TYPE, "application/x-network365-agora-gsm-binary");
			msg.setInt(Prop.BINARY_CONTENT_BITCOUNT,
			ucpMsg.getTransparentDataBitcount());
			msg.setBytes(Prop.BINARY_CONTENT, ucpMsg.getTransparentDataBody());
			break;
		default:
			throw new DecodeException("Unknown message type MT=" + mt);
		}

		return msg;
	}

	public final static DeliveryNotificationRequest
	    encodeDeliveryNotification(Message msg)
		throws EncodeException
	{
		throw new RuntimeException("Not yet implemented!");
	}

	public final static Message decodeDeliveryNotification
		(DeliveryNotificationRequest ucpMsg)
		throws DecodeException
	{
		// The request's originator becomes the Address that carries the delivery status, while the
		// request's recipient becomes the TO of the new message.
		SMSAddress smsAddress = new SMSAddress(ucpMsg.getOriginatorAddress());
		Address recipient = smsAddress.toAddress();

		int status = ucpMsg.getDeliveryStatus();
		// Only statuses 0, 1 and 2 are accepted, each passed through unchanged; any other value
		// throws DecodeException.
		switch (status)
		{
		case 0:
			status = 0;
			break;
		case 1:
			status = 1;
			break;
		case 2:
			status = 2;
			break;
		default:
			throw new DecodeException("Invalid delivery status");
		}

		recipient.setInt(Prop.DELIVERY_STATUS, status);
		recipient.setInt(Prop.DELIVERY_STATUS_REASON_CODE,
		    ucpMsg.getDeliveryStatusReasonCode());
		recipient.setDate(Prop.DELIVERY_STATUS_TIMESTAMP,
		    decodeUcpTimestamp(ucpMsg.getDeliveryTimestamp()));

		int mt = ucpMsg.getMessageType();

		// Only MT 3 yields a message: a "message/delivery-status" message whose sole
		// DELIVERY_STATUS_RECIPIENTS entry is the status-bearing address; a non-null alphanumeric
		// body is copied there as the status message.
		switch (mt)
		{
		case 3:
            String s = ucpMsg.getAlphanumericBody();
            if (s != null)
            {
                recipient.setString(Prop.DELIVERY_STATUS_MESSAGE, s);
            }

            Message msg = MessageFactory.createMessage();
	        msg.setString(Prop.CONTENT_TYPE, "message/delivery-status");

	        smsAddress = new SMSAddress(ucpMsg.getRecipientAddress());
	        Address to[] = new Address[1];
	        to[0] = smsAddress.toAddress();
	        msg.setPropertySetArray(Prop.TO, to);

	        msg.setDate(Prop.MESSAGE_RECEIVED_TIMESTAMP,
	            decodeUcpTimestamp(ucpMsg.getServiceCenterTimestamp()));

	        Address[] recips = new Address[1];
	        recips[0] = recipient;
	        msg.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, recips);

			return msg;
		}

		// Any other MT ends here, after the status properties were set on an address that is then
		// dropped.
		throw new DecodeException("Inappropriate message type MT=" + mt);
	}

    /**
     * Loads the class that is specified by a String argument.
     *
     * @param  className  the full name (eg "java.util.Hashtable") of
     *                    the required class.
     * @exception  NoClassDefFoundError  when the class is not found.
     */

    static Class loadClass(String className)
    {
        try
        {
			return Class.forName(className);
		}
        catch (ClassNotFoundException e)
        {
			// Callers such as the cached address-class lookup therefore get an unchecked Error,
			// not EncodeException, when the class is missing.
			throw new NoClassDefFoundError(e.getMessage());
		}
    }
}
