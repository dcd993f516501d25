package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * Object representing a variable length decimal string as defined in the SMPP
 * V4.0 specification.
 * 
 * <p>
 * The value may only contain decimal digits.
 * 
 * 
 */
public class SmppV4VariableLengthDecimalString extends
		SmppV4VariableLengthCString {

	/**
	 * Constructor for creating a decimal string with an unspecified value.
	 * 
	 * <p>
	 * The maximum buffer length is set to the value specified, but the size
	 * adjusted on output depending upon the actual string length.
	 * 
	 * @param maxlen
	 *            The maximum decimal string length in bytes.
	 */
	public SmppV4VariableLengthDecimalString(int maxlen) {
		super(maxlen);
	}

	/**
	 * Constructor for creating a decimal string with a fully specified value.
	 * 
	 * <p>
	 * The maximum buffer length is set to the value specified, but the size
	 * adjusted on output depending upon the actual string length.
	 * 
	 * @param maxlen
	 *            The maximum decimal string length in bytes.
	 * @param value
	 *            The value of the decimal string as a Java string.
	 */
	public SmppV4VariableLengthDecimalString(int maxlen, String value) {
		super(maxlen, value);
	}

	/**
	 * Encodes the decimal string into the specified buffer.
	 * 
	 * <p>
	 * Checks the validity of the string before delegating string encoding to
	 * the parent class.
	 * 
	 * @param buffer
	 *            The byte buffer into which the encoded string is output.
	 * @exception SMPPEncodingException
	 *                Thrown if the string exceeds the objects maximum length or
	 *                the string is not valid.
	 */
	public void encode(SmppByteBuffer buffer) throws SMPPEncodingException {
		// The check runs before anything is written, so an invalid value adds no bytes to the
		// buffer.
		if (checkValue()) {
			super.encode(buffer);
		} else {
			throw new SMPPEncodingException(new StringBuffer(128).append(
					"Invalid value for decimal string: ").append(value)
					.toString());
		}
	}

	/**
	 * Decodes the decimal string from the specified buffer.
	 * 
	 * @param buffer
	 *            The byte buffer containing the encoded string to decode.
	 * @exception SMPPDecodingException
	 *                Thrown if the decoded string exceeds the objects maximum
	 *                length or the string is not valid.
	 */
	public void decode(SmppByteBuffer buffer) throws SMPPDecodingException {
		// The string is decoded and stored before the check. When the check fails, value already
		// holds the rejected string, and the exception message includes it.
		super.decode(buffer);
		if (checkValue()) {
			return;
		}
		throw new SMPPDecodingException(new StringBuffer(128).append(
				"Invalid value decoded in decimal string: ").append(value)
				.toString());
	}

	/**
	 * Boolean method that checks the validity of the string.
	 * 
	 * @return True if the string is valid.
	 */
	private boolean checkValue() {
		// Null and empty strings pass and encode as a NULL C-string. Each character must satisfy
		// Character.isDigit, which also accepts non-ASCII Unicode digits, not only '0' to '9'.
		if (value != null) {
			char[] ch = value.toCharArray();
			for (int i = 0; i < ch.length; ++i) {
				// A single non-digit rejects the whole string. For example, "12a4" fails at index
				// 2.
				if (!Character.isDigit(ch[i])) {
					return false;
				}
			}
		}
		return true;
	}
}
