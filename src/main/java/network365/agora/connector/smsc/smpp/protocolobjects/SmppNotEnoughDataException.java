/*
 * SmppProtocolException subtype that passes its reason and command status straight to the parent.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

public class SmppNotEnoughDataException extends SmppProtocolException {

	public SmppNotEnoughDataException(String reason, int status) {
		super(reason,status);
	}
}
