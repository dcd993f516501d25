/*
 * Models a positive response as three positional fields: an ACK marker that must be 'A', an
 * optional modified validity period and an optional system message. A subclass passes a presence
 * table that marks each field as mandatory, optional, not applicable or not supported for its
 * operation. Accessors refuse fields that table does not allow, and encode and decode check each
 * value against it. encode writes one byte array per slot, and decode reads them back after
 * checking the slot count and the marker. Null marks a value that is unset.
 */
package network365.agora.connector.smsc.ucp;

abstract public class Ucp50SeriesSuccess extends UcpResponse
{
	/**
	 * Slot indices into both the byte[][] field arrays and the presence table; COUNT_OF_FIELDS is
	 * the length required of each.
	 */
	abstract protected interface Field
	{
		public final static int ACK = 0;
		public final static int MODIFIED_VALIDITY_PERIOD = 1;
		public final static int SYSTEM_MESSAGE = 2;

		public final static int COUNT_OF_FIELDS = 3;
	}

	/**
	 * A code not listed here makes every check fail, since each switch rejects in its default
	 * branch.
	 */
	abstract protected interface Presence
	{
		public final static int MANDATORY = 1;
		public final static int OPTIONAL = 2;
		public final static int NOT_APPLICABLE = 3;
		public final static int NOT_SUPPORTED = 4;
	}

	/**
	 * One Presence code per Field slot, length-checked by the first constructor; the copy
	 * constructor shares the same array instance.
	 */
	protected int[] presence;

	// Field values
	protected String modifiedValidityPeriod;
	protected String systemMessage;

	/**
	 * Allows reads and writes only for MANDATORY or OPTIONAL fields; any other code throws an
	 * unchecked IllegalArgumentException naming the field.
	 */
	protected void validateAccess(int field, String name)
	{
		switch (presence[field])
		{
		case Presence.MANDATORY:
		case Presence.OPTIONAL:
			break;
		default:
			throw new IllegalArgumentException(name
			    + ": illegal field access");
		}
	}

	/**
	 * Treats -1 as unset: mandatory requires a value, optional accepts anything, not-applicable
	 * and unsupported require -1; failures read e.g. "MVP: inappropriate field for operation".
	 */
	protected void validateEncodeInt(int field, int value, String name)
	    throws EncodeException
	{
		String msg = null;

		switch (presence[field])
		{
		case Presence.MANDATORY:
		    if (value != -1)
		    {
		        return;
		    }
			msg = ": mandatory field missing";
			break;
		case Presence.OPTIONAL:
			return;
		case Presence.NOT_APPLICABLE:
		    if (value == -1)
		    {
		        return;
		    }
			msg = ": inappropriate field for operation";
			break;
		case Presence.NOT_SUPPORTED:
		    if (value == -1)
		    {
		        return;
		    }
			msg = ": field not supported for operation";
			break;
			
		default:
			break;
		}
		
		throw new EncodeException(name + msg);
	}


	/**
	 * Same decision table with null as the unset marker; encode uses this check for both value
	 * fields.
	 */
	protected void validateEncodeObject(int field, Object value, String name)
	    throws EncodeException
	{
		String msg = null;

		switch (presence[field])
		{
		case Presence.MANDATORY:
		    if (value != null)
		    {
		        return;
		    }
			msg = ": mandatory field missing";
			break;
		case Presence.OPTIONAL:
			return;
		case Presence.NOT_APPLICABLE:
		    if (value == null)
		    {
		        return;
		    }
			msg = ": inappropriate field for operation";
			break;
		case Presence.NOT_SUPPORTED:
		    if (value == null)
		    {
		        return;
		    }
			msg = ": field not supported for operation";
			break;
			
		default:
			break;
		}
		
		throw new EncodeException(name + msg);
	}


	/**
	 * Checks a received slot, null meaning absent, against the table and fails with
	 * DecodeException, e.g. a mandatory SM slot that is null gives "SM: mandatory field missing".
	 */
	protected void validateDecode(int field, byte[] value, String name)
	    throws DecodeException
	{
		String msg = null;

		switch (presence[field])
		{
		case Presence.MANDATORY:
		    if (value != null)
		    {
		        return;
		    }
			msg = ": mandatory field missing";
			break;

		case Presence.OPTIONAL:
			return;
		case Presence.NOT_APPLICABLE:
		    if (value == null)
		    {
		        return;
		    }
			msg = ": inappropriate field for operation";
			break;
		case Presence.NOT_SUPPORTED:
		    if (value == null)
		    {
		        return;
		    }
			msg = ": field not supported for operation";
			break;
			
		default:
			break;
		}

		throw new DecodeException(name + msg);
	}


