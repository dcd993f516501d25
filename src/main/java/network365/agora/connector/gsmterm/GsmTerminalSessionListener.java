/*
 * Callback for an incoming Message; implementations may signal failure with GsmTerminalException.
 */
package network365.agora.connector.gsmterm;

import network365.agora.api.Message;

public interface GsmTerminalSessionListener {

	public void onMessageReceived(Message message) throws GsmTerminalException;
}
