package network365.agora.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import network365.logging.SNMPTrap;
import network365.management.slee.services.LoggingContext;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;
import org.jdom.Element;

/**
 * This class provides logging functions extended by the component(s)
 * which need to log.
 */
public abstract class Log {

    /**
     * Null until initialize() runs. Every logging method dereferences it, so initialize() must
     * come before any logging call.
     */
    private Category logger;
    protected boolean logActive;
    protected String  logCategory;
    protected int     logLevel;
    protected int     loggingDestination;
    protected String  remoteLoggingHost;
    protected int     remoteLoggingPort;
    
    protected String  logAppenderClassname;
    protected String  logAppenderFilename;
    protected int     logAppenderMaxFileSizeKB;
    protected int     logAppenderMaxBackupIndex;
    protected int     logAppenderRolloverIntervalSec;
    protected String  logAppenderLayoutClassname;
    protected String  logAppenderLayoutPattern;

    private static final boolean DEFAULT_ACTIVE                   = true;
    private static final String DEFAULT_APPENDER_CLASSNAME        = "network365.agora.utils.TimedRollingFileAppender";
    private static final int DEFAULT_APPENDER_MAX_FILE_SIZE_KB    = 1000;
    private static final int DEFAULT_APPENDER_MAX_BACKUP_INDEX    = 10;
    private static final int DEFAULT_APPENDER_ROLLOVER_INTERVAL   = 300;
    private static final String DEFAULT_APPENDER_LAYOUT_CLASSNAME = "org.apache.log4j.PatternLayout";
    private static final String DEFAULT_APPENDER_LAYOUT_PATTERN   = "%d{yyyy-MM-dd HH:mm:ss,SSS} [%t] %-5p %c %x - %m%n";
    private static final int DEFAULT_LOGGING_DESTINATION           = LoggingDestination.LOCAL;
    private static final String DEFAULT_REMOTE_LOGGING_HOST       = "";
    private static final int DEFAULT_REMOTE_LOGGING_PORT          = 0;
    
    /**
     * Remote logging configuration constants
     */
    private static final String SOCKET_APPENDER_CLASSNAME="org.apache.log4j.net.SocketAppender";
    
    /**
     * Logging levels on top of log4j's. Extends log4j's levels so the log file 
     * could be easier diagnozed e.g. the INFO messages could be filtered and analyzed 
     * avoidin the DEBUG ones.
     */
    private static final Level DEBUG = Level.DEBUG;
    /**
     * log4j puts DEBUG at 10000, INFO at 20000, WARN at 30000 and ERROR at 40000. So TRACE and
     * VERBOSE rank between DEBUG and INFO, and TRANSIENT ranks between WARN and ERROR. The last
     * argument is the syslog severity: 6 for informational, 4 for warning.
     */
    private static final Level TRACE = new RefinedLevel(13000, "TRACE", 6);
    private static final Level VERBOSE = new RefinedLevel(16000, "VERBOSE", 6);
    private static final Level INFO = Level.INFO;
    private static final Level WARN = Level.WARN;
    private static final Level TRANSIENT = new RefinedLevel(35000, "TRANSIENT", 4);
    private static final Level ERROR = Level.ERROR;
    private static final Level FATAL = Level.FATAL;    
    
    /**
     * A refined logging level - subclasses Level to reach its
     * protected constructor
     */
    private static class RefinedLevel extends Level {
    	/**
    	 * Level's constructor is protected, so custom levels need this subclass.
    	 */
    	protected RefinedLevel(int level, String s, int s_log) {
    		super(level, s, s_log);
    	}
    }
    
