/*
 * Context given to address acceptors; it adds nothing to MessageContext's logging and charging.
 */
package network365.agora.api.server;

public interface AddressAcceptorContext
	extends MessageContext
{
}
