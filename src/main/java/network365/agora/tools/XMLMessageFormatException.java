package network365.agora.tools;

/**
 * This class is used to indicate that there was a problem with 
 * XML format of the file.
 *
 */
public class XMLMessageFormatException extends Exception {

	/**
	 * The default Constructor of the class.
	 */
    public XMLMessageFormatException() {
    }

    /**
	 * Constructor of the class allows specifying an informative message about error.
	 * @param msg String.
	 */
    public XMLMessageFormatException(String msg) {
        // The message is printed with the stack trace when the sender catches this exception.
        super(msg);
    }
}