    private static final String LOG_OBJECT_ELEMENT_NAME      = "generallog";
    private static final String LOG_ACTIVE_ATTR              = "enable";
    private static final String LOG_LEVEL_ATTR               = "level";
    private static final String LOG_DESTINATION_ATTR		 = "destination";
    private static final String LOG_REMOTE_SERVER_TAG		 = "remoteserver";
    private static final String REMOTE_LOGGING_HOST_ATTR	 = "host";
    private static final String REMOTE_LOGGING_PORT_ATTR	 = "port";
    private static final String LOG_APPENDER_TAG             = "appender";
    private static final String APPENDER_CLASS_ATTR          = "class";
    private static final String APPENDER_FILE_NAME_ATTR      = "filename";
    private static final String APPENDER_MAX_FILE_SIZE_ATTR  = "maxsize";
    private static final String APPENDER_MAX_BACKUP_INDEX_ATTR = "maxbackups";
    private static final String APPENDER_ROLLOVER_INTERVAL_ATTR = "maxtimesec";
    private static final String APPENDER_LAYOUT_TAG          = "layout";
    private static final String LAYOUT_CLASS_ATTR            = "class";   

    /**
     * Lists the log levels supported by the XWtm logging mechanism (that
     * implements a 'highest precedence wins' scheme 
     * - only messages from the log level or higher are logged).
     */
    public interface LogLevel {
        /**
         * Values rise with severity and are written as plain numbers to the config file.
         * toLoggingLevel must stay in step with them.
         */
        public static final int DEBUG = 1;
        public static final int TRACE = 2;
        public static final int VERBOSE = 3;
        public static final int INFO = 4;
        public static final int WARN = 5;
        public static final int TRANSIENT = 6;
        public static final int ERROR = 7;
        public static final int FATAL = 8;
    }
    
    /**
     * Lists the log destinations supported by the XWtm  
     */
    public interface LoggingDestination {
    	/**
    	 * Bit flags that may be combined: MASK is LOCAL | REMOTE, so 3 means both destinations.
    	 */
    	public static final int LOCAL = 1;
    	public static final int REMOTE = 2;
    	public static final int MASK = 3;
    }

    /**
     * Only stores settings; log4j is not configured until initialize() runs.
     */
    protected Log(String category, String appenderFilename, int logLevel) {
        this.logCategory = category;
        this.logAppenderFilename = appenderFilename;
        this.logLevel = logLevel;
        this.logActive = DEFAULT_ACTIVE;
        this.loggingDestination = DEFAULT_LOGGING_DESTINATION;
        this.remoteLoggingHost = DEFAULT_REMOTE_LOGGING_HOST;
        this.remoteLoggingPort = DEFAULT_REMOTE_LOGGING_PORT;
        this.logAppenderClassname = DEFAULT_APPENDER_CLASSNAME;
        this.logAppenderMaxFileSizeKB = DEFAULT_APPENDER_MAX_FILE_SIZE_KB;
        this.logAppenderMaxBackupIndex = DEFAULT_APPENDER_MAX_BACKUP_INDEX;
        this.logAppenderRolloverIntervalSec = DEFAULT_APPENDER_ROLLOVER_INTERVAL;
        this.logAppenderLayoutClassname = DEFAULT_APPENDER_LAYOUT_CLASSNAME;
        this.logAppenderLayoutPattern = DEFAULT_APPENDER_LAYOUT_PATTERN;
    }

    /**
     * log4j is configured first, so the category is fetched after its level and appenders are in
     * place.
     */
    protected void initialize() {
        resetConfig();
        logger = Category.getInstance(getCategory());
    }

    /**
     * This allows dynamic enabling, disabling, or changing the category
     * level
     */
    protected void resetConfig() {
        // LogLog is static, so quiet mode silences log4j's internal messages for every user of
        // log4j in this class loader.
        LogLog.setQuietMode(true);
        // Rebuilds the category setup from the current fields. Every setter calls this so that a
        // change applies at once.
        PropertyConfigurator.configure(getLog4jProperties());
    }

    /** 
     * Refreshes the server ID held by the logging context before a
     * message is logged.
     */
    protected void updateRemoteLoggingID() {
		LoggingContext loggingContext = LoggingContext.getInstance();
		loggingContext.setServerId(loggingContext.getServerId());    	
    }    
    
    /**
     * Dump a debugging message
     */
    public void debug(Object msg) {
        // The active flag is not part of the log4j properties, so disabling works only through
        // this check. When inactive, nothing is logged and the context is not refreshed.
        if (getActive()) {
        	updateRemoteLoggingID();
            logger.log(DEBUG, msg);
        }
    }

