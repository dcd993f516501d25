package network365.agora.api.admin;

/**
 * <p>The AdminConnectionException class is thrown when a connection to the
 * Admin System cannot be established correctly.
 *
 */
public class AdminConnectionException extends AdminException
{

    /**
     * Constructs an AdminConnectionException with no detail message.
     * A detail message is a String that describes this particular exception.
     */
    public AdminConnectionException()
    {
        // AdminConnectionFactory throws this no-message form for every failure it detects itself,
        // and prints the reason to standard output.
        super();
    } /* end {} */


    /**
     * Constructs an AdminConnectionException with the specified detail message.
     * A detail message is a String that describes this particular exception.
     * @param msg the detail message.
     */
    public AdminConnectionException(String msg)
    {
        super(msg);
    } /* end {} */

} /* end class AdminConnectionException */
