package network365.agora.server;

import org.jdom.Element;

/**
 * The audit log singleton.  Records audit events for all message activity on the server.
 *
 * <P>
 * On disk, the <CODE>auditlog</CODE> element within the server config specifies the
 * initial state of the audit log.  Here is an example of what the <CODE>auditlog</CODE>
 * element may look like.
 *
 * <listing>
 *  &lt;auditlog&gt;
 *    &lt;logspec&gt;agora.mdp.AuditLog::CONFIG,TRANS,ERROR,WARN,LOGFILE,audit.log&lt;/logspec&gt;
 *    &lt;autostart&gt;true&lt;/autostart&gt;
 *    &lt;logname&gt;audit.log&lt;/logname&gt;
 *    &lt;active&gt;true&lt;/active&gt;
 *    &lt;loglevel&gt;1&lt;/loglevel&gt;
 *    &lt;readlock&gt;read&lt;/readlock&gt;
 *    &lt;writelock&gt;admin&lt;/writelock&gt;
 *    &lt;ownerlock&gt;admin&lt;/ownerlock&gt;
 *  &lt;/auditlog&gt;
 * </listing>
 *
 * The fields are described as follows:
 * 
 * <TABLE border="1" cellpadding="2"  cellspacing="0" width="100%">
 * <TR><TD> <CODE>logspec</CODE>   </TD><TD> Log in/out description of log control parameters </TD></TR>
 * <TR><TD> <CODE>autostart</CODE> </TD><TD> Controls whether log starts on activation of server. </TD></TR>
 * <TR><TD> <CODE>logname</CODE>   </TD><TD> The pathname of the actual log file </TD></TR>
 * <TR><TD> <CODE>active</CODE>    </TD><TD> Startup state of logging active </TD></TR>
 * <TR><TD> <CODE>loglevel</CODE>  </TD><TD> The minimum log category level recorded </TD></TR>
 * <TR><TD> <CODE>readlock</CODE>  </TD><TD> The security lock protecting log entries from unauthorized reading. </TD></TR>
 * <TR><TD> <CODE>writelock</CODE> </TD><TD> The security lock protecting the log from writing protected log entries. </TD></TR>
 * <TR><TD> <CODE>ownerlock</CODE> </TD><TD> The security lock protecting the owner field of this group from alteration. </TD></TR>
 * </TABLE>
 */
public class AuditLog extends Log {

// Static members
    
    private static AuditLog auditLog = null;

// Constants

    private static final String AUDIT_LOG_CATEGORY = "valista.mdp.AuditLog";
    /**
     * Defaults passed to Log until load() applies the stored auditlog element.
     */
    private static final String DEFAULT_AUDIT_LOG_FILE = "audit.log";
    private static final int DEFAULT_AUDIT_LOG_LEVEL = 1;

    /**
     * save() renames its element to this name, and load() acts only on an element with this name.
     */
    static final String OBJECT_ELEMENT_NAME = "auditlog";


// Constructor

    /* Package-private constructor; use getAuditLog() to obtain the singleton */
    AuditLog() {
        // initialize the log with default values
        super(AUDIT_LOG_CATEGORY, DEFAULT_AUDIT_LOG_FILE, DEFAULT_AUDIT_LOG_LEVEL);
    }


// Static methods

    /**
    Retrieves the singleton audit log.
    
    @return The unique audit log.  This method always returns a 
       non-null value. 
    */
    public static synchronized AuditLog getAuditLog() {
        // The instance is created and initialized under the class lock, so concurrent first
        // callers share one instance. After setAuditLog(null), the next call builds a fresh one.
        if (auditLog == null) {
            auditLog = new AuditLog();
            auditLog.initialize();
        }

        return auditLog;
    }

    /**
    The call to setup the singleton for the audit log.
   
    @param al The audit log singleton
    */
    public static synchronized void setAuditLog(AuditLog al) {
        // Replaces the instance that every later getAuditLog() call returns. References already
        // handed out keep the old one.
        auditLog = al;
    }


// Overriden methods

    synchronized Element save() {
        Element objectElement = saveConfig();
        // Renamed so the saved element matches the name load() expects.
        objectElement.setName(OBJECT_ELEMENT_NAME);

        return objectElement;
    }

    synchronized void load(Element objectElement) throws ConfigFormatException {
        String name = objectElement.getName();
        // Any other element name is ignored without error, and the current settings stay in place.
        if (OBJECT_ELEMENT_NAME.equals(name)) {
            loadConfig(objectElement);
        }
    }

}
