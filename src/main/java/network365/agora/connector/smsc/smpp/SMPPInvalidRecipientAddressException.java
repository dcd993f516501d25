package network365.agora.connector.smsc.smpp;

/**
 * The recipient MSISDN or EMail address could not be used.
 */
public class SMPPInvalidRecipientAddressException extends SMPPEncodingException
{
	public SMPPInvalidRecipientAddressException()
	{
		super();
	}
	
	public SMPPInvalidRecipientAddressException(String newExceptionMessage)
	{
		super(newExceptionMessage);
	}
	
	/**
	 * Also an SMPPEncodingException, so handlers of encoding failures catch it without a separate
	 * clause.
	 */
	public SMPPInvalidRecipientAddressException(String newExceptionMessage, Throwable newThrowable)
	{
		super(newExceptionMessage, newThrowable);
	}
}
