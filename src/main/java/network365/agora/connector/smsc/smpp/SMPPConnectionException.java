/*
 * Connection-level kind of SMPPException; each constructor hands its optional message and cause
 * unchanged to the superclass.
 */
package network365.agora.connector.smsc.smpp;

/**
 * An error occured while talking to the SMSC.
 */
public class SMPPConnectionException extends SMPPException
{
	public SMPPConnectionException()
	{
		super();
	}
	
	public SMPPConnectionException(String newExceptionMessage)
	{
		super(newExceptionMessage);
	}
	
	public SMPPConnectionException(String newExceptionMessage, Throwable newThrowable)
	{
		super(newExceptionMessage, newThrowable);
	}
}
