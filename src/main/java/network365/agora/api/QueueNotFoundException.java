/*
 * Exception for a queue that cannot be found; each constructor forwards its arguments unchanged to
 * ConnectionException.
 */
package network365.agora.api;

/**
* The specified queue could not be found.
*/
public class QueueNotFoundException extends ConnectionException
{
    public QueueNotFoundException()
    {
        super();
    }

    public QueueNotFoundException(String message)
    {
        super(message);
    }

    public QueueNotFoundException(String message, Throwable ex)
    {
        super(message, ex);
    }
}
