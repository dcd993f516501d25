package network365.agora.connector.gsmterm;

/**
 * Exception thrown by GsmTerminal to indicate problems communicatting with the
 * MSISDN via the the terminal.
 */
@SuppressWarnings("serial")
public class GsmTerminalConnectionException extends GsmTerminalException {
	/**
	 * Constructs a GsmTerminalConnectionException with
	 * <code>null</code> as its error detail message.
	 */
	public GsmTerminalConnectionException() {
		// Used when the reason for the failure is carried only by the exception type.
		super();
	}

	/**
	 * Constructs a GsmTerminalConnectionException with the specified detail
	 * message.
	 *
	 * @param msg. the detail message.
	 */
	public GsmTerminalConnectionException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a GsmTerminalConnectionException with the specified detail
	 * message and nested exception.
	 *
	 * @param msg. the detail message.
	 * @param ex. nested exception.
	 */
	public GsmTerminalConnectionException(String msg, Throwable ex) {
		// The nested exception is passed up so the underlying failure stays reachable through the
		// cause chain.
		super(msg, ex);
	}
}