    /**
     * Dump a tracing message
     */
    public void trace(Object msg) {
        if (getActive()) {
        	updateRemoteLoggingID();
            logger.log(TRACE, msg);
        }
    }

    /**
     * Dump a verbose message
     */
    public void verbose(Object msg) {
        if (getActive()) {
        	updateRemoteLoggingID();
            logger.log(VERBOSE, msg);
        }
    }

    /**
     * Dump an information message
     */
    public void info(Object msg) {
        if (getActive()) {
        	updateRemoteLoggingID();
            logger.log(INFO, msg);
        }
    }

    /**
     * Dump a warning message
     */
    public void warn(Object msg) {
        if (getActive()) {
        	updateRemoteLoggingID();
            logger.log(WARN, msg);
        }
    }

    /**
     * Dump a transient-error message
     */
    public void trans(Object msg) {
        if (getActive()) {
        	updateRemoteLoggingID();
            logger.log(TRANSIENT, msg);
        }
    }

    /**
     * Dump an error message
     */
    public void error(Object msg) {
        if (getActive()) {
        	updateRemoteLoggingID();
            logger.log(ERROR, msg);
        }
    }

    /**
     * Dump a fatal error message
     */
    public void fatal(Object msg) {
        if (getActive()) {
        	updateRemoteLoggingID();
            logger.log(FATAL, msg);
        }
    }
    
    /**
     * Dump an alert message
     */
    public void alert(String oid, String msg) {
        if (getActive()) {
        	updateRemoteLoggingID();
            // Alerts go out at FATAL, the highest level, so no category threshold filters them.
            // The message object is an SNMPTrap carrying oid and text.
            logger.log(FATAL, new SNMPTrap(oid, msg));
        }
    }    

    /**
     * Create the full path name for the logging appender
     * checking it for some common problems.
     * @throws IOException If invalid appender file or directory specified as
     * any parameter of the appender
     */
    private String makeAppenderFileName(String file) throws IOException {
        if (file == null) {
            throw new IOException("No path was specified");
        }
        // Surrounding blanks are dropped only for resolving; setAppenderFilename stores the
        // untrimmed name.
        file = file.trim();
        File f = new File(file);
        // Relative names resolve against the server home directory. With no ServerConfig, they
        // stay relative to the working directory.
        if (!f.isAbsolute()) {
            ServerConfig serverCfg = ServerConfig.getServerConfig();
            if (serverCfg != null) {
                File rootPath = serverCfg.getHomeDir();
                f = new File(rootPath, file);
            }
        }
        // Canonical form resolves . and .. parts and links, so messages show the real path.
        f = f.getCanonicalFile();
        file = f.getAbsolutePath();
        // An empty name resolves to the base directory itself and is rejected here when that
        // directory exists.
        if (f.isDirectory()) {
            throw new IOException(new StringBuffer(128)
                .append("Expected a file name but got a directory [")
                .append(file).append("]").toString());
        }
        // Side effect: missing parent directories and an empty file are created, even when this is
        // called only to validate a name. If mkdirs fails, the FileOutputStream constructor throws
        // instead.
        if (!f.exists()) {
            File parentDir = f.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            //Create an empty log file so that its writability can be checked
            FileOutputStream fos = new FileOutputStream(f);
            fos.flush();
            fos.close();
        }
        if (!f.canWrite()) {
        	throw new IOException(new StringBuffer(128)
        		.append("Cannot write to [").append(file).append("]")
        		.toString());
        }
        return file;
    }        
    
