package network365.agora.connector.http;

import network365.agora.api.AgoraException;

/**
 * The HttpInitiatorException class is a general HTTP Initiator error.
 */
public class HttpInitiatorException extends AgoraException {

    /**
     * Creates an HttpInitiatorException with no error message.
     */
    public HttpInitiatorException() {
        super();
    }

    /**
     * Creates an HttpInitiatorException.
     * @param msg  The error message.
     */
    public HttpInitiatorException(String msg) {
        // Thrown during message processing, this type has no dedicated handler in the listener and
        // falls to the catch-all, which commits and drops the message.
        super(msg);
    }

    /**
     * Creates an HttpInitiatorException.
     * @param msg  The error message.
     * @param t    The underlying exception.
     */
    public HttpInitiatorException(String msg, Throwable t) {
        super(msg, t);
    }
}
