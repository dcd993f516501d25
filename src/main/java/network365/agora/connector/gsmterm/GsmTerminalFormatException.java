package network365.agora.connector.gsmterm;

/**
 * Exception thrown to indicate problems parsing the GSM Terminal format.
 * <p>
 * Thrown in the GSM Terminal session when data returned from the terminal was
 * either not in the expected format or there was a problem parsing the returned
 * data.
 */
@SuppressWarnings("serial")
public class GsmTerminalFormatException extends GsmTerminalException {
	/**
	 * Constructs a GsmTerminalFormatException with <code>null</code> as its
	 * error detail message.
	 */
	public GsmTerminalFormatException() {
		super();
	}

	/**
	 * Constructs a GsmTerminalFormatException with the specified detail
	 * message.
	 *
	 * @param msg. the detail message.
	 */
	public GsmTerminalFormatException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a GsmTerminalFormatException with the specified detail
	 * message and nested exception.
	 *
	 * @param msg. the detail message.
	 * @param ex. nested exception.
	 */
	public GsmTerminalFormatException(String msg, Throwable ex) {
		// As a GsmTerminalException, a parse failure is handled like a connection failure by the
		// queue listener: the MDP message is rolled back and retried after the retry interval.
		super(msg, ex);
	}
}