	/**
	 * Slot 0 is always 'A'; unset values leave their slots null, and each value is checked before
	 * it is written, so a failed check returns nothing.
	 */
	public byte[][] encode(ProtocolInformation pi)
	    throws EncodeException
	{
		byte[][] fields = new byte[Field.COUNT_OF_FIELDS][];

		fields[Field.ACK] = ByteField.encode((byte) 'A');

		validateEncodeObject(Field.MODIFIED_VALIDITY_PERIOD,
		    modifiedValidityPeriod, "MVP");
		if (modifiedValidityPeriod != null)
		{
		    fields[Field.MODIFIED_VALIDITY_PERIOD] =
		        PrintableStringField.encode(modifiedValidityPeriod);
		}
		validateEncodeObject(Field.SYSTEM_MESSAGE, systemMessage, "SM");
		if (systemMessage != null)
		{
		    fields[Field.SYSTEM_MESSAGE] = SystemMessageField.encode(systemMessage);
		}

		return fields;
	}

	public void decode(byte[][] fields, ProtocolInformation pi)
		throws DecodeException
	{
		// The count is checked first so that a short array fails as a DecodeException rather than
		// an index error.
		if (fields.length != Field.COUNT_OF_FIELDS)
		{
			throw new DecodeException("Incorrect field count");
		}

		byte[] field = fields[Field.ACK];

		// A null marker slot and a marker other than 'A' both fail with "ACK not found".
		if (field != null)
		{
			byte b = (byte)ByteField.decode(field);

			if (b != 'A')
			{
				throw new DecodeException("ACK not found");
			}
	
			field = fields[Field.MODIFIED_VALIDITY_PERIOD];
			validateDecode(Field.MODIFIED_VALIDITY_PERIOD, field, "MVP");
			// When a slot is absent, the previous value is kept rather than cleared, so a reused
			// object may carry values from an earlier decode.
			if (field != null)
			{
			    modifiedValidityPeriod = PrintableStringField.decode(field);
			}

			field = fields[Field.SYSTEM_MESSAGE];
			validateDecode(Field.SYSTEM_MESSAGE, field, "SM");
			if (field != null)
			{
			    systemMessage = SystemMessageField.decode(field);
			}
		}
		else
		{
			throw new DecodeException("ACK not found");
		}
	}

	/**
	 * Shared printer that lets subclasses supply their own name; unset values appear as "<empty>".
	 */
	protected String toString(String derivedName)
	{
        StringBuffer sb = new StringBuffer();
        sb.append(derivedName + "{");
        sb.append('\n');
        sb.append("   modifiedValidityPeriod = ");
        if (modifiedValidityPeriod != null)
        {
            sb.append(modifiedValidityPeriod);
        }
        else
        {
            sb.append("<empty>");
        }
        sb.append('\n');
        sb.append("   systemMessage = ");
        if (systemMessage != null)
        {
            sb.append(systemMessage);
        }
        else
        {
            sb.append("<empty>");
        }
        sb.append('\n');
        sb.append("}\n");

        return sb.toString();
	}

	public String toString()
	{
	    return toString("Ucp50SeriesSuccess");
	}

	/**
	 * Rejects a table whose length is not COUNT_OF_FIELDS with IllegalArgumentException; both
	 * values start as null.
	 */
	protected Ucp50SeriesSuccess(int opType, int[] presence)
	{
		super(opType);
		
		if (presence.length != Field.COUNT_OF_FIELDS)
		{
		    throw new IllegalArgumentException();
		}
		
		this.presence = presence;
		modifiedValidityPeriod = null;
		systemMessage = null;
	}

	/**
	 * Copies both values and shares the presence table of the source object.
	 */
	protected Ucp50SeriesSuccess(Ucp50SeriesSuccess obj)
	{
		super(obj.protocolOpType);
		this.presence = obj.presence;
		modifiedValidityPeriod = obj.modifiedValidityPeriod;
		systemMessage = obj.systemMessage;
	}

	public void setModifiedValidityPeriod(String mvp)
	{
		validateAccess(Field.MODIFIED_VALIDITY_PERIOD, "MVP");
		modifiedValidityPeriod = mvp;
	}
	
	public String getModifiedValidityPeriod()
	{
		validateAccess(Field.MODIFIED_VALIDITY_PERIOD, "MVP");
		return modifiedValidityPeriod;
	}

	public void setSystemMessage(String sm)
	{
		validateAccess(Field.SYSTEM_MESSAGE, "SM");
		systemMessage = sm;
	}
	
	public String getSystemMessage()
	{
		validateAccess(Field.SYSTEM_MESSAGE, "SM");
		return systemMessage;
	}
}
