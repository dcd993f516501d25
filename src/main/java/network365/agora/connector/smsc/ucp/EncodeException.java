package network365.agora.connector.smsc.ucp;

/**
 * Encoding exception.
 */

public class EncodeException extends Exception {
    /** The error code associated with this exception. */
    protected int errorCode;

    /**
     * Construct a new encode exception without a specific error message. The
     * error code defaults to 02.
     */

    public EncodeException() {
        // Unless a code is given, every constructor sets 2, matching DecodeException's default.
        errorCode = 2;
    }

    /**
     * Construct a new encode exception with the specified error message. The
     * error code defaults to 02.
     * 
     * @param msg
     *            The error message.
     */

    public EncodeException(String msg) {
        super(msg);
        errorCode = 2;
    }

    /**
     * Construct a new encode exception with the specified error code and
     * message.
     * 
     * @param ec
     *            The error code.
     * @param msg
     *            The error message.
     */

    public EncodeException(int ec, String msg) {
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
        // This is 2 unless the two-argument constructor supplied another code.
        return errorCode;
    }
}
