package network365.agora.api.admin;

import network365.agora.api.AgoraException;

/**
 * <p>The AdminException class is the base class for Admin System 
 * exceptions. It is throw whenever the Admin System cannot perform an action
 * correctly.
 *
 * <p>This class is a generic exception class for anything
 * that goes wrong during use of the Admin System, and it cannot
 * be categorized more specifically.
 */
public class AdminException extends AgoraException
{
    /**
     * Constructs an AdminException with no detail message.
     * A detail message is a String that describes this particular exception.
     */
    public AdminException()
    {
        // Extends AgoraException, so handlers catching AgoraException also catch every admin
        // exception, including AdminNotFoundException and AdminAlreadyExistsException.
        super();
    } /* end {} */


    /**
     * Constructs an AdminException with the specified detail message.
     * A detail message is a String that describes this particular exception.
     * @param msg the detail message.
     */
    public AdminException(String msg)
    {
        super(msg);
    } /* end {} */

} /* end class AdminException */
