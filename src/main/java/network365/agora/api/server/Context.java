/*
 * Logging contract: an event is logged with a level and, optionally, a numeric code.
 */
package network365.agora.api.server;

public interface Context
{
	public void logEvent(int level, Object event);
	public void logEvent(int level, int code, Object event);
}
