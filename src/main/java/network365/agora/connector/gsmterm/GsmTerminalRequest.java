package network365.agora.connector.gsmterm;

/**
 * Is a generic GSMTerminalRequest class which is a wrapper class for any
 * messages sent by GsmTerminal to the GSM terminal
 */
public class GsmTerminalRequest {
	/**
	 * The request as per GSM 13.11.00 specification
	 */
	private String request;

	public GsmTerminalRequest(String requestString) {
		this.request = requestString;
	}

	public byte[] getBytes() {
		// Uses the platform default charset; AT command text is ASCII, which common default
		// charsets encode byte for byte.
		return (this.request.getBytes());
	}
}
