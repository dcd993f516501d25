package network365.agora.connector.http;

import network365.agora.api.AgoraException;

/**
 * The HttpInitiatorConnectionException class is thrown whenever an HTTP communication error occurs.
 */
public class HttpInitiatorConnectionException extends AgoraException {

    /**
     * Creates an HttpInitiatorConnectionException with no error message.
     */
    public HttpInitiatorConnectionException() {
        super();
    }

    /**
     * Creates an HttpInitiatorConnectionException.
     * @param msg  The error message.
     */
    public HttpInitiatorConnectionException(String msg) {
        // The listener catches this type to roll back the session and wait one retry interval, so
        // the message is retried.
        super(msg);
    }

    /**
     * Creates an HttpInitiatorConnectionException.
     * @param msg  The error message.
     * @param t    The underlying exception.
     */
    public HttpInitiatorConnectionException(String msg, Throwable t) {
        super(msg, t);
    }
}
