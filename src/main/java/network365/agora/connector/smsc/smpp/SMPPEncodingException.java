package network365.agora.connector.smsc.smpp;

/**
 * An outgoing message could not be encoded for delivery to the SMSC.
 */
public class SMPPEncodingException extends SMPPException
{
	public SMPPEncodingException()
	{
		super();
	}
	
	public SMPPEncodingException(String newExceptionMessage)
	{
		super(newExceptionMessage);
	}
	
	/**
	 * Base of the invalid-address exceptions, so catching this also catches originator and
	 * recipient address failures.
	 */
	public SMPPEncodingException(String newExceptionMessage, Throwable newThrowable)
	{
		super(newExceptionMessage, newThrowable);
	}
}
