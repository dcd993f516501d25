package network365.agora.tools;

/** <code>SMTPException</code> informs that there is a problem which occurred
 *  during sending an e-mail.
 */
@SuppressWarnings("serial")
public class SMTPException extends Exception
{
    public SMTPException()
    {
        super("SMTPException");
    }

    public SMTPException(String msg)
    {
        // Prefixes every message so printed text names the exception type.
        super("SMTPException: " + msg);
    }
}
