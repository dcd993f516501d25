/*
 * Runs a JMX remote connector server as a service with a four-value lifecycle state. start moves
 * the state from 0 to 1, calls onStart, then sets 2; stop moves it from 2 to 3, calls onStop, then
 * returns it to 0. onStart gets the connector server from the overridable getRemoteConnectorServer
 * and lets configureConnector adjust it. When auditing is enabled, it also installs an
 * AuditedMBeanServer forwarder before starting the server. setServiceContext must be called before
 * any start that can fail or any stop that can throw, because those paths log through the logger
 * it creates.
 */
package network365.agora.management.configuration;

import java.io.IOException;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;

import mx4j.log.Log;
import mx4j.log.Log4JLogger;

import network365.agora.api.server.ServiceContext;
import network365.agora.snmp.TrapOids;
import network365.agora.utils.ContextLogger;
import network365.management.sdk.utils.UserInfoException;

class JMXRemoteConnector
    implements network365.agora.api.server.Service
{
    /**
     * getServiceStateString reads this value. start acts only from 0 and stop only from 2, so
     * calls made in other states do nothing.
     */
    private int serviceState;   // 0 stopped, 1 starting, 2 started, 3 stopping
    protected int startupMode;
    private ServiceContext serviceContext;
    private ContextLogger log;

    protected MBeanServer mbeanServer;

    private JMXConnectorServer cntorServer;

    /**
     * Only onStart reads this flag, so it must be set before start to have any effect.
     */
    private boolean auditEnabled;
    private boolean authRequired;

    protected JMXRemoteConnector()
    {
    }

    protected JMXConnectorServer getCommunicatorServer()
    {
        return cntorServer;
    }

    protected void setCommunicatorServer(JMXConnectorServer connectorServer)
    {
        cntorServer= connectorServer;
    }

    protected void setAuditEnabled(boolean enabled)
    {
        auditEnabled= enabled;
    }

    protected boolean auditEnabled()
    {
        return auditEnabled;
    }

    protected void setAuthRequired(boolean required)
    {
        authRequired= required;
    }

    protected boolean authRequired()
    {
        return authRequired;
    }

    /**
     * Hook called by onStart after the connector is stored and before the forwarder is installed
     * and the server started; this default does nothing.
     */
    protected void configureConnector()
    {
    }

    protected String getConnectorName()
    {
        return null;
    }

    protected synchronized void onStart()
        throws Exception
    {
        // The server is stored before configureConnector runs, so the hook can reach it through
        // getCommunicatorServer.
        JMXConnectorServer cntorServer= getRemoteConnectorServer();

        setCommunicatorServer(cntorServer);

        configureConnector();

        Log.redirectTo( new Log4JLogger() );
        

        // The forwarder must be set before the server starts so that requests through the
        // connector go through the audit wrapper. The wrapper is built from the connector name and
        // the authentication flag.
        if (auditEnabled)
        {
            AuditedMBeanServer auditable=
                new AuditedMBeanServer(getConnectorName(), authRequired());

            cntorServer.setMBeanServerForwarder(auditable);
        }

        cntorServer.start();

    }

    protected JMXConnectorServer getRemoteConnectorServer()
            throws JMException, IOException, UserInfoException
    {
        return null;
    }

    /**
     * Stops the server stored by onStart; stop calls this only in state 2, after onStart has
     * completed.
     */
    protected synchronized void onStop()
        throws Exception
    {
        cntorServer.stop();
    }

    public synchronized Integer getStartupMode()
    {
        return new Integer(startupMode);
    }

    public synchronized void setStartupMode(Integer startupMode)
    {
        this.startupMode = startupMode.intValue();
    }

    public synchronized void setServiceContext(ServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
        this.log = new ContextLogger(serviceContext);
    }

    public synchronized int getServiceState()
    {
        return this.serviceState;
    }

    public String getServiceStateString()
    {
        final int state = getServiceState();
        switch (state)
        {
            case 0:
                return "Stopped";

            case 1:
                return "Starting";

            case 2:
                return "Started";

            case 3:
                return "Stopping";

            default:
                // Any value outside 0 to 3, for example 7, gives "Unknown state 7".
                return new String("Unknown state "+state);
        }
    }

    public synchronized void start()
        throws Exception
    {
        // Calls in any other state are ignored, so starting a service that is already starting or
        // started does nothing.
        if (this.serviceState == 0)
        {
            try {
                this.serviceState = 1;

                onStart();

                this.serviceState = 2;
            }
            catch (Exception e)
            {
                this.log.error(new StringBuffer(128).append("Management Server : error ")
	                .append("Failed to start management responder. ")
	                .append(e.toString())
	                .toString() );
                this.log.alert(TrapOids.JMX_RESPONDER_FAILED,"Acme Content Gateway failed to start the JMX management responder.");
                // The state goes back to stopped so that a later start call can retry; the
                // exception is then rethrown to the caller.
                this.serviceState = 0;

                throw e;
            }
        }
    }

    public synchronized void stop()
    {
        if (this.serviceState == 2)
        {
            try {
                this.serviceState = 3;

                onStop();
            }
            catch (Exception e)
            {
                this.log.error( new StringBuffer(128).append("Error stopping management responder; ignoring. ")
	                .append(e.toString())
	                .toString() );
            }
            // Reached whether or not onStop failed, so the service always ends up stopped and can
            // be started again.
            this.serviceState = 0;
        }
    }

}
