package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;

import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.sms.SMSProp;
import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * Object representing an SMS endpoint address.
 * 
 * <p>
 * The class captures NPI, TON and address values as defined in the SMPP V4.0
 * specification.
 * 
 *
 */
public class SmppV4SmeAddress extends SmppV4PduField {
	/** Maximum address length */
	public static final int MAX_ADDRESS_LENGTH = 65;

	/** TON (Type-of-number) field imbedded object. */
	protected SmppV4Integer1Byte ton;

	/** NPI (Numbering plan indicator) field imbedded object. */
	protected SmppV4Integer1Byte npi;

	/** Address field */
	protected SmppV4VariableLengthCString address;

	/**
	 * Default constructor
	 */
	public SmppV4SmeAddress() {
		ton = new SmppV4Integer1Byte();
		npi = new SmppV4Integer1Byte();
		// The C-string limit counts the terminating zero byte, so at most 64 characters fit. This
		// matches the 64 that isValidAddress allows.
		address = new SmppV4VariableLengthCString(MAX_ADDRESS_LENGTH);
	}

	/**
	 * Constructor for a fully specified SME address.
	 * 
	 * @param ton
	 *            The Ton to set.
	 * @param npi
	 *            The Npi to set.
	 * @param address
	 *            The address to set.
	 */
	public SmppV4SmeAddress(int ton, int npi, String address) {
		this.ton = new SmppV4Integer1Byte(ton);
		this.npi = new SmppV4Integer1Byte(npi);
		this.address = new SmppV4VariableLengthCString(MAX_ADDRESS_LENGTH,
				address);
	}

	/**
	 * Gets the TON
	 * 
	 * @return Returns the ton.
	 * @see Ton
	 */
	public int getTon() {
		return ton.getValue();
	}

	/**
	 * Sets the TON
	 * 
	 * @param ton
	 *            The ton to set.
	 * @see Ton
	 */
	public void setTon(int ton) {
		this.ton.setValue(ton);
	}

	/**
	 * Gets the NPI
	 * 
	 * @return Returns the npi.
	 * @see Npi
	 */
	public int getNpi() {
		return npi.getValue();
	}

	/**
	 * Sets the NPI
	 * 
	 * @param npi
	 *            The npi to set.
	 * @see Npi
	 */
	public void setNpi(int npi) {
		this.npi.setValue(npi);
	}

	/**
	 * Gets the address.
	 * 
	 * @return The address
	 */
	public String getAddress() {
		return address.getValue();
	}

	/**
	 * Sets the address.
	 * 
	 * @param address
	 *            The address to set.
	 */
	public void setAddress(String address) {
		this.address.setValue(address);
	}

	/**
	 * Encodes the address into a buffer.
	 * 
	 * @param buffer
	 *            Buffer for the encoded address.
	 * @exception SMPPEncodingException
	 *                Thrown if an encoding error occurs.
	 */
	public void encode(SmppByteBuffer buffer) throws SMPPEncodingException {
		// Validation runs before any field is written, so a rejected TON or NPI leaves nothing of
		// this address in the buffer.
		validateEncodeTonAndNpi();

		ton.encode(buffer);
		npi.encode(buffer);
		address.encode(buffer);
	}

	/**
	 * Decodes the address from the supplied buffer.
	 * 
	 * @param buffer
	 *            Containing an encoded address.
	 * @exception SMPPDecodingException
	 *                Thrown if an error occurs decoding the address.
	 */
	public void decode(SmppByteBuffer buffer) throws SMPPDecodingException {
		ton.decode(buffer);
		npi.decode(buffer);
		address.decode(buffer);
		// Validation runs only after all three fields are read. When it throws, the buffer has
		// already been consumed and the fields already hold the decoded values.
		validateDecodeTonAndNpi();
	}

	/**
	 * Prints the address to a PrintStream
	 * 
	 * @param stream
	 *            The printstream to aid in printing.
	 */
	public void print(PrintStream stream) {
		stream.print("TON: ");
		ton.print(stream);
		stream.print(" NPI: ");
		npi.print(stream);
		stream.print(" Address: ");
		address.print(stream);
	}

