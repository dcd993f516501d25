/*
 * Adds a start/stop lifecycle to the XML model MBean base, with a state string that moves from
 * OFFLINE through Starting to Started and back through Stopping. start and stop are synchronized
 * and call the onStart and onStop hooks, which are empty here and which subclasses can override.
 */
package network365.agora.management.configuration;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.RuntimeOperationsException;

import network365.agora.utils.jmx.xmlmodelmbean.DescriptorFormatException;
import network365.agora.utils.jmx.xmlmodelmbean.DescriptorNotFoundException;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

public class StartableXMLModelMBean extends XMLModelMBean {

    public static final String STATE_STOPPED = "OFFLINE";
    public static final String STATE_STARTING = "Starting";
    public static final String STATE_STARTED = "Started";
    public static final String STATE_STOPPING = "Stopping";

    /**
     * Holds one of the four STATE_ constants; every instance begins stopped.
     */
    protected String state = STATE_STOPPED;


    protected StartableXMLModelMBean() throws MBeanException, RuntimeOperationsException {
        super();
    }


    protected StartableXMLModelMBean(Object resource) throws MBeanException,
            RuntimeOperationsException,
            InstanceNotFoundException,
            DescriptorNotFoundException,
            DescriptorFormatException {
        super(resource);
    }


    /**
     * @param clsName Name of the Class to be instantiated
     *
     * @throws MBeanException
     * @see network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean#XMLModelMBean( String clsName )
     */
    public StartableXMLModelMBean(String clsName)
            throws MBeanException,
            RuntimeOperationsException,
            InstanceNotFoundException,
            DescriptorNotFoundException, DescriptorFormatException, ClassNotFoundException,
            InstantiationException, IllegalAccessException {

        super(clsName);
    }   // end StartableXMLModelMBean()


    public synchronized void start() throws Exception {
        // Only a stopped MBean starts; in any other state start does nothing. If onStart throws,
        // the state returns to OFFLINE and the exception propagates, so start can be called again
        // later.
        if (state.equals(STATE_STOPPED)) {
            try {
                state = STATE_STARTING;
                onStart();
                state = STATE_STARTED;
            } catch (Exception e) {
                state = STATE_STOPPED;
                throw e;
            }
        }
    }   // end start()


    public synchronized void stop() {
        // Only a started MBean stops. Exceptions from onStop are discarded, and the state ends
        // OFFLINE even when onStop throws one.
        if (state.equals(STATE_STARTED)) {
            try {
                state = STATE_STOPPING;
                onStop();
            } catch (Exception e) {
            }
            state = STATE_STOPPED;
        }
    }   // end stop()


    public synchronized String getState() {
        return state;
    }   // end getState()


    /**
     * Hook run by start while the state is Starting; an exception thrown from it aborts the start.
     */
    protected synchronized void onStart() throws Exception {
    }   // end onStart()


    protected synchronized void onStop() throws Exception {
    }   // end onStop()


}   // end class StartableXMLModelMBean
