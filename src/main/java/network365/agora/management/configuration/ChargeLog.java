/*
 * Exposes the settings of the server's charge log as a JMX model MBean placed under a log settings
 * node of the management tree. The constructor builds the MBean info from this class, makes the
 * MBean its own managed resource, and then fetches the charge logger once. Every attribute
 * accessor afterwards forwards to that logger, boxing primitive results into wrapper objects for
 * JMX. preRegister only checks where in the tree the MBean is being placed.
 */
package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

public class ChargeLog extends XMLModelMBean
{
	/**
	 * Node and parent type names that preRegister checks the registration name against.
	 */
	public static final String TREE_NODETYPE = "ChargeLog";
	public static final String TREE_PARENTTYPE = "LogSettings";

	/**
	 * Obtained once in the constructor; every accessor reads and writes this same reference, so
	 * setters change the live logger and nothing is held here.
	 */
	private network365.agora.server.ChargeLog logger;

	public ChargeLog() throws Exception
	{
		super();

		setXMLModelMBeanInfoForClass(getClass());
		// Comes after the info setup so that JMX attribute calls resolve to the accessors of this
		// object.
		setManagedResource(this);

		logger = network365.agora.server.ChargeLog.getChargeLog();
	}

	/**
	 * Called by the MBean server before registration; if validation throws, the MBean is not
	 * registered, otherwise the name is kept unchanged.
	 */
	public synchronized ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
	{
		AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
		ton.validate(TREE_NODETYPE, TREE_PARENTTYPE);
		return name;
	}

	/**
	 * Each accessor locks this MBean, which orders calls coming through JMX but not calls made on
	 * the logger by other code.
	 */
	public synchronized void setActive(Boolean active)
	{ logger.setActive(active); }

	public synchronized Boolean getActive()
	{ return new Boolean(logger.getActive()); }

	public synchronized void setLoggingDestination(Integer loggingDestination)
	{ logger.setLoggingDestination(loggingDestination); }

	public synchronized Integer getLoggingDestination()
	{
		return new Integer(logger.getLoggingDestination());
	}

	public synchronized void setRemoteLoggingHost(String remoteLogHost)
	{ logger.setRemoteLoggingHost(remoteLogHost); }

	public synchronized String getRemoteLoggingHost()
	{ return logger.getRemoteLoggingHost(); }

	public synchronized void setRemoteLoggingPort(Integer remoteLogPort)
	{ logger.setRemoteLoggingPort(remoteLogPort); }

	public synchronized Integer getRemoteLoggingPort()
	{ return new Integer(logger.getRemoteLoggingPort()); }

	public synchronized void setAppenderClassname(String classname)
	{ logger.setAppenderClassname(classname); }

	public synchronized String getAppenderClassname()
	{ return logger.getAppenderClassname(); }

	public synchronized void setAppenderFilename(String filename)
	{ logger.setAppenderFilename(filename); }

	public synchronized String getAppenderFilename()
	{ return logger.getAppenderFilename(); }

	public synchronized void setAppenderMaxFileSizeKB(Integer size)
	{ logger.setAppenderMaxFileSizeKB(size); }

	public synchronized Integer getAppenderMaxFileSizeKB()
	{ return new Integer(logger.getAppenderMaxFileSizeKB()); }

	public synchronized void setAppenderMaxBackupIndex(Integer number)
	{ logger.setAppenderMaxBackupIndex(number); }

	public synchronized Integer getAppenderMaxBackupIndex()
	{ return new Integer(logger.getAppenderMaxBackupIndex()); }

	public synchronized void setAppenderRolloverIntervalSec(Integer interval)
	{ logger.setAppenderRolloverIntervalSec(interval); }

	public synchronized Integer getAppenderRolloverIntervalSec()
	{ return new Integer(logger.getAppenderRolloverIntervalSec()); }

	public synchronized void setAppenderLayoutClassname(String classname)
	{ logger.setAppenderLayoutClassname(classname); }

	public synchronized String getAppenderLayoutClassname()
	{ return logger.getAppenderLayoutClassname(); }

	public synchronized void setAppenderLayoutPattern(String pattern)
	{ logger.setAppenderLayoutPattern(pattern); }

	public synchronized String getAppenderLayoutPattern()
	{ return logger.getAppenderLayoutPattern(); }

	public synchronized void setAccountName(String account)
    { logger.setAccountName(account); }

	public synchronized String getAccountName()
    { return logger.getAccountName(); }

	public synchronized void setQueueName(String queue)
    { logger.setQueueName(queue); }

	public synchronized String getQueueName()
    { return logger.getQueueName(); }
}
