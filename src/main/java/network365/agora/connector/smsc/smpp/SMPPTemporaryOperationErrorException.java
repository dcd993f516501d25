/*
 * Marks an SMPP operation error as temporary; it adds no state, and each constructor passes
 * message and cause to SMPPException.
 */
package network365.agora.connector.smsc.smpp;

public class SMPPTemporaryOperationErrorException
		extends SMPPException {
	public SMPPTemporaryOperationErrorException() {}


	public SMPPTemporaryOperationErrorException( String msg ) {
		super( msg );
	}


	public SMPPTemporaryOperationErrorException( String msg, Throwable ex ) {
		super( msg, ex );
	}
}
