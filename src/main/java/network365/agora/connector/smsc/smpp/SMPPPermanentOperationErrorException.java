package network365.agora.connector.smsc.smpp;

/**
 * An unrecoverable error has occured while interacting with the SMSC.
 */
public class SMPPPermanentOperationErrorException extends SMPPException
{
	public SMPPPermanentOperationErrorException()
	{
		super();
	}
	
	public SMPPPermanentOperationErrorException(String newExceptionMessage)
	{
		super(newExceptionMessage);
	}
	
	/**
	 * Extends SMPPException directly, so handlers that catch only SMPPEncodingException do not
	 * catch it.
	 */
	public SMPPPermanentOperationErrorException(String newExceptionMessage, Throwable newThrowable)
	{
		super(newExceptionMessage, newThrowable);
	}
}
