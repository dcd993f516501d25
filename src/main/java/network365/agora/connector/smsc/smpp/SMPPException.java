/*
 * Parent of the connection, decoding, encoding and permanent-error SMPP exceptions, itself an
 * AgoraException; its constructors forward the optional message and cause unchanged.
 */
package network365.agora.connector.smsc.smpp;

import network365.agora.api.AgoraException;

/**
 * An error related to SMPP has occured.
 */
public class SMPPException extends AgoraException
{
	public SMPPException()
	{
		super();
	}
	
	public SMPPException(String newExceptionMessage)
	{
		super(newExceptionMessage);
	}
	
	public SMPPException(String newExceptionMessage, Throwable newThrowable)
	{
		super(newExceptionMessage, newThrowable);
	}
}
