package network365.agora.services.messagelog;

import network365.agora.api.PropertySet;
import network365.agora.tools.XMLMessageTranscoder;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This is an implementation of the MessageLogService that
 * loggs messages as XML strings to the log file.
 * This class performs the necessary encoding for the messages so they
 * are logged in XML.
 */
public final class XMLOutputMessageLogService
    extends MessageLogService
{
    /**
     * The jdom XML outputter used
     * to format the XML for logging.
     */
    private XMLOutputter xmlOutputter;

    /**
     * The XMLMessageTranscoder
     * that encodes messages as XML elements.
     */
    private XMLMessageTranscoder xmlMessageTranscoder;

    /**
     * Each log line is one encoded element, printed with a one-space indent and line breaks, and
     * with whitespace in text content normalized by the outputter.
     */
    public XMLOutputMessageLogService()
    {
        xmlOutputter = new XMLOutputter();
        xmlOutputter.setIndent(" ");
        xmlOutputter.setNewlines(true);
        xmlOutputter.setTextNormalize(true);

        xmlMessageTranscoder = new XMLMessageTranscoder();
        xmlMessageTranscoder.init(null);
    }

    /**
     * @see MessageLogService
     */
    protected String getLogString(PropertySet propSet)
    {
        // Runs on the listener thread, sharing one transcoder and one outputter per service. Any
        // exception thrown here is caught by the listener and written to the event log.
        Element message = xmlMessageTranscoder.encode(propSet, "message", "", "");
        return xmlOutputter.outputString(message);
    }

    //--------------------------------------------------------------------------
    // Method overrides from MessageLogService
    //--------------------------------------------------------------------------

    /**
     * @see MessageLogService
     */
    public synchronized String getDescription()
    {
        return super.getDescription();
    }

    /**
     * @see MessageLogService
     */
    public synchronized void setDescription(String s)
    {
        super.setDescription(s);
    }

    /**
     * @see MessageLogService
     */
    public synchronized String getAccountName()
    {
        return super.getAccountName();
    }

    /**
     * @see MessageLogService
     */
    public synchronized void setAccountName(String s)
    {
        super.setAccountName(s);
    }

    /**
     * @see MessageLogService
     */
    public synchronized String getPassword()
    {
        return super.getPassword();
    }

    /**
     * @see MessageLogService
     */
    public synchronized void setPassword(String s)
    {
        super.setPassword(s);
    }

    /**
     * @see MessageLogService
     */
    public synchronized String getQueueName()
    {
        return super.getQueueName();
    }

    /**
     * @see MessageLogService
     */
    public synchronized void setQueueName(String s)
    {
        super.setQueueName(s);
    }

    /**
     * @see MessageLogService
     */
	public final synchronized Integer getStartupMode()
	{
		return super.getStartupMode();
	}

	/**
     * @see MessageLogService
     */
	public synchronized void setStartupMode(Integer startupMode)
	{
		// The base class names this setter setStartMode; here it is exposed as setStartupMode. A
		// null argument throws NullPointerException in the base setter.
		super.setStartMode(startupMode);
	}

    /**
     * @see MessageLogService
     */
    public String getServiceStateString()
    {
        return super.getServiceStateString();
    }

    /**
     * @see MessageLogService
     */
    public synchronized void start()
        throws Exception
    {
        super.start();
    }

    /**
     * @see MessageLogService
     */
    public synchronized void stop()
    {
        super.stop();
    }
}
