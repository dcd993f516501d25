/*
 * Holds the UCP constants as compile-time values: framing bytes, field widths, length limits,
 * error codes, PDU type letters and operation numbers. Interface fields are implicitly public
 * static final, so callers read them as UCP.PDU_START_MARK or inherit them by implementing UCP;
 * the header and trailer totals are computed from the field widths.
 */
package network365.agora.connector.smsc.ucp;

public interface UCP
{
	/**
	 * The ASCII control bytes STX (0x02) and ETX (0x03) open and close a frame, while '/' (0x2F)
	 * and ',' (0x2C) split fields and list items.
	 */
	static int PDU_START_MARK = 0x02;
	static int PDU_END_MARK = 0x03;
	static int PDU_FIELD_SEPARATOR = 0x2F;
	static int PDU_LIST_SEPARATOR = 0x2C;
	
	static int PDU_HEADER_TRN_SIZE = 2;
	/**
	 * Evaluates to 5, which makes PDU_HEADER_TOTAL_SIZE 1+2+1+5+1+1+1+2+1 = 15 and leaves the
	 * trailer at 4.
	 */
	static int PDU_HEADER_LEN_SIZE = 2 + 1 + 2;
	static int PDU_HEADER_OR_SIZE = 1;
	static int PDU_HEADER_OT_SIZE = 2;
	static int PDU_TRAILER_CHECKSUM_SIZE = 2;
	// start mark, then TRN/LEN/OR/OT each followed by a field separator
	static int PDU_HEADER_TOTAL_SIZE = 1 + PDU_HEADER_TRN_SIZE + 1 + PDU_HEADER_LEN_SIZE + 1
			+ PDU_HEADER_OR_SIZE + 1 + PDU_HEADER_OT_SIZE + 1;
	// separator, checksum and end mark
 	static int PDU_TRAILER_TOTAL_SIZE = 1 + PDU_TRAILER_CHECKSUM_SIZE + 1;
	
	static int E164_ADDRESS_LEN_MAX = 16;
	static int TIMESTAMP_LEN_MAX = 12;
	
	/**
	 * Evaluates to 100001 bytes.
	 */
	static int PDU_MAX_SIZE = 100000 + 1;
	static int NUMERIC_MESSAGE_LEN_MAX = 160;
	static int TEXT_MESSAGE_LEN_MAX = NUMERIC_MESSAGE_LEN_MAX;
	/**
	 * Evaluates to 4 × 160 = 640 characters.
	 */
	static int LONG_TEXT_MESSAGE_LEN_MAX = 4 * TEXT_MESSAGE_LEN_MAX;
	static int BINARY_MESSAGE_LEN_MAX = 140;
	/**
	 * Evaluates to 8 × 140 = 1120 bits.
	 */
	static int BINARY_MESSAGE_BITCOUNT_MAX = 8 * BINARY_MESSAGE_LEN_MAX;
	
	/**
	 * Numeric error codes, with none defined for 0x1C or 0x1D.
	 */
	interface Error
	{
		static int CHECKSUM = 0x01;
		static int SYNTAX = 0x02;
		static int OP_NOT_SUPPORTED = 0x03;
		static int OP_NOT_ALLOWED = 0x04;
		static int CALL_BARRING_ACTIVE = 0x05;
		static int ADC_INVALID = 0x06;
		static int AUTHENTICATION_FAILURE = 0x07;
		static int LEGIT_CODE_FOR_ALL_CALLS_FAILURE = 0x08;
		static int GA_INVALID = 0x09;
		static int REPETITION_NOT_ALLOWED = 0x0A;
		static int LEGIT_CODE_FOR_REPETITION_FAILURE = 0x0B;
		static int PRIORITY_NOT_ALLOWED = 0x0C;
		static int LEGIT_CODE_FOR_PRIORITY_FAILURE = 0x0D;
		static int URGENT_NOT_ALLOWED = 0x0E;
		static int LEGIT_CODE_FOR_URGENT_FAILURE = 0x0F;
		static int REVERSE_CHARGE_NOT_ALLOWED = 0x10;
		static int LEGIT_CODE_FOR_REVERSE_CHARGE_NOT_ALLOWED = 0x11;
		static int DEFERRED_DELIVERY_NOT_ALLOWED = 0x12;
		static int NEW_AC_INVALID = 0x13;
		static int NEW_LEGIT_CODE_INVALID = 0x14;
		static int STANDARD_TEXT_INVALID = 0x15;
		static int TIME_PERIOD_INVALID = 0x16;
		static int MESSAGE_TYPE_NOT_SUPPORTED = 0x17;
		static int MESSAGE_TOO_LONG = 0x18;
		static int REQUESTED_STANDARD_TEXT_INVALUD = 0x19;
		static int MESSAGE_TYPE_NOT_VALID_FOR_PAGER_TYPE = 0x1A;
		static int MESSAGE_NOT_FOUND = 0x1B;
		static int SUBSCRIBER_HANGUP = 0x1E;
		static int FAX_GROUP_NOT_SUPPORTED = 0x1F;
		static int FAX_MESSAGE_TYPE_NOT_SUPPORTED = 0x20;
		static int ADDRESS_ALREADY_ON_LIST = 0x21;
		static int ADDRESS_NOT_ON_LIST = 0x22;
		static int ADDRESS_LIST_FULL = 0x23;
		static int RPID_ALREADY_IN_USE = 0x24;
		static int DELIVERY_IN_PROGRESS = 0x25;
		static int MESSAGE_FORWARDED = 0x26;
	}

	/**
	 * Stored as the character codes of 'O' (79) and 'R' (82), so a header byte compares directly
	 * against them.
	 */
	interface PduType
	{
		static int OPERATION = (int)'O';
		static int RESPONSE = (int)'R';
	}
	
	interface OpType
	{
		static int CALL_INPUT = 1;
		static int MULTIPLE_ADDRESS_CALL_INPUT = 2;
		static int CALL_INPUT_WITH_SUPPLIMENTARY_SERVICES = 3;
		static int SMS_MESSAGE_TRANSFER = 30;
		static int SMS_ALERT = 31;
		static int SUBMIT_SHORT_MESSAGE = 51;
		static int DELIVERY_SHORT_MESSAGE = 52;
		static int DELIVERY_NOTIFICATION = 53;
	}
}
