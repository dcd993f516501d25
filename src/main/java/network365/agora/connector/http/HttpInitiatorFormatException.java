package network365.agora.connector.http;

import network365.agora.api.AgoraException;

/**
 * The HttpInitiatorFormatException class is thrown whenever an HTTP format error occurs.
 */
public class HttpInitiatorFormatException extends AgoraException {

    /**
     * Creates an HttpInitiatorFormatException with no error message.
     */
    public HttpInitiatorFormatException() {
        super();
    }

    /**
     * Creates an HttpInitiatorFormatException.
     * @param msg  The error message.
     */
    public HttpInitiatorFormatException(String msg) {
        // The listener catches this type to commit the session, so a message that fails to encode
        // is consumed and never retried.
        super(msg);
    }

    /**
     * Creates an HttpInitiatorFormatException.
     * @param msg  The error message.
     * @param t    The underlying exception.
     */
    public HttpInitiatorFormatException(String msg, Throwable t) {
        super(msg, t);
    }
}
