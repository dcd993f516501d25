package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * Encodable/decodable tag, length, value object
 * 
 * 
 */
public class SmppV4TagLengthValue extends SmppV4PduField {
	/** Tag */
	protected SmppV4Integer2Byte tag;

	/** Length */
	protected SmppV4Integer2Byte length;

	/** Value */
	protected SmppV4OctetString value;

	/**
	 * Default constructor.
	 * 
	 * <p>
	 * Creates an TLV with empty values. Fields as associated with this object
	 * are allocated and TLVs fields initialized to their default values.
	 * 
	 */
	public SmppV4TagLengthValue() {
		tag = new SmppV4Integer2Byte();
		length = new SmppV4Integer2Byte();
		value = new SmppV4OctetString();
	}

	/**
	 * Constructor for a TLV.
	 * 
	 * <p>
	 * Creates a fully specified TLV.
	 * 
	 * @param tag
	 *            The 2-byte equivalent of the TLV's tag.
	 * @param value
	 *            The TLV's value.
	 */
	public SmppV4TagLengthValue(int tag, byte value[]) {
		this.tag = new SmppV4Integer2Byte(tag);
		// The length field is taken from the array, so a null value throws NullPointerException.
		length = new SmppV4Integer2Byte(value.length);
		this.value = new SmppV4OctetString(value);
	}

	/**
	 * Gets the TLV's tag
	 * 
	 * @return The value of the tag as the 2-byte equivalent.
	 */
	public int getTag() {
		return tag.getValue();
	}

	/**
	 * Sets the TLV's tag
	 * 
	 * @param tag
	 *            The 2-byte equivalent of the value of the tag to set.
	 */
	public void setTag(int tag) {
		this.tag.setValue(tag);
	}

	/**
	 * Gets the TLV's value
	 * 
	 * @return The TLV's value.
	 */
	public byte[] getValue() {
		return value.getValue();
	}

	/**
	 * Sets the TLV's value.
	 * 
	 * <p>
	 * Updates the length value as well.
	 * 
	 * @param value
	 *            The value to set
	 */
	public void setValue(byte[] value) {
		// Length and value are updated together so the encoded length always matches the bytes
		// written. A null array throws before either field changes.
		length.setValue(value.length);
		this.value.setValue(value);
	}

	/**
	 * Encodes the TLV.
	 * 
	 * 
	 * @param buffer
	 *            The byte buffer in which to encode the TLV.
	 * @exception SMPPEncodingException
	 *                Thrown if encoding error occurs.
	 */
	public void encode(SmppByteBuffer buffer) throws SMPPEncodingException {
		// The wire order is tag, then length, then value bytes. encode writes the stored length as
		// it is, so it is only consistent when the value was set through the constructor or
		// setValue.
		tag.encode(buffer);
		length.encode(buffer);
		value.encode(buffer);
	}

	/**
	 * Decodes an encoded TLV
	 * 
	 * @param buffer
	 *            The byte buffer containing the encoded TLV
	 */
	public void decode(SmppByteBuffer buffer) throws SMPPDecodingException {
		tag.decode(buffer);
		length.decode(buffer);
		// The length must be decoded first because it gives the exact number of value bytes to
		// read.
		value.decode(buffer, length.getValue());
	}

	/**
	 * Prints the TLV to the specified printstream
	 * 
	 * @param stream
	 *            The PrintStream to use for printing.
	 */
	public void print(PrintStream stream) {
		tag.print(stream);
		stream.print(':');
		length.print(stream);
		stream.print(':');
		value.print(stream);
	}
}
