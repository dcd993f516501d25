/*
 * Models a negative response as three positional fields: a NACK marker that must be 'N', a
 * two-digit error code and an optional system message. A presence table given to the constructor
 * marks each field as mandatory, optional, not applicable or not supported for the operation.
 * Getters and setters check that table before touching a value, and encode and decode check it
 * against each value. encode builds one byte array per field slot, and decode reads the slots back
 * after checking the slot count and the marker. An error code of -1 and a null message both mean
 * "unset".
 */
package network365.agora.connector.smsc.ucp;

public class Ucp50SeriesError extends UcpResponse
{
	/**
	 * Slot indices shared by the byte[][] field arrays and the presence table; COUNT_OF_FIELDS is
	 * the length both must have.
	 */
	abstract protected interface Field
	{
		public final static int NACK = 0;
		public final static int ERROR_CODE = 1;
		public final static int SYSTEM_MESSAGE = 2;

		public final static int COUNT_OF_FIELDS = 3;
	}

	/**
	 * Any code outside these four fails every check below, because each switch falls to a default
	 * that rejects.
	 */
	abstract protected interface Presence
	{
		public final static int MANDATORY = 1;
		public final static int OPTIONAL = 2;
		public final static int NOT_APPLICABLE = 3;
		public final static int NOT_SUPPORTED = 4;
	}

	/**
	 * Holds one Presence code per Field slot; the copy constructor shares this array rather than
	 * copying it.
	 */
	protected int[] presence;

	// Field values
	protected int errorCode;
	protected String systemMessage;

	/**
	 * Only MANDATORY and OPTIONAL fields may be read or written; the others raise the unchecked
	 * IllegalArgumentException, not the checked encode or decode exceptions.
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
	 * -1 means unset: a mandatory field must be set, an optional one may be anything, and a
	 * not-applicable or unsupported one must stay unset; e.g. a mandatory EC of -1 throws "EC:
	 * mandatory field missing".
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
	 * Same rule as the int check, with null standing for unset.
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
	 * Applies the same rule to the received bytes, where a null slot means the field was absent,
	 * and fails with DecodeException.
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
	 * Slot 0 always carries 'N', and unset values leave their slots null; a failed check throws
	 * before any array is returned.
	 */
	public byte[][] encode(ProtocolInformation pi)
	    throws EncodeException
	{
		byte[][] fields = new byte[Field.COUNT_OF_FIELDS][];

		fields[Field.NACK] = ByteField.encode((byte) 'N');

		validateEncodeInt(Field.ERROR_CODE, errorCode, "EC");
		if (errorCode != -1)
		{
		    // Width 2 here must match the width used when decoding.
		    fields[Field.ERROR_CODE] = FixedDecimalIntField.encode(errorCode, 2);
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
		// Checked before indexing, so a short array gives DecodeException instead of an index
		// error.
		if (fields.length != Field.COUNT_OF_FIELDS)
		{
			throw new DecodeException("Incorrect field count");
		}

		byte[] field = fields[Field.NACK];

		// A missing marker and a marker other than 'N' both fail with the same message.
		if (field != null)
		{
			byte b = (byte)ByteField.decode(field);

			if (b != 'N')
			{
				throw new DecodeException("NACK not found");
			}
	
			field = fields[Field.ERROR_CODE];
			validateDecode(Field.ERROR_CODE, field, "EC");
			// An absent slot leaves the current value in place, so decoding into a used object
			// keeps its earlier value.
			if (field != null)
			{
    			errorCode = FixedDecimalIntField.decode(2, field);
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
			throw new DecodeException("NACK not found");
		}
	}

	/**
	 * Lets subclasses print under their own name; unset values print as "<empty>".
	 */
	protected String toString(String derivedName)
	{
        StringBuffer sb = new StringBuffer();
        sb.append(derivedName + "{");
        sb.append('\n');
        sb.append("   errorCode = ");
        if (errorCode != -1)
        {
            sb.append(errorCode);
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
	    return toString("Ucp50SeriesError");
	}

	/**
	 * The table must have exactly COUNT_OF_FIELDS entries, or IllegalArgumentException; both
	 * values start unset.
	 */
	protected Ucp50SeriesError(int opType, int[] presence)
	{
		super(opType);
		
		if (presence.length != Field.COUNT_OF_FIELDS)
		{
		    throw new IllegalArgumentException();
		}
		
		this.presence = presence;
		errorCode = -1;
		systemMessage = null;
	}

	protected Ucp50SeriesError(Ucp50SeriesError obj)
	{
		super(obj.protocolOpType);
		this.presence = obj.presence;
		errorCode = obj.errorCode;
		systemMessage = obj.systemMessage;
	}

	public void setErrorCode(int ec)
	{
		validateAccess(Field.ERROR_CODE, "EC");
		errorCode = ec;
	}
	
	public int getErrorCode()
	{
		validateAccess(Field.ERROR_CODE, "EC");
		return errorCode;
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
