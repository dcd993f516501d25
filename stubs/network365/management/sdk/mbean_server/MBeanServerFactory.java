// Stand-in for the maker's management SDK (network365.management.sdk), which is not available:
// hands every caller the same MBean server.
package network365.management.sdk.mbean_server;

import javax.management.MBeanServer;

public class MBeanServerFactory
{
    private static MBeanServerFactory instance;

    private MBeanServer server;

    public static synchronized MBeanServerFactory getInstance()
    {
        if (instance == null)
            instance = new MBeanServerFactory();
        return instance;
    }

    public synchronized MBeanServer getMBeanServer()
    {
        if (server == null)
            server = javax.management.MBeanServerFactory.createMBeanServer();
        return server;
    }

    public static synchronized void releaseMBeanServer()
    {
        if (instance != null && instance.server != null)
            javax.management.MBeanServerFactory.releaseMBeanServer(instance.server);
        instance = null;
    }
}
