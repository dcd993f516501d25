package network365.agora.connector.smsc.ucp;

/**
 * Decoding exception.
 */

public class DecodeException extends Exception {
    /** The error code associated with this exception. */
    protected int errorCode;

    /**
     * Construct a new decode exception without a specific error message. The
     * error code defaults to 02.
     */

    public DecodeException() {
        // Unless a code is given, every constructor sets 2, the same code the field decoders pass
        // explicitly.
        errorCode = 2;
    }

    /**
     * Construct a new decode exception with the specified error message. The
     * error code defaults to 02.
     * 
     * @param msg
     *            The error message.
     */

    public DecodeException(String msg) {
        super(msg);
        errorCode = 2;
    }

    /**
     * Construct a new decode exception with the specified error code and
     * message.
     * 
     * @param ec
     *            The error code.
     * @param msg
     *            The error message.
     */

    public DecodeException(int ec, String msg) {
        super(msg);
        // The code is stored as given, with no range check.
        errorCode = ec;
    }

    /**
     * Get the error code associated with this error.
     * 
     * @return the error code
     */

    public int getErrorCode() {
        return errorCode;
    }
}
