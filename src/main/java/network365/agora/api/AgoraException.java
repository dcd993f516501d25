/*
 * Base checked exception that can carry a nested Throwable. The three-argument constructor stores
 * it in a package-visible field rather than as the Throwable cause, and getNestedException returns
 * it, or null otherwise.
 */
package network365.agora.api;

/**
* Base class for Agora exceptions.
*/
public class AgoraException extends Exception
{
    public AgoraException()
    {
        super();
    }

    public AgoraException(String message)
    {
        super(message);
    }

    public AgoraException(String message, Throwable ex)
    {
        super(message);
        nestedException = ex;
    }

    public Throwable getNestedException()
    {
        return nestedException;
    }

    //****************************************************************
    // Private members

    Throwable nestedException;
}
