/*
 * Value type for an SMTP address with an optional friendly name. It converts to and from the
 * generic Address property set, which holds the type "SMTP", the address and, when a name exists,
 * SMTPProp.SMTP_FRIENDLYNAME. It also converts to and from the text form "SMTP:address" or
 * "SMTP:address:name". The isAddressType and isAddressString checks look only at the type or
 * prefix, while fromAddress and fromString throw InvalidAddressFormatException on anything they
 * cannot parse.
 */
package network365.agora.api.extensions.smtp;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import network365.agora.api.Address;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;

public class SMTPAddress
{
	public static final String ADDRESS_TYPE = "SMTP";

	protected String address;
	protected String friendlyName;

	public SMTPAddress(String address, String friendlyName)
	{
		this.address = address;
		this.friendlyName = friendlyName;
	}

	public String getAddress() { return address; }
	public String getFriendlyName() { return friendlyName; }

	public Address toAddress()
	{
		Address propAddr = MessageFactory.createAddress();
		propAddr.setString(Prop.ADDRESS_TYPE, ADDRESS_TYPE);
		propAddr.setString(Prop.ADDRESS, address);
		if (friendlyName != null)
			propAddr.setString(SMTPProp.SMTP_FRIENDLYNAME, friendlyName);
		return propAddr;
	}

	/**
	 * A missing type property counts as not SMTP rather than as an error.
	 */
	public static final boolean isAddressType(Address propAddress)
	{
		try
		{
			String atype = propAddress.getString(Prop.ADDRESS_TYPE);
			if (atype.compareTo(ADDRESS_TYPE) != 0)
				return false;
			return true;
		}
		catch (PropertyNotFoundException pnfe)
		{
			return false;
		}
	}

	public static final boolean isAddressType(String typeToCheck)
	{
		return typeToCheck.compareTo(ADDRESS_TYPE) == 0;
	}

	/**
	 * The friendly name is optional and comes back null when absent; a missing address property,
	 * like any other type, ends in InvalidAddressFormatException.
	 */
	public static final SMTPAddress fromAddress(Address propAddress)
		throws InvalidAddressFormatException
	{
		if (isAddressType(propAddress))
		{
			try
			{
				String addr = propAddress.getString(Prop.ADDRESS);
				String friendlyName = null;
				if (propAddress.containsProperty(SMTPProp.SMTP_FRIENDLYNAME))
					friendlyName = propAddress.getString(SMTPProp.SMTP_FRIENDLYNAME);
				return new SMTPAddress(addr, friendlyName);
			}
			catch (PropertyNotFoundException pnfe) { }
		}
		throw new InvalidAddressFormatException();
	}

	public String toString()
	{
		// Produces the text form that fromString parses; the round trip holds only while neither
		// the address nor the name contains a colon.
		return (friendlyName == null)?("SMTP:" + address):("SMTP:" + address + ":" + friendlyName);
	}

	/**
	 * Checks only the prefix, so fromString may still reject the rest of the string.
	 */
	public static final boolean isAddressString(String string)
	{
		if (string.startsWith("SMTP:"))
			return true;
		return false;
	}

	/**
	 * Splits on colons. For example, "SMTP:a@b:Joe" leaves two tokens after the type and gives the
	 * name Joe, while "SMTP:a@b" leaves one and gives a null name. Three or more tokens, none, or
	 * an empty string fall through to the exception.
	 */
	public static final SMTPAddress fromString(String string)
		throws InvalidAddressFormatException
	{
		try
		{
			StringTokenizer tokenizer = new StringTokenizer(string, ":");
			String type = tokenizer.nextToken();
			if (type.compareTo(ADDRESS_TYPE) == 0)
			{
				// tokens remaining after the type
				int tokenCount = tokenizer.countTokens();
				if (tokenCount == 2)
				{
					String addr = tokenizer.nextToken();
					String fname = tokenizer.nextToken();
					return new SMTPAddress(addr, fname);
				}
				else if (tokenCount == 1)
				{
					String addr = tokenizer.nextToken();
					return new SMTPAddress(addr, null);
				}
			}
		}
		catch (NoSuchElementException nsee) { }
		throw new InvalidAddressFormatException();
	}
}
