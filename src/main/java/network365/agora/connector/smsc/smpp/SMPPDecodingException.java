/*
 * Decoding-failure kind of SMPPException, whose constructors pass the optional message and cause
 * straight through to the superclass.
 */
package network365.agora.connector.smsc.smpp;

/**
 * Decoding a delivered message from the SMSC failed.
 */
public class SMPPDecodingException extends SMPPException
{
	public SMPPDecodingException()
	{
		super();
	}
	
	public SMPPDecodingException(String newExceptionMessage)
	{
		super(newExceptionMessage);
	}
	
	public SMPPDecodingException(String newExceptionMessage, Throwable newThrowable)
	{
		super(newExceptionMessage, newThrowable);
	}
}
