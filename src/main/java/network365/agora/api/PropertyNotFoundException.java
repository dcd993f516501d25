/*
 * Checked exception for an absent property; its constructors forward the message and nested
 * throwable unchanged to AgoraException.
 */
package network365.agora.api;

/**
* The requested property was not found.
*/
public class PropertyNotFoundException extends AgoraException
{
    public PropertyNotFoundException()
    {
        super();
    }

    public PropertyNotFoundException(String message)
    {
        super(message);
    }

    public PropertyNotFoundException(String message, Throwable ex)
    {
        super(message, ex);
    }
}
