package network365.agora.connector.smsc.smpp.protocolobjects;

/**
 * This is the holder for the configuration parameters that allows to tune the 
 * transport/session.
 */
public class SmppConfig
{
    // Turns on/off TCP keepalive on a per-connection basis.
    private boolean tcpKeepAlive;
    // Transport-level buffer size in bytes.
    private int connectionBufferSize = 80 * 1024;
    // A flag if the PDU traces must be written to the log. Initial value is true.
    private boolean pduTraceEnabled = true;
    // Controls the maximum time the library will spend waiting for the transport
    // to be connected.
    private int sessionInitTimeout = 20; // Sec
    // An interval (in seconds) used to request transport keep-alive.
    private int enquireLinkInterval = 120; // Sec
    // If the other party is idle for the specified period the library will
    // assume the connection is "half-opened" and will begin Closing operations
    private int inactivityTimeout = Integer.MAX_VALUE; // Sec
    // Controls the maximum time the library will spend waiting for the response
    // to the request.
    private int responseTimeout = 30; // Sec

    /**
     * Keeps the field defaults: keepalive off, an 81920-byte buffer, tracing on, 20 s init
     * timeout, 120 s enquire link interval and 30 s response timeout.
     */
    public SmppConfig() {
    }

    /**Turns on/off TCP keepalive on a per-connection basis.**/
    public final boolean getTcpKeepAlive() {
        return tcpKeepAlive;
    }

    public final void setTcpKeepAlive(boolean v) {
        tcpKeepAlive = v;
    }

    /**Transport-level buffer size in bytes. Initial value is 80K. **/
    public final int getConnectionBufferSize() {
        return connectionBufferSize;
    }

    public final void setConnectionBufferSize(int size) {
        // Sizes below 1024 bytes are rejected. The default 80 * 1024 is 81920 bytes.
        if (size < 1024) {
            throw new IllegalArgumentException(
                    new StringBuffer(128).append("Connection buffer size [").
                    append(size).append("] is too small to be practical").toString());
        } else {
            connectionBufferSize = size;
        }
    }

    /**A flag if the PDU traces must be written to the log. Initial value is
     * true.**/
    public final boolean getPduTraceEnabled() {
        return pduTraceEnabled;
    }

    public final void setPduTraceEnabled(boolean trace) {
        pduTraceEnabled = trace;
    }

    /**Controls the maximum time the library will spend waiting for the transport
     * to be connected in seconds. Initial value is 20.**/
    public final int getSessionInitTimeout() {
        return sessionInitTimeout;
    }

    /**
     * Only negative values are rejected, and zero passes. The unit is seconds.
     */
    public final void setSessionInitTimeout(int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException(
                    "Session Init timeout can't be negative");
        }
        sessionInitTimeout = timeout;
    }

    /**An interval (in seconds) used to request transport keep-alive. Initial
     * value is 120.**/
    public final int getEnquireLinkInterval() {
        return enquireLinkInterval;
    }

    /**
     * Same rule as the other intervals: negatives are rejected, zero is accepted, and the unit is
     * seconds.
     */
    public final void setEnquireLinkInterval(int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException(
                    "Enquire Link interval can't be negative");
        }
        enquireLinkInterval = timeout;
    }

    /**If the other party is idle for the specified period the library will 
     * assume the connection is "half-opened" and will begin Closing operations.
     * Initial value is Integer.MAX_VALUE.
     * **/
    public final int getInactivityTimeout() {
        return inactivityTimeout;
    }

    /**
     * Only negative values are rejected, and zero is accepted. The default of Integer.MAX_VALUE
     * seconds is about 68 years.
     */
    public final void setInactivityTimeout(int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("Inactivity timeout can't be negative");
        }
        inactivityTimeout = timeout;
    }

    /**Controls the maximum time the library will spend waiting for the response
     * to the request. Initial value is 30.**/
    public final int getResponseTimeout() {
        return responseTimeout;
    }

    public final void setResponseTimeout(int timeout) {
        // Negatives are rejected and zero is accepted. The unit is seconds.
        if (timeout < 0) {
            throw new IllegalArgumentException("Response timeout can't be negative");
        }
        responseTimeout = timeout;
    }
}
