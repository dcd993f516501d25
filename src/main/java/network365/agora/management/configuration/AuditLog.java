/*
 * Publishes the server audit log settings as a model MBean. The constructor loads the descriptor
 * for this class, makes the MBean its own managed resource and then takes the shared audit log
 * from AuditLog.getAuditLog(). Every getter and setter afterwards reads or writes that instance
 * directly and keeps no copy, so values seen over JMX are the logger's current ones. Each accessor
 * is synchronized on the MBean, so calls through it run one at a time.
 */
package network365.agora.management.configuration;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

/**
 * Dynamic wrapper around the server audit log settings
 */
public class AuditLog extends XMLModelMBean
{
	public static final String	TREE_NODETYPE       = "AuditLog";
	public static final String	TREE_PARENTTYPE     = "LogSettings";
	
	/**
	 * Fully qualified because this class shares the simple name AuditLog with the server-side
	 * logger it wraps.
	 */
	private network365.agora.server.AuditLog logger;
	
	public AuditLog() throws Exception
	{
		// The descriptor is set and the managed resource pointed at this object so that model
		// MBean attribute access lands on the accessors below.
		setXMLModelMBeanInfoForClass(this.getClass());
		setManagedResource(this);
		logger = network365.agora.server.AuditLog.getAuditLog();
	}

	public synchronized ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
	{
		// Checks the proposed name as an AuditLog node under a LogSettings parent and returns it
		// unchanged, so registration keeps the caller's name.
		AgoraTreeObjectName tName = new AgoraTreeObjectName(name);
		tName.validate(TREE_NODETYPE, TREE_PARENTTYPE);
		return name;
	}

	// attributes
	
	public synchronized void setActive(Boolean active) 
	{ 
		logger.setActive(active);
	}
	
	public synchronized Boolean getActive()
	{
		return new Boolean(logger.getActive());
	}

	@SuppressWarnings("boxing")
	public synchronized void setLoggingDestination(Integer loggingDestination)
	{
		logger.setLoggingDestination(loggingDestination);
	}
	
	public synchronized Integer getLoggingDestination()
	{
		// Like the other numeric getters, builds a new Integer from the logger's current value on
		// each call.
		return new Integer(logger.getLoggingDestination());
	}

	public synchronized void setRemoteLoggingHost(String remoteLogHost)
	{
		logger.setRemoteLoggingHost(remoteLogHost);
	}
	
	public synchronized String getRemoteLoggingHost()
	{
		return logger.getRemoteLoggingHost();
	}

	@SuppressWarnings("boxing")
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

	@SuppressWarnings("boxing")
	public synchronized void setAppenderMaxFileSizeKB(Integer size)
	{
		logger.setAppenderMaxFileSizeKB(size);
	}
	
	public synchronized Integer getAppenderMaxFileSizeKB()
	{
		return new Integer(logger.getAppenderMaxFileSizeKB());
	}

	@SuppressWarnings("boxing")
	public synchronized void setAppenderMaxBackupIndex(Integer number)
	{
		logger.setAppenderMaxBackupIndex(number);
	}
	
	public synchronized Integer getAppenderMaxBackupIndex()
	{
		return new Integer(logger.getAppenderMaxBackupIndex());
	}

	@SuppressWarnings("boxing")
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
}
