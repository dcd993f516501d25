package network365.agora.api;

/**
* The user name or password was not accepted.
*/
public class AuthenticationException extends ConnectionException
{
    public AuthenticationException()
    {
        super();
    }

    public AuthenticationException(String message)
    {
        super(message);
    }

    public AuthenticationException(String message, Throwable ex)
    {
        super(message, ex);
    }
}
