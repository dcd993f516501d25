package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * Object describing an unsuccessful SMS send attempt.
 * 
 * <p>
 * The object is derived from from an SME address object with the addition of an
 * SMPP error code describing the reason for the send failure.
 * 
 *
 */
public class SmppV4UnsuccessfulSme extends SmppV4SmeAddress {
	/** Error code */
	protected SmppV4Integer4Byte error;

	/**
	 * Default constructor.
	 * 
	 * <p>
	 * Creates object with default values.
	 * 
	 */
	public SmppV4UnsuccessfulSme() {
		// The implicit superclass constructor has already allocated the TON, NPI and address
		// fields at this point.
		error = new SmppV4Integer4Byte();
	}

	/**
	 * Constructor with fully specified address/error information.
	 * 
	 * @param ton
	 *            TON of the intended recipient.
	 * @param npi
	 *            NPI of the intended recipient.
	 * @param address
	 *            Address of the intended recipient.
	 * @param error
	 *            Reason for the unsuccessful send
	 */
	public SmppV4UnsuccessfulSme(int ton, int npi, String address, int error) {
		// No TON, NPI or address check is made here. extract and isValidAddress apply those rules
		// separately.
		super(ton, npi, address);
		this.error = new SmppV4Integer4Byte(error);
	}

	/**
	 * Gets the send failure reason.
	 * 
	 * @return The SMPP error code indicating the reason for the send failure.
	 */
	public int getError() {
		return error.getValue();
	}

	/**
	 * Sets the send failure reason.
	 * 
	 * @param error
	 *            The error code to set.
	 */
	public void setError(int error) {
		this.error.setValue(error);
	}

	/**
	 * Encodes the object into a buffer.
	 * 
	 * @param buffer
	 *            Buffer for the encoded object.
	 * @exception SMPPEncodingException
	 *                Thrown if an encoding error occurs.
	 */
	public void encode(SmppByteBuffer buffer) throws SMPPEncodingException {
		// The validation hooks are overridden as empty, so any TON and NPI, reserved ones
		// included, are written without a check. The error code follows the address as 4 bytes.
		super.encode(buffer);
		error.encode(buffer);
	}

	/**
	 * Decodes the object from the supplied buffer.
	 * 
	 * @param buffer
	 *            Containing an encoded object.
	 * @exception SMPPDecodingException
	 *                Thrown if an error occurs decoding the object.
	 */
	public void decode(SmppByteBuffer buffer) throws SMPPDecodingException {
		// This reads in the same order encode writes: TON, NPI, address, then the 4-byte error
		// code.
		super.decode(buffer);
		error.decode(buffer);
	}

	/**
	 * Prints the object to a PrintStream
	 * 
	 * @param stream
	 *            The printstream to aid in printing.
	 */
	public void print(PrintStream stream) {
		// The output follows the address printout, e.g. "TON: 1 NPI: 1 Address: 123 Error: 8".
		super.print(stream);
		stream.print(" Error: ");
		error.print(stream);
	}

	/**
	 * Overridden to skip TON and NPI validation when encoding.
	 * 
	 * @see SmppV4SmeAddress#encode(SmppByteBuffer)
	 */
	protected void validateEncodeTonAndNpi() throws SMPPEncodingException {
	};

	/**
	 * Overridden to skip TON and NPI validation when decoding.
	 * 
	 * @see SmppV4SmeAddress#decode(SmppByteBuffer)
	 */
	protected void validateDecodeTonAndNpi() throws SMPPDecodingException {
	};
}
