/*
 * Base for SMPP objects that can encode and decode, giving subclasses length checks. The string
 * checks encode the value into one reused validator buffer and compare the resulting length with
 * the inclusive range minLen to maxLen. The byte-array checks use the array length and fail on
 * null.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.UnsupportedEncodingException;

public abstract class SmppObject {
	/**
	 * Cleared at the start of every string check, so each measured length reflects only the
	 * current string.
	 */
	private SmppByteBuffer validator = new SmppByteBuffer();

	public abstract SmppByteBuffer encode(SmppByteBuffer data) throws SmppProtocolException;
	public abstract SmppPdu decode(SmppByteBuffer data) throws SmppProtocolException;

    protected final boolean validateCStringLength(String s,int minLen,int maxLen) {
		validator.clear();
		validator.appendCString(s);
		int validatorLength = validator.length();
		if ((validatorLength > maxLen) || (validatorLength < minLen))
			return false;
		return true;
    }

    /**
     * Encodes with the named charset, so the limits count the bytes that charset produces.
     */
    protected final boolean validateCStringLength(String s, String enc, int minLen,int maxLen) throws UnsupportedEncodingException{
		validator.clear();
		validator.appendCString(s, enc);
		int validatorLength = validator.length();
		if ((validatorLength > maxLen) || (validatorLength < minLen))
			return false;
		return true;
    }

    protected final boolean validateStringLength(String s,int minLen,int maxLen) {
		validator.clear();
		validator.appendString(s);
		int validatorLength = validator.length();
		if ((validatorLength > maxLen) || (validatorLength < minLen))
			return false;
		return true;
    }

    protected final boolean validateStringLength(String s, String enc, int minLen,int maxLen) throws UnsupportedEncodingException{
		validator.clear();
		validator.appendString(s, enc);
		int validatorLength = validator.length();
		if ((validatorLength > maxLen) || (validatorLength < minLen))
			return false;
		return true;
    }

    protected final boolean validateBytesLength(byte[] b, int minLen, int maxLen) {
		if (b == null || b.length < minLen || b.length > maxLen)
			return false;
		return true;
    }

	/**
	 * Exact-length variant: passes only for a non-null array of exactly len bytes.
	 */
	protected final boolean validateBytesLength(byte[] b, int len) {
		if (b == null || b.length != len)
			return false;
		return true;
	}
}
