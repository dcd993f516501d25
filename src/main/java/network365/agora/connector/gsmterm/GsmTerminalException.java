package network365.agora.connector.gsmterm;

import network365.agora.api.AgoraException;

/**
 * Exception thrown by GsmTerminal to indicate problems.
 */
@SuppressWarnings("serial")
public class GsmTerminalException extends AgoraException {
	/**
	 * Constructs a GsmTerminalException with <code>null</code> as its error
	 * detail message.
	 */
	public GsmTerminalException() {
		super();
	}

	/**
	 * Constructs a GsmTerminalException with the specified detail message.
	 *
	 * @param msg. the detail message.
	 */
	public GsmTerminalException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a GsmTerminalException with the specified detail message and
	 * nested exception.
	 *
	 * @param msg. the detail message.
	 * @param ex. nested exception.
	 */
	public GsmTerminalException(String msg, Throwable ex) {
		// Being an AgoraException, every GsmTerminal exception, including connection and format
		// errors, can be caught by handlers written for AgoraException.
		super(msg, ex);
	}
}
