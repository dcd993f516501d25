package network365.agora.server;

import network365.logging.SNMPTrap;

/**
 * Simple context-sensitive wrapper for the EventLog singleton. This class can be
 * used to wrap the EventLog singleton with an optional context-sensitive prefix to
 * clarify the source of log messages. Will fail silently until the event log singleton
 * has been created.
 */
public final class EventLogContext {
    // Constants
	private static final boolean DEBUG_ME = false;

    private String name;
    private String prefix;
    /**
     * Cached on first use and never fetched again, so a later EventLog.setEventLog does not reach
     * an existing context.
     */
    private EventLog eventLog;


// Constructors

    /**
     * Creates EventLogContext instance, with no context-sensitive prefix.
     */
    public EventLogContext() {}


    /**
     * Creates EventLogContext instance, with a context-sensitive prefix
     * in the format "[&lt;name&gt;] ".
     *
     * @param s String identifier.
     */
    public EventLogContext(String s) {
        name = s;
        // A null or empty name leaves prefix null, and messages are then unprefixed. For example,
        // a name of "Filters" gives the prefix "[Filters] ".
        if (name != null && !name.equals("")) {
            prefix = new StringBuffer().append("[").append(name).append("] ").toString();
        }
    }


// Methods

    /**
     * Returns the event log context name.
     *
     * @return Event log context name.
     */
    public String getContextName() {
        return name;
    }


    /**
     * Send a debug-level message to the event log. Will fail silently if
     * the event log singleton has not been created yet.
     *
     * @param obj Message contents.
     */
    public void debug(Object obj) {
        // Any failure, including one inside the log itself, is swallowed so logging never throws
        // to the caller.
        try {
            fetchEventLog();
            String msg = makeMessage(obj);
            eventLog.debug(msg);
        } catch (Throwable t) {}
    }


    /**
     * Send a trace-level message to the event log. Will fail silently if
     * the event log singleton has not been created yet.
     *
     * @param obj Message contents.
     */
    public void trace(Object obj) {
        try {
            fetchEventLog();
            String msg = makeMessage(obj);
            eventLog.trace(msg);
        } catch (Throwable t) {}
    }


    /**
     * Send a verbose-level message to the event log. Will fail silently if
     * the event log singleton has not been created yet.
     *
     * @param obj Message contents.
     */
    public void verbose(Object obj) {
        try {
            fetchEventLog();
            String msg = makeMessage(obj);
            eventLog.verbose(msg);
        } catch (Throwable t) {}
    }


    /**
     * Send an info-level message to the event log. Will fail silently if
     * the event log singleton has not been created yet.
     *
     * @param obj Message contents.
     */
    public void info(Object obj) {
        try {
            fetchEventLog();
            String msg = makeMessage(obj);
            eventLog.info(msg);
        } catch (Throwable t) {}
    }


    /**
     * Send a warn-level message to the event log. Will fail silently if
     * the event log singleton has not been created yet.
     *
     * @param obj Message contents.
     */
    public void warn(Object obj) {
        try {
            fetchEventLog();
            String msg = makeMessage(obj);
            eventLog.warn(msg);
        } catch (Throwable t) {}
    }


    /**
     * Send a transact-level message to the event log. Will fail silently if
     * the event log singleton has not been created yet.
     *
     * @param obj Message contents.
     */
    public void trans(Object obj) {
        try {
            fetchEventLog();
            String msg = makeMessage(obj);
            eventLog.trans(msg);
        } catch (Throwable t) {}
    }


    /**
     * Send an error-level message to the event log. Will fail silently if
     * the event log singleton has not been created yet.
     *
     * @param obj Message contents.
     */
    public void error(Object obj) {
        try {
            fetchEventLog();
            String msg = makeMessage(obj);
            eventLog.error(msg);
        } catch (Throwable t) {}
    }


    /**
     * Send a fatal-level message to the event log. Will fail silently if
     * the event log singleton has not been created yet.
     *
     * @param obj Message contents.
     */
    public void fatal(Object obj) {
        try {
            fetchEventLog();
            // An alert (ContextLogger.alert) reaches log4j as the SNMPTrap object itself.
            Object msg = (obj instanceof SNMPTrap) ? obj : makeMessage(obj);
            eventLog.fatal(msg);
        } catch (Throwable t) {}
    }

    /**
     * Logs a message to the Agora logging system.
     * Depending on the level, this could be ignored
     * Or placed in an archive or a logging database
     *
     * @param level The level of logging event to log.
     * @param obj Message contents.
     */
    public void logEvent(int level, Object obj) {
        // A null message is logged as the text "null", not as the "No message." that makeMessage
        // would give.
        if (obj == null) {
            obj = "null";
        }
        try {
            fetchEventLog();
            switch (level) {

                // Levels run from 50 to 90 in steps of 5. Levels 85 and 90 both log as fatal.
                case 50 :
                    this.debug(obj);
                    break;
                case 55 :
                    this.trace(obj);
                    break;
                case 60 :
                    this.verbose(obj);
                    break;
                case 65 :
                    this.info(obj);
                    break;
                case 70 :
                    this.warn(obj);
                    break;
                case 75 :
                    this.trans(obj);
                    break;
                case 80 :
                    this.error(obj);
                    break;
                case 85 :
                case 90 :
                    this.fatal(obj);
                    break;

                // Other levels log at info with the level in front. For example, level 42 with "x"
                // gives "(unknown level 42) x".
                default :
                    this.info(
                        new StringBuffer()
                            .append("(unknown level ")
                            .append(Integer.toString(level))
                            .append(") ")
                            .append(obj.toString())
                            .toString());
            }
        } catch (Throwable t) {}
    }
    
    /**
     * Logs a message to the Agora logging system.
     * Depending on the level, this could be ignored
     * Or placed in an archive or a logging database
     *
     * @param level the level of logging event to log.
     * @param category the category of this event; currently ignored.
     * @param obj Message contents.
     */
    public void logEvent(int level, int category, Object obj) {
    	// category is dropped, and only level selects the method.
    	this.logEvent(level, obj);
    }

    /**
     * Synchronized so concurrent first calls store one reference. getEventLog creates the
     * singleton if it does not exist yet.
     */
    private synchronized void fetchEventLog() {
        if (eventLog != null) {
            return;
        } else {
            eventLog = EventLog.getEventLog();
        }
    }

    private String makeMessage(Object obj) {
        String msg;
        if (obj != null) {
            try {
                msg = obj.toString();
            } catch (Throwable t) {
                msg = new StringBuffer().append("Exception converting logging parameter: ").append(t.getMessage()).toString();
            }
        } else {
            msg = "No message.";
        }
        if (prefix != null) {
            return new StringBuffer().append(prefix).append(msg).toString();
        } else {
            return msg;
        }
    }

}
