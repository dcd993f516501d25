/*
 * Defines the integer property tags the SMTP extension adds, built with the PropertyDefinitions
 * helpers. Message-level tags use group 0x1100 and address-level tags use group 0x101100, so ids
 * restart at 0 in each group: CC and SMTP_FRIENDLYNAME both use id 0 yet yield different tags. The
 * Mv helpers build the tags for multi-valued properties such as CC, BCC and the two MIME header
 * lists.
 */
package network365.agora.api.extensions.smtp;

import network365.agora.api.PropertyDefinitions;

public final class SMTPProp
	extends PropertyDefinitions
{
	public static final int makeMsgTag(int type, int id)   { return makeTag(type, 0x1100, id); }
	public static final int makeMvMsgTag(int type, int id) { return makeMvTag(type, 0x1100, id); }

	/**
	 * Address-level tags are set on Address property sets rather than on messages; SMTPAddress
	 * reads and writes SMTP_FRIENDLYNAME this way.
	 */
	public static final int makeAddrTag(int type, int id)   { return makeTag(type, 0x101100, id); }
	public static final int makeMvAddrTag(int type, int id) { return makeMvTag(type, 0x101100, id); }

	public static final int CC  = makeMvMsgTag(0x0A000000, 0x0000);
	public static final int BCC = makeMvMsgTag(0x0A000000, 0x0001);

	/**
	 * DSN_FULL_MESSAGE is the only tag here built with 0 as its first argument.
	 */
	public static final int DSN_FULL_MESSAGE = makeMsgTag(0, 0x0002);

	public static final int DSN_ENVELOPE_ID         = makeMsgTag(0x08000000, 0x0003);
	public static final int DSN_MSG_ORIG_ENVID      = makeMsgTag(0x08000000, 0x0004);
	public static final int DSN_MSG_REPORTING_MTA   = makeMsgTag(0x08000000, 0x0005);
	public static final int DSN_MSG_DSN_GATEWAY     = makeMsgTag(0x08000000, 0x0006);
	public static final int DSN_MSG_RECFROM_MTA     = makeMsgTag(0x08000000, 0x0007);
	public static final int DSN_MSG_ARRIVAL_DATE    = makeMsgTag(0x0B000000, 0x0008);
	public static final int DSN_MSG_EXPLANATION     = makeMsgTag(0x08000000, 0x0009);
	public static final int CONTENT_TYPE            = makeMsgTag(0x08000000, 0x000A);
	public static final int CONTENT_ID              = makeMsgTag(0x08000000, 0x000B);
	public static final int CONTENT_DISPOSITION     = makeMsgTag(0x08000000, 0x000C);
	public static final int MIME_HEADER_NAMES       = makeMvMsgTag(0x08000000, 0x000D);
	public static final int MIME_HEADER_VALUES      = makeMvMsgTag(0x08000000, 0x000E);

	public static final int SMTP_FRIENDLYNAME        = makeAddrTag(0x08000000, 0x0000);

	public static final int DSN_RCPT_STATUS          = makeAddrTag(0x08000000, 0x0001);
	public static final int DSN_RCPT_REMOTE_MTA      = makeAddrTag(0x08000000, 0x0002);
	public static final int DSN_RCPT_DIAGNOSTIC_CODE = makeAddrTag(0x08000000, 0x0003);
	public static final int DSN_RCPT_LAST_ATTEMPT_DATE = makeAddrTag(0x0B000000, 0x0004);
	public static final int DSN_RCPT_WILL_RETRY_DATE = makeAddrTag(0x0B000000, 0x0005);
}