	/**
	 * Verifies that the TON and NPI values are valid for encoding.
	 * 
	 * @exception SMPPEncodingException
	 *                Thrown if either value is reserved.
	 */
	protected void validateEncodeTonAndNpi() throws SMPPEncodingException {
		// TON is checked before NPI, so only the first bad value is reported. 0xFF is let through
		// here as a NULL marker, but validateDecodeTonAndNpi and extract accept only the values
		// listed in isValidTon and isValidNpi.
		if (!isValidTon(ton.getValue()) && ton.getValue() != 0xFF) { // not valid && not NULL
			throw new SMPPEncodingException(new StringBuffer(64)
					.append("TON value ").append(ton.getValue()).append(
							" is reserved.").toString());
		} else if (!isValidNpi(npi.getValue()) && npi.getValue() != 0xFF ) {
			throw new SMPPEncodingException(new StringBuffer(64)
					.append("NPI value ").append(npi.getValue()).append(
							" is reserved.").toString());
		}
	}

	/**
	 * Verifies that the TON and NPI values are valid for decoding.
	 * 
	 * @exception SMPPDecodingException
	 *                Thrown if either value is reserved.
	 */
	protected void validateDecodeTonAndNpi() throws SMPPDecodingException {
		// Any value outside the listed TON and NPI values is rejected, with no 0xFF exception.
		if (!isValidTon(ton.getValue())) {
			throw new SMPPDecodingException(new StringBuffer(64)
					.append("TON value ").append(ton.getValue()).append(
							" is reserved.").toString());
		} else if (!isValidNpi(npi.getValue())) {
			throw new SMPPDecodingException(new StringBuffer(64)
					.append("NPI value ").append(npi.getValue()).append(
							" is reserved.").toString());
		}
	}

	/**
	 * Extract address information from a PropertySet. The address, TON and
	 * NPI properties are examined and used to create a new address.
	 * 
	 * @param ps
	 *            PropertySet to extract
	 * @return The address, or <code>null</code> if the property set holds no
	 *         valid SMS address.
	 */
	public static SmppV4SmeAddress extract(PropertySet ps) {
		try {
			// Both an address type of exactly "SMS" (case-sensitive) and an address must be
			// present, otherwise the result is null.
			if (ps.containsProperty(Prop.ADDRESS_TYPE)
					&& ps.getString(Prop.ADDRESS_TYPE).equals("SMS")
					&& ps.containsProperty(Prop.ADDRESS)) {
				// A TON or NPI missing from the property set defaults to 0, the UNKNOWN value for
				// both.
				int ton = 0;
				int npi = 0;
				String address = ps.getString(Prop.ADDRESS);

				if (ps.containsProperty(SMSProp.SMS_TON)) {
					ton = ps.getInt(SMSProp.SMS_TON);
				}
				if (ps.containsProperty(SMSProp.SMS_NPI)) {
					npi = ps.getInt(SMSProp.SMS_NPI);
				}
				// The address must have 1 to 64 characters, and 0xFF is not accepted for TON or
				// NPI here. An invalid value gives null rather than an exception.
				if (isValidAddress(address) && isValidTon(ton)
						&& isValidNpi(npi)) {
					return new SmppV4SmeAddress(ton, npi, address);
				} else {
					return null;
				}

			} else {
				return null;
			}
		} catch (PropertyNotFoundException ex) {
			return null;
		}
	}

	/**
	 * Boolean method that determines if an address is valid.
	 * 
	 * @param address
	 *            The address to test.
	 * @return <code>true</code> if the address is valid.
	 */
	public static boolean isValidAddress(String address) {
		// Valid lengths are 1 to 64 characters. A 64-character address encodes as 65 bytes
		// including the terminator, which is MAX_ADDRESS_LENGTH.
		return (address == null || address.length() <= 0 || address.length() > 64) ? false
				: true;
	}

	/**
	 * Boolean method that determines if a TON is valid.
	 * 
	 * @param ton
	 *            The TON to test.
	 * @return <code>true</code> if the TON is valid.
	 * @see Ton
	 */
	public static boolean isValidTon(int ton) {
		// Only TON values 0 to 9 are accepted.
		switch (ton) {
		case SmppV4SmeAddress.Ton.UNKNOWN:
		case SmppV4SmeAddress.Ton.INTERNATIONAL:
		case SmppV4SmeAddress.Ton.NATIONAL:
		case SmppV4SmeAddress.Ton.NETWORK_SPECIFIC:
		case SmppV4SmeAddress.Ton.SUBSCRIBER:
		case SmppV4SmeAddress.Ton.ALPHANUMERIC:
		case SmppV4SmeAddress.Ton.ABBREVIATED:
		case SmppV4SmeAddress.Ton.EXTENDED_ALPHANUMERIC:
		case SmppV4SmeAddress.Ton.HEXADECIMAL:
		case SmppV4SmeAddress.Ton.EXTENDED_MSN:
			return true;
		}
		return false;
	}

