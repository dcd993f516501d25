// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
package com.openwave.mms.mm7;

public class ReadReplyResponse extends Response
{
}
