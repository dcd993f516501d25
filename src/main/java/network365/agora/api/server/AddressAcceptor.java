/*
 * Recipient callback: onRecipient receives an acceptor name, a recipient, the message and a
 * context, and returns an Action code, NONE or ACCEPT.
 */
package network365.agora.api.server;

import network365.agora.api.Address;
import network365.agora.api.Message;

public interface AddressAcceptor
{
	public interface Action
	{
		public static final int NONE = 0x0000;
		public static final int ACCEPT = 0x0001;
	}

	public int onRecipient(String acceptor, Address rcpt,
		Message message, AddressAcceptorContext context);
}
