/*
 * Property tags for message log records, built the same way as SMTPProp but under group 0x200000.
 * The ids used are 0x09 to 0x0D and 0x0F. Only MESSAGE_LOG_RELATED_RECIPIENTS is multi-valued, so
 * it alone goes through makeMvMessageLogTag.
 */
package network365.agora.api.server;

import network365.agora.api.PropertyDefinitions;

public final class MessageLogProp
	extends PropertyDefinitions
{
	public static final int makeMessageLogTag(int type, int id)
	{ return makeTag(type, 0x200000, id); }

	public static final int makeMvMessageLogTag(int type, int id)
	{ return makeMvTag(type, 0x200000, id); }

	public static final int MESSAGE_LOG_ACCOUNT = makeMessageLogTag(0x08000000, 0x0009);
	public static final int MESSAGE_LOG_TEXT = makeMessageLogTag(0x08000000, 0x000A);
	public static final int MESSAGE_LOG_TIMESTAMP = makeMessageLogTag(0x0B000000, 0x000B);
	public static final int MESSAGE_LOG_REASON = makeMessageLogTag(0x04000000, 0x000C);

	public static final int MESSAGE_LOG_RELATED_RECIPIENTS = makeMvMessageLogTag(0x0A000000, 0x000D);
	public static final int MESSAGE_LOG_MESSAGE_SUMMARY = makeMessageLogTag(0x08000000, 0x000F);
}
