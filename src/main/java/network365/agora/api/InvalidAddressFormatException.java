/*
 * Checked exception for an address in an unexpected format; each constructor passes its arguments
 * straight to AgoraException.
 */
package network365.agora.api;

/**
* An invalid address format has been encountered.
*/
public class InvalidAddressFormatException extends AgoraException
{
    public InvalidAddressFormatException()
    {
        super();
    }

    public InvalidAddressFormatException(String message)
    {
        super(message);
    }

    public InvalidAddressFormatException(String message, Throwable ex)
    {
        super(message, ex);
    }
}
