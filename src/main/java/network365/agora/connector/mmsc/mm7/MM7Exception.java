package network365.agora.connector.mmsc.mm7;

import network365.agora.api.AgoraException;

public class MM7Exception extends AgoraException {
	
	/**
	 * Constructor for MM7Exception.
	 */
	public MM7Exception() {
		super();
	}
	
	/**
	 * Constructor for MM7Exception.
	 * @param message
	 */
	public MM7Exception(String message) {
		super(message);
	}
	
	/**
	 * Constructor for MM7Exception.
	 * @param message
	 * @param rootCause
	 */
	public MM7Exception(String message, Throwable rootCause) {
		super(message, rootCause);
	}

}