    /**
     * This is a helper method that dynamically
     * constructs the Log4j Properties structure
     * from the user's customizable properties
     * @return A log4j Properties object with configuration properties
     * of the loggers configured
     */
    private Properties getLog4jProperties() {
        // For example, category "Server", level 4 and destination 3 give
        // log4j.category.Server=INFO,RemoteServer,LocalServer, with appender keys under
        // log4j.appender.RemoteServer and log4j.appender.LocalServer.
        Properties props = new Properties();
        StringBuffer cat = new StringBuffer();

        //Convert internal integer level into log4j string
        cat.append(toLoggingLevel(logLevel));
        // Remote is checked first, so its appender comes before the local one in the category
        // list.
        if ((loggingDestination & LoggingDestination.REMOTE) == LoggingDestination.REMOTE) {
        	String remoteAppenderName = new StringBuffer().append("Remote").append(logCategory).toString();
        	cat.append(',');
        	cat.append(remoteAppenderName);
        	
        	String prefix = new StringBuffer().append("log4j.appender.").append(remoteAppenderName).toString();
        	props.setProperty(prefix, SOCKET_APPENDER_CLASSNAME);
        	props.setProperty(new StringBuffer().append(prefix).append(".RemoteHost").toString(), remoteLoggingHost);
        	props.setProperty(new StringBuffer().append(prefix).append(".Port").toString(), String.valueOf(remoteLoggingPort));
        }
        // With destination 0 neither branch runs, and the category gets a level but no appender.
        if ((loggingDestination & LoggingDestination.LOCAL) == LoggingDestination.LOCAL) {
            String fileName;
            try {
                fileName = makeAppenderFileName(logAppenderFilename);
            } catch (IOException e) {
                // The fallback is a relative log.log. The error goes to stdout because this log is
                // still being configured.
                fileName = "log.log";
                System.out.println(new StringBuffer(128)
                    .append("ERROR: Log file name [").append(logAppenderFilename)
                    .append("] is invalid.  Using [").append(fileName)
                    .append("] instead - exception ").append(e.getMessage())
                    .toString());
            }
            
            //Configure the Appender for this category
            String localAppenderName = new StringBuffer().append("Local").append(logCategory).toString();
            cat.append(',');
            cat.append(localAppenderName);
            
            String prefix = new StringBuffer().append("log4j.appender.").append(localAppenderName).toString();
            props.setProperty(prefix, logAppenderClassname);
            props.setProperty(new StringBuffer().append(prefix).append(".File").toString(), fileName);
            //Next properties make sense only for the XWtm timed rolling file appender:
            props.setProperty(new StringBuffer().append(prefix).append(".MaxFileSize").toString(), String.valueOf(logAppenderMaxFileSizeKB));
            props.setProperty(new StringBuffer().append(prefix).append(".MaxBackupIndex").toString(), String.valueOf(logAppenderMaxBackupIndex));
            props.setProperty(new StringBuffer().append(prefix).append(".RolloverInterval").toString(), String.valueOf(logAppenderRolloverIntervalSec));
            //Configure the Layout for this category
            props.setProperty(new StringBuffer().append(prefix).append(".layout").toString(), logAppenderLayoutClassname);
            props.setProperty(new StringBuffer().append(prefix).append(".layout.ConversionPattern").toString(), logAppenderLayoutPattern);
        }
        // Written last so that cat already holds the level and every appender name.
        props.setProperty(
        	new StringBuffer().append("log4j.category.").append(logCategory).toString(),
        	cat.toString());
        return props;
    }
    
    /**
     * Maps the interal, decimal logging levels to Log4j string values.
     */
    private final String toLoggingLevel(int level) {
        // Any value outside LogLevel, including 0, maps to INFO.
        switch (level) {
            case LogLevel.DEBUG : 	  return "DEBUG";
            case LogLevel.TRACE:      return "TRACE";
            case LogLevel.VERBOSE:    return "VERBOSE";
            case LogLevel.INFO:       return "INFO";
            case LogLevel.WARN:       return "WARN";
            case LogLevel.TRANSIENT:  return "TRANSIENT";
            case LogLevel.ERROR:      return "ERROR";
            case LogLevel.FATAL:      return "FATAL";
            default:                  return "INFO";
        }
    }

    /**
     * Sets the category for the logger
     */
    protected synchronized void setCategory(String category) {
        // Null is stored as an empty string.
        logCategory = category != null ? category : "";
        resetConfig();
    }

