/*
 * Checked exception for statistics failures, built on AgoraException with an optional message and
 * cause.
 */
package network365.agora.server;

import network365.agora.api.AgoraException;

public class StatisticsException extends AgoraException
{

    public StatisticsException ()
    {
        super();
    }

    public StatisticsException (String msg)
    {
        super(msg);
    }

    /**
     * Keeps the underlying cause attached to the new exception.
     */
    public StatisticsException (String msg, Throwable ex)
    {
        super(msg, ex);
    }

}
