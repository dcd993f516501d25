package network365.agora.utils;

import network365.agora.api.server.Context;
import network365.logging.SNMPTrap;

/**
 * This class is used to ensure that the context logger is not used when null.
 * It also provides a place to put generic logging methods.
 * 
 */
public class ContextLogger {
    /**
     * The context to use for logging.
     */
    private Context ctx;

    /**
     * Creates a new instance of ContextLogger, defaulting to the provided
     * context.
     * 
     * @param ctx The context to use for logging.
     */
    public ContextLogger(Context ctx) {
        // A null context is allowed; every logging method then does nothing.
        this.ctx = ctx;
    }

    /**
     * Sets the context to be used for logging.
     * 
     * @param ctx The context to use for logging.
     */
    final public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Logs the given message at the debug level.
     * 
     * @param msg The message to log.
     * 
     */
    final public void debug(Object msg) {
        // While no context is set, messages are dropped silently, not queued.
        if (ctx != null) {
            // The levels passed to logEvent rise in this order: debug 50, trace 55, verbose 60,
            // info 65, warn 70, trans 75, error 80, fatal 90.
            ctx.logEvent(50, msg);
        }
    }

    /**
     * Logs the given message at the trace level.
     * 
     * @param msg The message to log.
     * 
     */
    final public void trace(Object msg) {
        if (ctx != null) {
            ctx.logEvent(55, msg);
        }
    }

    /**
     * Logs the given message at the verbose level.
     * 
     * @param msg The message to log.
     * 
     */
    final public void verbose(Object msg) {
        if (ctx != null) {
            ctx.logEvent(60, msg);
        }
    }

    /**
     * Logs the given message at the info level.
     * 
     * @param msg The message to log.
     * 
     */
    final public void info(Object msg) {
        if (ctx != null) {
            ctx.logEvent(65, msg);
        }
    }

    /**
     * Logs the given message at the warn level.
     * 
     * @param msg The message to log.
     * 
     */
    final public void warn(Object msg) {
        if (ctx != null) {
            ctx.logEvent(70, msg);
        }
    }

    /**
     * Logs the given message at the trans level.
     * 
     * @param msg The message to log.
     * 
     */
    final public void trans(Object msg) {
        if (ctx != null) {
            ctx.logEvent(75, msg);
        }
    }

    /**
     * Logs the given message at the error level.
     * 
     * @param msg The message to log.
     * 
     */
    final public void error(Object msg) {
        if (ctx != null) {
            ctx.logEvent(80, msg);
        }
    }

    /**
     * Logs the given message at the fatal level.
     * 
     * @param msg The message to log.
     * 
     */
    final public void fatal(Object msg) {
        if (ctx != null) {
            ctx.logEvent(90, msg);
        }
    }

    /**
     * Raises an alert via the context log at the fatal level.
     * 
     * @param trapNumber The identifier for the alert.
     * @param desc The description of the alert.
     */
    final public void alert(String trapNumber, String desc) {
        if (ctx != null) {
            // The alert shares level 90 with fatal, but its message object is an SNMPTrap rather
            // than plain text.
            ctx.logEvent(90, new SNMPTrap(trapNumber, desc));
        }
    }
}
