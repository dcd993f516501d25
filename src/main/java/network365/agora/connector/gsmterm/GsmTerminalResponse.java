/*
 * Pairs a raw GSM terminal response string with an integer type code from the Type constants, and
 * exposes it as text or bytes.
 */
package network365.agora.connector.gsmterm;

public class GsmTerminalResponse {

	private String response;
	private int type;
	
	public GsmTerminalResponse(String responseSequence, int responseType) {
		this.response = responseSequence;
		this.type = responseType;
	}
	
	public byte[] getBytes() {
		// Encoded with the platform default charset.
		return response.getBytes();
	}
	
	public String getString() {
		return response;
	}
	
	public int getType() {
		return type;
	}
	
	public interface Type {
		public static final int 
			OK = 1,
			ERROR = 2,
			PROMPT = 3,
			MESSAGE_ERROR = 5,
			MESSAGE_INDICATION = 6,
			STATUS_REPORT_INDICATION = 7
			;
	}
}
