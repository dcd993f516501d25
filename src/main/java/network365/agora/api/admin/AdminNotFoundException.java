package network365.agora.api.admin;

/**
 * <p>The AdminNotFoundException class is thrown by the Admin System when
 * the admin which has been specified does not exist.
 *
 */
public class AdminNotFoundException extends AdminException {

    /**
     * Constructs an AdminNotFoundException with no detail message.
     * A detail message is a String that describes this particular exception.
     */
    public AdminNotFoundException() {}


    /**
     * Constructs an AdminNotFoundException with the specified detail message.
     * A detail message is a String that describes this particular exception.
     * @param msg the detail message.
     */
    public AdminNotFoundException(String msg) {super(msg);}


} /* end class AdminNotFoundException */
