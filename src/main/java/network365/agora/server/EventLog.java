package network365.agora.server;

import org.jdom.Element;

/**
 * The event log singleton.  Records the progress of activity on the server.
 *
 * <P>
 * On disk, the <CODE>eventlog</CODE> element within the server config specifies the
 * initial state of the event log.  Here is an example of what the <CODE>eventlog</CODE>
 * element may look like.
 *
 * <listing>
 *  &lt;eventlog&gt;
 *    &lt;logspec&gt;agora.mdp.EventLog::CONFIG,TRANS,ERROR,WARN,LOGFILE,events.log&lt;/logspec&gt;
 *    &lt;autostart&gt;true&lt;/autostart&gt;
 *    &lt;logname&gt;events.log&lt;/logname&gt;
 *    &lt;active&gt;true&lt;/active&gt;
 *    &lt;loglevel&gt;1&lt;/loglevel&gt;
 *    &lt;readlock&gt;read&lt;/readlock&gt;
 *    &lt;writelock&gt;admin&lt;/writelock&gt;
 *    &lt;ownerlock&gt;admin&lt;/ownerlock&gt;
 *  &lt;/eventlog&gt;
 * </listing>
 *
 * The fields are described as follows:
 * 
 * <TABLE border="1" cellpadding="2"  cellspacing="0" width="100%">
 * <TR><TD> <CODE>logspec</CODE>   </TD><TD> Log in/out description of log control parameters </TD></TR>
 * <TR><TD> <CODE>autostart</CODE> </TD><TD> Controls whether log starts on activation of server. </TD></TR>
 * <TR><TD> <CODE>logname</CODE>   </TD><TD> The pathname of the actual log file </TD></TR>
 * <TR><TD> <CODE>active</CODE>    </TD><TD> Startup state of logging </TD></TR>
 * <TR><TD> <CODE>loglevel</CODE>  </TD><TD> The minimum log category level recorded </TD></TR>
 * <TR><TD> <CODE>readlock</CODE>  </TD><TD> The security lock protecting log entries from unauthorized reading. </TD></TR>
 * <TR><TD> <CODE>writelock</CODE> </TD><TD> The security lock protecting the log from writing protected log entries. </TD></TR>
 * <TR><TD> <CODE>ownerlock</CODE> </TD><TD> The security lock protecting the owner field of this group from alteration. </TD></TR>
 * </TABLE>
 */
public class EventLog extends Log {

// Static members
    
    private static EventLog eventLog = null;

// Constants

    private static final String EVENT_LOG_CATEGORY = "valista.mdp.EventLog";
    /**
     * Defaults passed to Log until load() applies the stored eventlog element.
     */
    private static final String DEFAULT_EVENT_LOG_FILE = "events.log";
    private static final int DEFAULT_EVENT_LOG_LEVEL = 1;

    /**
     * save() renames its element to this name, and load() acts only on an element with this name.
     */
    static final String OBJECT_ELEMENT_NAME = "eventlog";


// Constructor

    /* Package-private constructor; use getEventLog() to obtain the singleton */
    EventLog() {
        // initialize the log with default values
        super(EVENT_LOG_CATEGORY, DEFAULT_EVENT_LOG_FILE, DEFAULT_EVENT_LOG_LEVEL);
    }


// Static methods

    /**
    Retrieves the singleton event log.
   
    @return The unique event log.  This method always returns a 
       non-null value. 
    */
    public static synchronized EventLog getEventLog() {
        // The instance is created and initialized under the class lock, so concurrent first
        // callers share one instance. After setEventLog(null), the next call builds a fresh one.
        if (eventLog == null) {
            eventLog = new EventLog();
          eventLog.initialize();
        }

        return eventLog;
    }


    /**
    The call to setup the singleton for the event log.
   
    @param el The event log singleton
    */
    public static synchronized void setEventLog(EventLog el) {
        // Replaces the instance that later getEventLog() calls return. EventLogContext objects
        // that already cached the old one keep using it.
        eventLog = el;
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
