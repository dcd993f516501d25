/*
 * Filter callback: onMessage examines a message with its context and returns an Action code, NEXT
 * (1), SKIP (2) or CANCEL (3).
 */
package network365.agora.api.server;

import network365.agora.api.Message;

public interface MessageFilter
{
	public interface Action
	{
		public static final int NEXT = 0x0001;
		public static final int SKIP = 0x0002;
		public static final int CANCEL = 0x0003;
	}

	public int onMessage(Message msg, MessageFilterContext context);
}