    /**
     * Get name of the logging category
     */
    public String getCategory() {
        return logCategory;
    }

    /**
     * Sets the default logging level for this instance
     * @param level Must be one of the LogLevel values
     * @exception IllegalArgumentException if level is not valid
     * @see LogLevel
     */
    public synchronized void setLogLevel(int level) {
        // 0 passes this check and is rendered as INFO by toLoggingLevel.
        if (level < 0 || level > LogLevel.FATAL) {
            throw new IllegalArgumentException("The value for level is invalid");
        }
        logLevel = level;
        resetConfig();
    }

    /**
     * Returns the current logging level for this instance
     */
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Sets logging destination for this instance (local and/or remote hosts)
     * @param destination	The logging destination
     * @exception IllegalArgumentException If destination is not valid
     */
    public void setLoggingDestination(int destination) {
    	// Any bit outside MASK fails, negatives included. 0 is accepted and leaves the category
    	// without an appender.
    	if ((destination & ~LoggingDestination.MASK) != 0)
            throw new IllegalArgumentException(new StringBuffer(128)
                    .append("Illegal logging destination: ")
                    .append(destination).toString());
            this.loggingDestination = destination;
            resetConfig();
    }
    
    /**
     * Returns logging destination for this instance
     * @return The log destination 
     */
    public int getLoggingDestination() {
    	return loggingDestination;
    }
    
    /**
     * Sets the remote logging host
     * @param host The host name
     */
    public void setRemoteLoggingHost(String host) {
    	if (host == null)
    		host="";
    	this.remoteLoggingHost = host;
    	resetConfig();
    }

    /**
     * Returns the remote logging host
     * @return The host name 
     */
    public String getRemoteLoggingHost() {
    	return remoteLoggingHost;
    }
    
    /**
     * Sets the remote logging port number
     * @param port The port number
     * @throw IllegalArgumentException If port is not a valid port number
     */
    public void setRemoteLoggingPort(int port) {
    	// Accepts 0 to 65535; 0x10000 is 65536.
    	if ((port < 0) || (port >= 0x10000))
    		throw new IllegalArgumentException(new StringBuffer(128)
    				.append("Illegal remote logging port: ")
    				.append(port).toString());
    	this.remoteLoggingPort = port;
    	resetConfig();
    }

    /**
     * Returns the remote logging port number
     * @return The port number 
     */
    public int getRemoteLoggingPort() {
    	return remoteLoggingPort;
    }
    
    /**
     * Sets appender classname for this instance
     */
    public synchronized void setAppenderClassname(String className) {
        logAppenderClassname = className != null ? className : "";
        resetConfig();
    }

    /**
     * Returns appender classname of this instance
     */
    public String getAppenderClassname() {
        return logAppenderClassname;
    }

    /**
     * Set the name of the logging appender
     * @param filename Appender file name
     * @exception IllegalArgumentException If invalid appender name specified
     */
    public synchronized void setAppenderFilename(String filename) {
    	if (filename == null)
    		filename = "";
    	try {
    		// The name is validated before it is stored, so a rejected name leaves the old one in
    		// place. Validation also creates the file and its directories.
    		makeAppenderFileName(filename);
    	} catch (IOException e) {
    		throw new IllegalArgumentException(e.getMessage());
    	} 
        // The untrimmed input is stored and resolved again on every reconfiguration.
        logAppenderFilename = filename;
        resetConfig();
    }

    /**
     * Returns filename of the logging appender
     * @return Appender file name
     */
    public String getAppenderFilename() {
        return logAppenderFilename;
    }

    /**
     * Set the maximal size of the appender's file
     * in Kb
     * @exception IllegalArgumentException If specified value is not valid
     */
    public synchronized void setAppenderMaxFileSizeKB(int maxSize) {
        // 0 passes this check.
        if (maxSize < 0) {
            throw new IllegalArgumentException("The size must be a positive number");
        }
        logAppenderMaxFileSizeKB = maxSize;
        resetConfig();
    }

