package network365.agora.connector.smsc.smpp;

/**
 * The originating MSISDN or EMail address could not be used.
 */
public class SMPPInvalidOriginatorAddressException extends SMPPEncodingException
{
	public SMPPInvalidOriginatorAddressException()
	{
		super();
	}
	
	public SMPPInvalidOriginatorAddressException(String newExceptionMessage)
	{
		super(newExceptionMessage);
	}
	
	/**
	 * A subclass of SMPPEncodingException, so any handler that catches encoding failures also
	 * catches this.
	 */
	public SMPPInvalidOriginatorAddressException(String newExceptionMessage, Throwable newThrowable)
	{
		super(newExceptionMessage, newThrowable);
	}
}
