/*
 * Context handed to filters, which can also send messages; SendOption.SKIP equals
 * MessageFilter.Action.SKIP, both being 2.
 */
package network365.agora.api.server;

import network365.agora.api.Message;

public interface MessageFilterContext
	extends MessageContext
{
	public interface SendOption
	{
		public static final int SKIP = 2;
	}

	public void sendMessage(Message msg, int options);
}