	/**
	 * Boolean method that determines if a NPI is valid.
	 * 
	 * @param npi
	 *            The NPI to test.
	 * @return <code>true</code> if the NPI is valid.
	 * @see Npi
	 */
	public static boolean isValidNpi(int npi) {
		// NPI values 2, 5, 6 and 7 are not in the list. Only 0, 1, 3, 4 and 8 to 18 are accepted.
		switch (npi) {
		case SmppV4SmeAddress.Npi.UNKNOWN:
		case SmppV4SmeAddress.Npi.E164:
		case SmppV4SmeAddress.Npi.X121:
		case SmppV4SmeAddress.Npi.TELEX:
		case SmppV4SmeAddress.Npi.NATIONAL:
		case SmppV4SmeAddress.Npi.PRIVATE:
		case SmppV4SmeAddress.Npi.ERMES:
		case SmppV4SmeAddress.Npi.IP_ADDRESS:
		case SmppV4SmeAddress.Npi.NATIONAL_PAGING_NUMBER:
		case SmppV4SmeAddress.Npi.INTERNET_EMAIL_ADDRESS:
		case SmppV4SmeAddress.Npi.X400:
		case SmppV4SmeAddress.Npi.NSAP:
		case SmppV4SmeAddress.Npi.MARITIME_MOBILE:
		case SmppV4SmeAddress.Npi.LAND_MOBILE:
		case SmppV4SmeAddress.Npi.RADIO_MESSAGING:
			return true;
		}
		return false;
	}

	/**
	 * Interface defining TON values.
	 * 
	 */
	public interface Ton {
		/** Unknown TON */
		public static final int UNKNOWN = 0;

		/** International TON */
		public static final int INTERNATIONAL = 1;

		/** National TON */
		public static final int NATIONAL = 2;

		/** Network-specific TON */
		public static final int NETWORK_SPECIFIC = 3;

		/** Subscriber number TON */
		public static final int SUBSCRIBER = 4;

		/** Alphanumeric TON */
		public static final int ALPHANUMERIC = 5;

		/** Abbreviated number TON */
		public static final int ABBREVIATED = 6;

		/** Extended alphanumeric TON */
		public static final int EXTENDED_ALPHANUMERIC = 7;

		/** Hexadecimal TON */
		public static final int HEXADECIMAL = 8;

		/**
		 * Reserved. SC Specific. Extended MSN or SMSC default.
		 */
		public static final int EXTENDED_MSN = 9;
	}

	/**
	 * Interface defining NPI values.
	 * 
	 */
	public interface Npi {
		/** Unknown NPI */
		public static final int UNKNOWN = 0;

		/** ISDN (E163/E164) NPI */
		public static final int E164 = 1;

		/** Data (X.121) NPI */
		public static final int X121 = 3;

		/** Telex (F.69) */
		public static final int TELEX = 4;

		/** National numbering plan */
		public static final int NATIONAL = 8;

		/** Private numbering plan */
		public static final int PRIVATE = 9;

		/** ERMES */
		public static final int ERMES = 10;

		/** Internet IP address */
		public static final int IP_ADDRESS = 11;

		/** National paging number */
		public static final int NATIONAL_PAGING_NUMBER = 12;

		/** Internet e-mail address */
		public static final int INTERNET_EMAIL_ADDRESS = 13;

		/** X.400 numbering plan */
		public static final int X400 = 14;

		/** NSAP */
		public static final int NSAP = 15;

		/** Natinal Maritime or non-PLMN */
		public static final int MARITIME_MOBILE = 16;

		/** Natinal Mobile or PLMN */
		public static final int LAND_MOBILE = 17;

		/** Natinal Radio Message */
		public static final int RADIO_MESSAGING = 18;
	}
}
