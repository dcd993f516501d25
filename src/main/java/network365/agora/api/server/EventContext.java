/*
 * Numeric severity levels that rise in steps of five, from LEVEL_DEBUG at 50 to LEVEL_FATAL at 90,
 * so a larger value ranks as more severe.
 */
package network365.agora.api.server;

public interface EventContext
{
	public static final int LEVEL_DEBUG = 50;
	public static final int LEVEL_TRACE = 55;
	public static final int LEVEL_VERBOSE = 60;
	public static final int LEVEL_INFO = 65;

	public static final int LEVEL_WARN	= 70;
	public static final int LEVEL_TRANS = 75;
	public static final int LEVEL_ERROR = 80;
	public static final int LEVEL_SEVERE = 85;

	public static final int LEVEL_FATAL = 90;
}