    /**
     * Returns the maximal files size of the logging appender in Kb
     */
    public int getAppenderMaxFileSizeKB() {
        return logAppenderMaxFileSizeKB;
    }
    
    /** 
     * Set the max number of backups for the appender
     * @param number nonnegative number for number of backups, or -1 for unbounded number
     * @exception IllegalArgumentException If specified value is not valid
     */
    public synchronized void setAppenderMaxBackupIndex(int number) {
        // -1 means an unbounded number of backups; anything lower is rejected.
        if (number < -1) {
            throw new IllegalArgumentException("No negative values except -1 are allowed for number of backups.");
        }
        logAppenderMaxBackupIndex = number;
        resetConfig();
    }
    
    /** 
     * Returns the max number of backups allowed of the appender or -1 if unbounded
     * @return number of max file backups or -1 if unbounded
     */
    public int getAppenderMaxBackupIndex() {
        return logAppenderMaxBackupIndex;
    }    
    
    /** 
     * Set the rollover time interval in sec (upon elapsing of which the file will be forced to rollover)
     */
    public synchronized void setAppenderRolloverIntervalSec(int interval) {
        // 0 passes this check.
        if (interval < 0) {
            throw new IllegalArgumentException("The interval must be a positive number");
        }
        logAppenderRolloverIntervalSec = interval;
        resetConfig();
    }
    
    /** 
     * Returns the rollover time interval in sec (upon elapsing of which the file will be forced to rollover)
     */
    public int getAppenderRolloverIntervalSec() {
        return logAppenderRolloverIntervalSec;
    }    

    /**
     * Set the layout classname for this instance of appender
     */
    public synchronized void setAppenderLayoutClassname(String layoutClass) {
        logAppenderLayoutClassname = layoutClass != null ? layoutClass : "";
        resetConfig();
    }
    
    /** 
     * Returns the layout classname for this appender
     */
    public String getAppenderLayoutClassname() {
        return logAppenderLayoutClassname;
    }
    
    /**
     * Set the pattern for the appender messages output
     */
    public synchronized void setAppenderLayoutPattern(String pattern) {
        logAppenderLayoutPattern = pattern != null ? pattern : "";
        resetConfig();
    }
    
    /** 
     * Returns the layout pattern for this appender
     */
    public String getAppenderLayoutPattern() {
        return logAppenderLayoutPattern;
    }    
    
    /**
     * Enables or disables this instance's logging
     */
    public synchronized void setActive(boolean status) {
        logActive = status;
        resetConfig();
    }

    /**
     * Return status of debugging (either enabled or disabled)
     */
    public boolean getActive() {
        return logActive;
    }

    protected Element saveConfig() {
        Element objectElement = new Element(LOG_OBJECT_ELEMENT_NAME);
        objectElement.setAttribute(LOG_ACTIVE_ATTR, String.valueOf(logActive));
        objectElement.setAttribute(LOG_LEVEL_ATTR, String.valueOf(logLevel));
        objectElement.setAttribute(LOG_DESTINATION_ATTR, String.valueOf(loggingDestination));
        //Save the remote logging parameters
        Element remoteLogServer = new Element(LOG_REMOTE_SERVER_TAG);
        remoteLogServer.setAttribute(REMOTE_LOGGING_HOST_ATTR, remoteLoggingHost);
        remoteLogServer.setAttribute(REMOTE_LOGGING_PORT_ATTR, String.valueOf(remoteLoggingPort));
        objectElement.addContent(remoteLogServer);
        //Save the appender parameters
        Element appender = new Element(LOG_APPENDER_TAG);
        // Default class names are left out, so a later load keeps whatever default is built in at
        // that time.
        if (!DEFAULT_APPENDER_CLASSNAME.equals(logAppenderClassname)) {
            appender.setAttribute(APPENDER_CLASS_ATTR, logAppenderClassname);
        }
        appender.setAttribute(APPENDER_FILE_NAME_ATTR, logAppenderFilename);
        appender.setAttribute(APPENDER_MAX_FILE_SIZE_ATTR, String.valueOf(logAppenderMaxFileSizeKB));
        appender.setAttribute(APPENDER_MAX_BACKUP_INDEX_ATTR, String.valueOf(logAppenderMaxBackupIndex));
        appender.setAttribute(APPENDER_ROLLOVER_INTERVAL_ATTR, String.valueOf(logAppenderRolloverIntervalSec));
        //Save the layout parameters
        Element layout = new Element(APPENDER_LAYOUT_TAG);
        if (!DEFAULT_APPENDER_LAYOUT_CLASSNAME.equals(logAppenderLayoutClassname)) {
            layout.setAttribute(LAYOUT_CLASS_ATTR, logAppenderLayoutClassname);
        } 
        // Stored as element text. loadConfig reads it back normalized, so runs of whitespace
        // collapse to one space and the ends are trimmed.
        layout.setText(logAppenderLayoutPattern);
        appender.addContent(layout);
        objectElement.addContent(appender);
        return objectElement;
    }

