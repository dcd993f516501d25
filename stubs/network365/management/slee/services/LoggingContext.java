// Stand-in for the maker's management library (network365.management.slee), which is not
// available: holds the server id that log events carry (log4j MDC key "serverId").
package network365.management.slee.services;

import java.net.InetAddress;

import org.apache.log4j.MDC;

public class LoggingContext
{
    private static final LoggingContext instance = new LoggingContext();

    private String serverId;

    private LoggingContext()
    {
        setDefaultServerId();
    }

    public static LoggingContext getInstance()
    {
        return instance;
    }

    public synchronized String getServerId()
    {
        return serverId;
    }

    public synchronized void setServerId(String id)
    {
        if (id != null)
            serverId = id;
        MDC.put("serverId", serverId);
    }

    public void setDefaultServerId()
    {
        String id;
        try {
            id = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            id = "localhost";
        }
        setServerId(id);
    }
}
