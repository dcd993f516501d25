package network365.agora.api.admin;

/**
 * Extends AdminException, so handlers catching AdminException also catch this; both constructors
 * pass straight to the superclass.
 */
public class AdminAlreadyExistsException extends AdminException {

    /**
     * Constructs an AdminAlreadyExistsException with no detail message.
     * A detail message is a String that describes this particular exception.
     */
    public AdminAlreadyExistsException() {}


    /**
     * Constructs an AdminAlreadyExistsException with the specified detail message.
     * A detail message is a String that describes this particular exception.
     * @param msg the detail message.
     */
    public AdminAlreadyExistsException(String msg) {super(msg);}


} /* end class AdminAlreadyExistsException */