    /**
     * A missing or empty value keeps the current field, and an unparsable number is ignored
     * without notice. Loaded values bypass the setters' range checks and take effect only at the
     * next resetConfig().
     */
    protected void loadConfig(Element objectElement) throws ConfigFormatException {
        String value = objectElement.getAttributeValue(LOG_ACTIVE_ATTR);
        if (value != null && !value.equals("")) {
            // Any text other than "true", in any letter case, yields false.
            logActive = Boolean.valueOf(value).booleanValue();
        }
        value = objectElement.getAttributeValue(LOG_LEVEL_ATTR);
        if (value != null && !value.equals("")) {
            try {
                logLevel = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
            }
        }
        value = objectElement.getAttributeValue(LOG_DESTINATION_ATTR);
        if (value != null && !value.equals("")) {
            try {
            	loggingDestination = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
            }
        }
        Element remoteServer = objectElement.getChild(LOG_REMOTE_SERVER_TAG);
        if (remoteServer != null) {
        	value = remoteServer.getAttributeValue(REMOTE_LOGGING_HOST_ATTR);
        	// An empty host is skipped, so a saved empty host keeps the current one.
        	if (value != null && !value.equals("")) {
        		remoteLoggingHost = value;
        	}        	
        	value = remoteServer.getAttributeValue(REMOTE_LOGGING_PORT_ATTR);
        	if (value != null && !value.equals("")) {
        		try {
        			remoteLoggingPort = Integer.parseInt(value);
        		} catch (NumberFormatException nfe) {
        		}
        	}
        }
        Element appender = objectElement.getChild(LOG_APPENDER_TAG);
        if (appender != null) {
            value = appender.getAttributeValue(APPENDER_CLASS_ATTR);
            if (value != null && !value.equals("")) {
                logAppenderClassname = value;
            }
            value = appender.getAttributeValue(APPENDER_FILE_NAME_ATTR);
            if (value != null && !value.equals("")) {
                logAppenderFilename = value;                
            }
            value = appender.getAttributeValue(APPENDER_MAX_FILE_SIZE_ATTR);
            if (value != null && !value.equals("")) {
                try {
                    logAppenderMaxFileSizeKB = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                }
            }
            value = appender.getAttributeValue(APPENDER_MAX_BACKUP_INDEX_ATTR);
            if (value != null && !value.equals("")) {
                try {
                    logAppenderMaxBackupIndex = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                }
            }
            value = appender.getAttributeValue(APPENDER_ROLLOVER_INTERVAL_ATTR);
            if (value != null && !value.equals("")) {
                try {
                    logAppenderRolloverIntervalSec = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                }
            }            
            Element layout = appender.getChild(APPENDER_LAYOUT_TAG);
            if (layout != null) {
                value = layout.getAttributeValue(LAYOUT_CLASS_ATTR);
                if (value != null && !value.equals("")) {
                    logAppenderLayoutClassname = value;
                }
                value = layout.getTextNormalize();
                if (value != null && !value.equals("")) {
                    logAppenderLayoutPattern = value;
                }
                
            }
        }
    }
}
