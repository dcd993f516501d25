/*
 * Exception for failed connection or session operations; AuthenticationException extends it, so
 * catching ConnectionException also catches refused logins.
 */
package network365.agora.api;

/**
* A connection or session operation failed.
*/
public class ConnectionException extends AgoraException
{
    public ConnectionException()
    {
        super();
    }

    public ConnectionException(String message)
    {
        super(message);
    }

    public ConnectionException(String message, Throwable ex)
    {
        super(message, ex);
    }
}
