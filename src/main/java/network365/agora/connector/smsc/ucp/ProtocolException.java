/*
 * Checked exception thrown when a frame's header cannot be parsed.
 */
package network365.agora.connector.smsc.ucp;

public class ProtocolException extends Exception
{
    public ProtocolException() {}

    public ProtocolException(String reason)
    {
        super(reason);
    }
}
