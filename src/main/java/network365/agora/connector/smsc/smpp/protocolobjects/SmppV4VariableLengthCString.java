package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * Object representing a variable length C-string as defined in the SMPP V4.0
 * specification.
 * 
 * <p>
 * This object supports NULL strings. The maximum length of a C-string is
 * specified by the object's creator. C-string encoding and decoding is
 * inacted by the class's encode and decode operations.
 * 
 *
 */
public class SmppV4VariableLengthCString extends SmppV4PduField {

	/** The maximum C-string length */
	protected int maxlen;

	/** The value of the decoded or encoded string */
	protected String value;

	/**
	 * Constructor for creating a C-string with an unspecified value.
	 * 
	 * <p>
	 * The maximum buffer length is set to the value specified, but the size
	 * adjusted on output depending upon the actual string length.
	 * 
	 * @param maxlen
	 *            The maximum C-string length in bytes.
	 */
	public SmppV4VariableLengthCString(int maxlen) {
		this.maxlen = maxlen;
		// A null value encodes as a NULL C-string, a single zero byte.
		value = null;
	}

	/**
	 * Constructor for creating a C-string with a fully specified value.
	 * 
	 * <p>
	 * The maximum buffer length is set to the value specified, but the size
	 * adjusted on output depending upon the actual string length.
	 * 
	 * @param maxlen
	 *            The maximum C-string length in bytes.
	 * @param value
	 *            The value of the C-string as a Java string.
	 */
	public SmppV4VariableLengthCString(int maxlen, String value) {
		this.maxlen = maxlen;
		this.value = value;
	}

	/**
	 * Gets the value of the string.
	 * 
	 * @return The value of the string as a Java String.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the string.
	 * 
	 * @param value
	 *            The value of the string to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Encodes the string into the specified buffer.
	 * 
	 * <p>
	 * If the string is <code>null</code> or empty, a NULL C-string is
	 * output, that is a single byte with value 0.
	 * 
	 * @param buffer
	 *            The byte buffer into which the encoded string is output.
	 * @exception SMPPEncodingException
	 *                Thrown if the string exceeds the objects maximum length.
	 */
	public void encode(SmppByteBuffer buffer) throws SMPPEncodingException {
		int len = 0;
		// len is assigned only when value is non-null. Null and empty strings both encode as the
		// same single zero byte.
		if (value == null || (len = value.length()) == 0) {
			// Output a NULL C-string, i.e a single byte with value 0.
			buffer.appendByte((byte) 0);
		} else if (len < maxlen) {
			buffer.appendCString(value);
		} else {
			// The reported maximum is maxlen - 1, the usable character count.
			String s = new StringBuffer(32).append("String field too long. ")
					.append("Length: ").append(len).append(". Max Length: ")
					.append((maxlen - 1)).toString();
			throw new SMPPEncodingException(s);
		}
	}

	/**
	 * Decodes the string from the specified buffer.
	 * 
	 * @param buffer
	 *            The byte buffer containing the encoded string to decode.
	 * @exception SMPPDecodingException
	 *                Thrown if the decoded string exceeds the objects maximum
	 *                length.
	 */
	public void decode(SmppByteBuffer buffer) throws SMPPDecodingException {
		String s = null;
		try {
			s = buffer.extractCString();
			// This uses the same bound as encode, length below maxlen. This message reports maxlen
			// itself rather than maxlen - 1.
			if (s.length() < maxlen) {
				// value changes only on success. On rejection it keeps its previous contents.
				value = s;
			} else {
				String t = new StringBuffer(128).append(
						"Decoded string length (").append(s.length()).append(
						") exceeds maximum (").append(maxlen).append(")")
						.toString();
				throw new SMPPDecodingException(t);
			}
		} catch (SmppNotEnoughDataException e) {
			// Running out of input is reported as a decoding error, with the original exception
			// kept as the cause.
			throw new SMPPDecodingException(new StringBuffer(128).append(
					"End of input reached decoding cstring. ").append(
					e.toString()).toString(), e);
		}
	}

	/**
	 * Prints the string to the specified printstream.
	 * 
	 * @param stream
	 *            The PrintStream to use for printing.
	 */
	public void print(PrintStream stream) {
		// Null prints as "<null>", while an empty string prints nothing.
		if (value != null) {
			stream.print(value);
		} else {
			stream.print("<null>");
		}
	}
}
