/*
 * Model MBean for the server as a whole, placed directly under DomainRoot. It holds no state: each
 * method fetches the current ServerConfig when called and, if none exists, falls back instead of
 * failing. In that case getters return a notice text or false, the setter throws, and save,
 * shutdown, restart and halt return without doing anything.
 */
package network365.agora.management.configuration;

import java.io.File;
import java.io.IOException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.server.ServerConfig;
import network365.agora.snmp.TrapOids;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

public class Server extends XMLModelMBean
{
    public static final String TREE_NODETYPE   = "Server";

    public static final String TREE_PARENTTYPE = "DomainRoot";


    public
    Server()
        throws Exception
    {
        setXMLModelMBeanInfoForClass(this.getClass());
        setManagedResource(this);
    }

    public synchronized ObjectName
    preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        // Validate the ObjectName
        AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
        ton.validate(TREE_NODETYPE, TREE_PARENTTYPE);

        return name;
    }

    // Attributes

    public synchronized String getServerVersion()
    {
        ServerConfig serverConfig = ServerConfig.getServerConfig();
        if (serverConfig == null) {
            return "Server configuration not available!";
        }
        // The version is read through a static method; the instance fetched above serves only as
        // the availability check.
        return ServerConfig.getServerVersion();
    }

    public synchronized String getHomeDir()
    {
        ServerConfig serverConfig = ServerConfig.getServerConfig();
        if (serverConfig == null) {
            return "Server configuration not available!";
        }
        // A relative path gets its absolute form appended, e.g. "home" with working directory
        // /opt/app yields "home (/opt/app/home)"; an absolute path is returned as it is.
        File dir = serverConfig.getHomeDir();
        String rel = dir.toString();
        String abs = dir.getAbsolutePath();
        if (!rel.equals(abs)) {
            rel = new StringBuffer().append(rel).append(" (").append(abs).append(")").toString();
        }
        return rel;
    }

    public synchronized String getConfigDir()
    {
        ServerConfig serverConfig = ServerConfig.getServerConfig();
        if (serverConfig == null) {
            return "Server configuration not available!";
        }
        // Same formatting as getHomeDir, applied to the configuration directory.
        File dir = serverConfig.getConfigDir();
        String rel = dir.toString();
        String abs = dir.getAbsolutePath();
        if (!rel.equals(abs)) {
            rel = new StringBuffer().append(rel).append(" (").append(abs).append(")").toString();
        }
        return rel;
    }

    public synchronized String getRemoteLoggingID()
    {
        ServerConfig serverConfig = ServerConfig.getServerConfig();
        if (serverConfig == null) {
            return "Server configuration not available!";
        }
        return serverConfig.getRemoteLoggingID();
    }

    public synchronized void setRemoteLoggingID(String id)
    {
        ServerConfig serverConfig = ServerConfig.getServerConfig();
        if (serverConfig != null) {
            serverConfig.setRemoteLoggingID(id);
        } else {
            // Thrown rather than ignored, so the JMX caller learns that the value was not stored.
            throw new IllegalArgumentException("Server configuration not available!");
        }
    }

    public synchronized Boolean getSaveEnabled()
    {
        ServerConfig serverConfig = ServerConfig.getServerConfig();
        if (serverConfig == null) {
            // With no config, saving is reported as disabled.
            return new Boolean(false);
        }
        return new Boolean(serverConfig.getSaveEnabled());
    }

    // Managed operations

    public void
    save()
        throws IOException
    {
        // Not synchronized, so it does not wait for attribute calls that hold this instance's
        // lock; with no config it returns without saving and without an error.
        ServerConfig serverConfig = ServerConfig.getServerConfig();
        if (serverConfig == null) {
            return;
        }
        try {
            serverConfig.save();
        } catch (IOException e) {
            network365.agora.server.EventLog eventLog = network365.agora.server.EventLog.getEventLog();
            if (eventLog != null) {
                // An alert is raised only when an event log exists; the IOException is rethrown
                // either way, so the caller learns that the save failed.
                eventLog.alert(TrapOids.CONFIG_SAVE_FAILED,
                               "Kestrel Message Hub failed to save the current configuration.");
            }
            throw e;
        }
    }

    public void
    shutdown()
    {
        ServerConfig serverConfig = ServerConfig.getServerConfig();
        if (serverConfig == null) {
            return;
        }
        // Shutdown, restart and halt each pass a request to the config and return nothing, so the
        // caller gets no result about the outcome.
        serverConfig.requestShutdown();
    }

    public void
    restart()
    {
        ServerConfig serverConfig = ServerConfig.getServerConfig();
        if (serverConfig == null) {
            return;
        }
        serverConfig.requestRestart();
    }

    public void
    halt()
    {
        ServerConfig serverConfig = ServerConfig.getServerConfig();
        if (serverConfig == null) {
            return;
        }
        serverConfig.requestHalt();
    }
}
