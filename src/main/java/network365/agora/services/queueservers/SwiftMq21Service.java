/*
 * Puts the inherited SwiftMq21Server under the Service lifecycle. start and stop move a state
 * field through 0 (stopped), 1 (starting), 2 (started) and 3 (stopping), and delegate to private
 * onStart and onStop, which attach the server to the pool from MqServerPool.getServerPool() and
 * call the inherited start or stop. The other methods are synchronized accessors that box or unbox
 * the superclass's primitive properties and counters. stop has an effect only after a successful
 * start, because it acts only in state 2.
 */
package network365.agora.services.queueservers;

import network365.agora.api.server.Service;
import network365.agora.api.server.ServiceContext;
import network365.agora.server.MqServerPool;
import network365.agora.server.SwiftMq21Server;
import network365.agora.utils.ContextLogger;

/**
 * This is a subclass of SwiftMq21Server.
 * We create an instance of this class to control the AGORA Jms
 * queue server. This class will control and manage
 * the properties of the <code>SwiftMq21Server</code> from which it inherits.
 * <p>The service can be administered (Start/Stop/Configure)
 * through the <code>Service</code> interface.
 */
public final class SwiftMq21Service
    extends SwiftMq21Server
    implements Service
{
    /**
     * The current service state
     * (0 stopped, 1 starting, 2 started, 3 stopping).
     */
    private int serviceState;

    /**
     * The start mode of the service.
     */
    private int startupMode;

    public SwiftMq21Service()
    {
        super();
        // A new instance reports "Stopped", and start accepts it only while this field is 0.
        serviceState = 0;
    }

    /**
     * @see Service
     */
    public final synchronized Integer getStartupMode()
    {
        return new Integer(startupMode);
    }

    /**
     * @see Service
     */
    public final synchronized void setStartupMode(Integer startupMode)
    {
        // Unboxing makes a null argument throw NullPointerException, leaving the previous mode in
        // place.
        this.startupMode = startupMode.intValue();
    }

    /**
     * @see Service
     */
	public synchronized void setServiceContext(ServiceContext serviceContext)
	{
		// Both fields are inherited; the logger is rebuilt from each context passed in, so it
		// always matches the latest one.
		this.serviceContext = serviceContext;
		this.log = new ContextLogger(serviceContext);
	}

    /**
     * @see Service
     */
    public synchronized int getServiceState()
    {
        return serviceState;
    }

    /**
     * @see Service
     */
    public String getServiceStateString()
    {
        // Reads through the synchronized getter; a value outside 0 to 3 falls to the default, so 7
        // gives "Unknown state 7".
        int s = this.getServiceState();
        switch (s)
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
                return new String("Unknown state " + s);
        }
    }

    /**
     * @see Service
     */
    public synchronized void start()
        throws Exception
    {
        // In any state but 0 the call returns quietly, so a second start neither restarts nor
        // throws.
        if (serviceState == 0)
        {
            try
            {
                serviceState = 1;
                onStart();
	            serviceState = 2;
            }
            catch (Exception e)
            {
	            // Resetting to 0 lets a later start retry; the original exception is rethrown
	            // unchanged.
	            serviceState = 0;
                throw e;
            }
        }
    }

    /**
     * @see Service
     */
    public synchronized void stop()
    {
        // Only a started service is stopped; calls in states 0, 1 or 3 are ignored.
        if (serviceState == 2)
        {
            try
            {
                serviceState = 3;
                onStop();
            }
            catch (Exception e)
            {
            }
            // Set even when onStop threw, because that exception is discarded, so the service can
            // always be started again.
            serviceState = 0;
        }
    }

    /**
     * Attaches the server to the server pool and starts it.
     * @throws Exception If the server pool is not initialized
     * or the startup fails.
     */
    private void onStart()
        throws Exception
    {
        MqServerPool serverPool = MqServerPool.getServerPool();
        if (serverPool != null)
        {
	        // Attach first, then start; an exception from either reaches start, which resets the
	        // state to 0.
	        super.setParent(serverPool);
	        super.start();
	    }
	    else
	    {
	    	// Raised when getServerPool returns null; the pool is looked up again on every start.
	    	throw new Exception("Server pool not initialized");
	    }
    }

    /**
     * This method handles the shutdown of the specific SwiftMq21Service
     * by stopping the underlying server.
     */
    private void onStop()
    {
	    super.stop();
    }


    //service contract methods
    public synchronized String getDescription()
    {
        return super.getDescription();
    }

    public synchronized void setDescrption(String s)
    {
        super.setDescription(s);
    }

    public synchronized String getJmsRouterName()
    {
        return super.getJmsRouterName();
    }

    public synchronized void setJmsRouterName(String s)
    {
        super.setJmsRouterName(s);
    }

    public synchronized String getJmsServerHostName()
    {
        return super.getJmsServerHostName();
    }

    public synchronized void setJmsServerHostName(String s)
    {
        super.setJmsServerHostName(s);
    }

    public synchronized Integer getJmsServerPortNumber()
    {
        return new Integer(super.getJmsServerPort());
    }

    public synchronized void setJmsServerPortNumber(Integer i)
    {
        super.setJmsServerPort(i);
    }

    public synchronized String getJmsServerAuthId()
    {
        return super.getJmsServerAuthId();
    }

    public synchronized void setJmsServerAuthId(String s)
    {
        super.setJmsServerAuthId(s);
    }

    public synchronized String getJmsServerAuthPassword()
    {
        return super.getJmsServerAuthPassword();
    }

    public synchronized void setJmsServerAuthPassword(String s)
    {
        super.setJmsServerAuthPassword(s);
    }

    public synchronized Integer getRetryInterval()
    {
        return new Integer(super.getRetryIntervalSec());
    }

    public synchronized void setRetryInterval(Integer i)
    {
        // A null argument throws NullPointerException before the superclass is reached.
        super.setRetryIntervalSec(i.intValue());
    }

    public synchronized Boolean getSessionCacheEnabled()
    {
        return new Boolean(super.isSessionCacheEnabled());
    }

    public synchronized void setSessionCacheEnabled(Boolean b)
    {
        super.setSessionCacheEnabled(b.booleanValue());
    }

    public synchronized String getJmsConnectionStatus()
    {
        // true from isConnected gives "Connected", false gives "Disconnected".
        return super.isConnected() ? "Connected" : "Disconnected";
    }

    ///////////////////////////////////////////////////////////////////////////////////

     public synchronized Long getQueuedMessageCount()
     {
        return new Long(getCountOfMessagesQueued());
     }

     public synchronized Long getDeQueuedMessageCount()
     {
        return new Long(getCountOfMessagesDeQueued());
     }


    ///////////////////////////
// Maintenance Interface
/////////////////////////////////////////

           public synchronized Object report() throws Exception
            {
                // Returns the superclass's CSV text of queues and sizes, typed as Object.
                String CSVString = getCSVStringForQueuesAndSize();
                return CSVString;
            }


               public synchronized String getMessageCount()
               {
                  return getTotalMessageCount();
               }


             public synchronized void setDecommissioningModeValue(Boolean mode)
             {
               // The Boolean is passed on as given; getDecommissioningModeValue reads it back
               // boxed.
               setDecommissioningMode(mode);
                return ;
             }


   public synchronized Boolean getDecommissioningModeValue()
    {
    return new Boolean(getDecommissioningMode());
    }

}
