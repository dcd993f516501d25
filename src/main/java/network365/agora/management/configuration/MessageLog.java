/*
 * Exposes the server's message log settings as a JMX model MBean. The constructor fetches the
 * shared log object once, and each attribute getter or setter forwards straight to it, so the
 * MBean holds no settings of its own. Before the server registers it, preRegister checks that the
 * chosen name places it as a MessageLog node under a LogSettings node. Every accessor takes this
 * instance's lock, so concurrent management calls through this MBean run one at a time.
 */
package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

public class MessageLog
    extends XMLModelMBean
{
    /**
     * Node type this MBean must have in the management tree; preRegister passes it to the name
     * check together with the parent type below.
     */
    public static final String TREE_NODETYPE    = "MessageLog";

    /**
     * Node type the parent of this MBean must have for registration to be accepted.
     */
    public static final String TREE_PARENTTYPE  = "LogSettings";


    /**
     * Fetched once in the constructor; every attribute method reads or writes through this
     * reference, so changes reach the running log object rather than a value held here.
     */
    private network365.agora.server.MessageLog logger;

    public
    MessageLog()
        throws Exception
    {
        // Installs the model info looked up for this class and makes this object its own managed
        // resource, so attribute reads and writes from the MBean server arrive at the methods
        // below.
        setXMLModelMBeanInfoForClass(this.getClass());
        setManagedResource(this);

        // Done after the model info setup, so an exception from that setup leaves this field unset
        // and the object unusable.
        logger = network365.agora.server.MessageLog.getMessageLog();
    }

    /**
     * JMX calls this before registering the MBean; a failed name check throws, which stops
     * registration, and returning the same name keeps the name the caller chose.
     */
    public synchronized ObjectName
    preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        // Validate the ObjectName
        AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
        ton.validate(TREE_NODETYPE, TREE_PARENTTYPE);

        return name;
    }

    // Attributes

    public synchronized void setActive(Boolean active)
    {
        logger.setActive(active);
    }

    /**
     * Wraps the log's value in a Boolean, the type this attribute is exposed as; the Integer
     * getters below do the same for their attributes.
     */
    public synchronized Boolean getActive()
    {
        return new Boolean(logger.getActive());
    }

    public synchronized void setLoggingDestination(Integer loggingDestination)
    {
        logger.setLoggingDestination(loggingDestination);
    }

    public synchronized Integer getLoggingDestination()
    {
        return new Integer(logger.getLoggingDestination());
    }

    /**
     * No check is made here; the value goes to the log object exactly as given, including null.
     */
    public synchronized void setRemoteLoggingHost(String remoteLogHost)
    {
        logger.setRemoteLoggingHost(remoteLogHost);
    }

    public synchronized String getRemoteLoggingHost()
    {
        return logger.getRemoteLoggingHost();
    }

    public synchronized void setRemoteLoggingPort(Integer remoteLogPort)
    {
        logger.setRemoteLoggingPort(remoteLogPort);
    }

    public synchronized Integer getRemoteLoggingPort()
    {
        return new Integer(logger.getRemoteLoggingPort());
    }

    public synchronized void setAppenderClassname(String classname)
    {
        logger.setAppenderClassname(classname);
    }

    public synchronized String getAppenderClassname()
    {
        return logger.getAppenderClassname();
    }

    public synchronized void setAppenderFilename(String filename)
    {
        logger.setAppenderFilename(filename);
    }

    public synchronized String getAppenderFilename()
    {
        return logger.getAppenderFilename();
    }

    public synchronized void setAppenderMaxFileSizeKB(Integer size)
    {
        logger.setAppenderMaxFileSizeKB(size);
    }

    public synchronized Integer getAppenderMaxFileSizeKB()
    {
        return new Integer(logger.getAppenderMaxFileSizeKB());
    }

    public synchronized void setAppenderMaxBackupIndex(Integer number)
    {
        logger.setAppenderMaxBackupIndex(number);
    }

    public synchronized Integer getAppenderMaxBackupIndex()
    {
        return new Integer(logger.getAppenderMaxBackupIndex());
    }

    public synchronized void setAppenderRolloverIntervalSec(Integer interval)
    {
        logger.setAppenderRolloverIntervalSec(interval);
    }

    public synchronized Integer getAppenderRolloverIntervalSec()
    {
        return new Integer(logger.getAppenderRolloverIntervalSec());
    }

    public synchronized void setAppenderLayoutClassname(String classname)
    {
        logger.setAppenderLayoutClassname(classname);
    }

    public synchronized String getAppenderLayoutClassname()
    {
        return logger.getAppenderLayoutClassname();
    }

    public synchronized void setAppenderLayoutPattern(String pattern)
    {
        logger.setAppenderLayoutPattern(pattern);
    }

    public synchronized String getAppenderLayoutPattern()
    {
        return logger.getAppenderLayoutPattern();
    }

    public synchronized void setAccountName(String account)
    {
        logger.setAccountName(account);
    }

    public synchronized String getAccountName()
    {
        return logger.getAccountName();
    }

    public synchronized void setQueueName(String queue)
    {
        logger.setQueueName(queue);
    }

    public synchronized String getQueueName()
    {
        return logger.getQueueName();
    }

    public synchronized void setUnroutableQueueName(String queue)
    {
        logger.setUnroutableQueueName(queue);
    }

    public synchronized String getUnroutableQueueName()
    {
        return logger.getUnroutableQueueName();
    }

    public synchronized void setLogSchema(Integer schema)
    {
        logger.setLogSchema(schema);
    }

    public synchronized Integer getLogSchema()
    {
        return new Integer(logger.getLogSchema());
    }
}
