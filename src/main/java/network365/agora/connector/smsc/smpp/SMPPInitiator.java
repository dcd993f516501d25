/*
 * Runs a service thread that keeps one SMPP session open: runService calls
 * connectSessionIfPossible, then checks the session's connection listener each second. Once the
 * listener stops, it tears the session down, waits the retry interval and connects again.
 * connectSessionIfPossible opens the TCP socket, builds a session with a fresh ConnectionContext
 * and starts it, turning any failure into a log entry, a status summary and a null result. The
 * synchronized getters and setters expose the settings held in cfg as managed attributes, and the
 * status summary doubles as the SMPPConnectionStatus attribute.
 */
package network365.agora.connector.smsc.smpp;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import network365.agora.connector.ServiceImpl;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSessionException;

/**
 * Service that opens an SMPP session to an SMSC and keeps it connected,
 * reconnecting after the configured retry interval whenever the session is lost.
 */
public final class SMPPInitiator extends ServiceImpl
{
	/**
	 * Shared between the attribute setters, which lock on this service, and the service thread.
	 * Each connection attempt builds its session from a clone taken at that moment, so changes
	 * made while a session runs are picked up at the next connection attempt.
	 */
	private SmppInitiatorConfig cfg = new SmppInitiatorConfig();

	//
	// Service interface
	//--------------------------------------------------------------------------------------------------

	public SMPPInitiator()
	{
		super("SMPP Initiator");
		
		// Set before runService starts, so the status attribute reads Disconnected until the first
		// connection attempt.
		setStatusSummary("Disconnected.");
	}
	
	// Open session to the SMSC, monitor it and reconnect if it is ever lost.
	protected void runService()
	{
		// The first attempt happens at once; the retry interval is only waited after a failure or
		// a lost session.
		SmppInitiatorSession session = connectSessionIfPossible();

		while (serviceShouldRun)
		{
			if (session != null)
			{
				// While the listener runs the session counts as alive, so the loop only re-checks
				// it once a second.
				if (session.isConnectionListenerRunning())
				{
					delaySeconds(1);
					continue;
				}
				// The listener has ended, so the session is gone; stop it, show it disconnected,
				// then wait before reconnecting.
				disconnectSession(session, false);
				session = null;
				this.setStatusSummary("Disconnected.");
			}
			// Reached after a failed attempt or a lost session; with a retry interval of 30, a
			// dropped connection shows Disconnected for 30 seconds before the next Connecting...
			// attempt.
			delaySeconds(cfg.getRetryInterval());
			// Checked again because a stop may have been requested during the delay; connecting
			// then would only open a session to be closed at once below.
			if (serviceShouldRun)
				session = connectSessionIfPossible();
		}

		if (session != null)
		{
			// On shutdown the status steps through Disconnecting... to Disconnected. while the
			// session stops.
			disconnectSession(session, true);
			session = null;
		}
	}
	
	private SmppInitiatorSession connectSessionIfPossible()
	{
		// The log, status texts and socket below all read this clone, so they match the settings
		// the session is started with.
		SmppInitiatorConfig sessCfg = (SmppInitiatorConfig)cfg.clone();

		log.info(new StringBuffer(128)
			.append("Connecting to ")
			.append(sessCfg.getSMSCHost())
			.append(":")
			.append(sessCfg.getSMSCPort())
			.append("...")
			.toString());
		this.setStatusSummary("Connecting...");
		
		Socket socket = null;
		try
		{
			// The constructor resolves the host and connects. Each of the three failure cases
			// below logs, leaves a Disconnected status naming the cause and returns null, and
			// runService then waits the retry interval before trying again.
			socket = new Socket(sessCfg.getSMSCHost(), sessCfg.getSMSCPort());
		}
		catch (UnknownHostException uhe)
		{
			log.error(new StringBuffer(128).append("Could not connect. Unknown host ").append(sessCfg.getSMSCHost()).toString());
			this.setStatusSummary(new StringBuffer(128).append("Disconnected. Unknown host ").append(sessCfg.getSMSCHost()).toString());
			return null;
		}
		catch (IOException ioe)
		{
			log.error(new StringBuffer(128).append("Could not connect to ").append(sessCfg.getSMSCHost()).append(":")
					.append(sessCfg.getSMSCPort()).append(", I/O error: ").append(ioe.getMessage()).toString());
			this.setStatusSummary(new StringBuffer(128).append("Disconnected. I/O error connecting to ").append(sessCfg.getSMSCHost()).append(":")
							.append(sessCfg.getSMSCPort()).toString());
			return null;
		}
		catch (SecurityException se)
		{
			log.error(new StringBuffer(128).append("JVM Security Manager prevented making connection to ").append(sessCfg.getSMSCHost()).append(":")
					.append(sessCfg.getSMSCPort()).append(", Error: ").append(se.getMessage()).toString());
			this.setStatusSummary(new StringBuffer(128).append("Disconnected. JVM Security Manager prevented connection to ").append(sessCfg.getSMSCHost()).append(":")
							.append(sessCfg.getSMSCPort()).toString());
			return null;
		}
	

		// A fresh context per session means its protocolVersion starts at UNKNOWN on every
		// connection.
		ConnectionContext sessCtx = new ConnectionContext(this.getServiceContext());
		SmppInitiatorSession session = new SmppInitiatorSession(sessCtx, sessCfg, this.connectionFactory);
		log.trace("Starting session...");
		try
		{
			// If starting fails after the socket is open, session.stop() is called before
			// returning null so the half-started session is stopped; the status reports the
			// session or I/O error.
			session.start(socket);
		}
		catch (SmppSessionException se)
		{
			log.error(new StringBuffer(128).append("Failed to start session, error: ").append(se.getMessage()).toString());
			this.setStatusSummary(new StringBuffer(128).append("Disconnected. Could not establish session, error: ").append(se.getMessage()).toString());
			session.stop();
			return null;
		}
		catch (IOException ioe)
		{
			log.error(new StringBuffer(128).append("Could not connect to ").append(sessCfg.getSMSCHost()).append(":")
					.append(sessCfg.getSMSCPort()).append(", I/O error: ").append(ioe.getMessage()).toString());
			this.setStatusSummary(new StringBuffer(128).append("Disconnected. I/O error connecting to ").append(sessCfg.getSMSCHost()).append(":")
							.append(sessCfg.getSMSCPort()).toString());
			session.stop();
			return null;
		}
		log.trace("Session started.");
		// Connected is only reported after start returns without an exception.
		this.setStatusSummary("Connected.");

		return session;
	}
	
	/**
	 * With updateStatus true the summary shows Disconnecting... during the stop and Disconnected.
	 * afterwards; with false the status is left to the caller.
	 */
	private void disconnectSession(SmppInitiatorSession session, boolean updateStatus)
	{
		if (updateStatus)
			this.setStatusSummary("Disconnecting...");
		log.trace("Stopping session...");
		session.stop();
		log.trace("Session stopped.");
		if (updateStatus)
			this.setStatusSummary("Disconnected.");
	}
	
	//
	// Managed attributes
	//-------------------------------------------------------------------------------------------------------
	
	public synchronized String getDescription()
	{
		return cfg.getDescription();
	}

	public synchronized void setDescription(String newVal)
	{
		// Every setter first rejects null through checkNullAttribute, labelled with an attribute
		// name, then stores the value in cfg; boxed Integer and Boolean values are unwrapped here,
		// and the getters box them again.
		checkNullAttribute(newVal, "Description");
		cfg.setDescription(newVal);
	}
	
	public synchronized Integer getSMSCMode()
	{
		return new Integer(cfg.getSMSCMode());
	}

	public synchronized void setSMSCMode(Integer newVal)
	{
		checkNullAttribute(newVal, "SessionMode");
		cfg.setSMSCMode(newVal.intValue());
	}

	public synchronized String getAccountName()
	{
		return cfg.getAccountName();
	}

	public synchronized void setAccountName(String newVal)
	{
		checkNullAttribute(newVal, "AccountName");
		cfg.setAccountName(newVal);
	}
	
	public synchronized String getAccountPassword()
	{
		return cfg.getAccountPassword();
	}

	public synchronized void setAccountPassword(String newVal)
	{
		checkNullAttribute(newVal, "AccountPassword");
		cfg.setAccountPassword(newVal);
	}

	public synchronized String getQueueName()
	{
		return cfg.getQueueName();
	}

	public synchronized void setQueueName(String newVal)
	{
		checkNullAttribute(newVal, "QueueName");
		cfg.setQueueName(newVal);
	}

	public synchronized Integer getRetryInterval()
	{
		return new Integer(cfg.getRetryInterval());
	}

	public synchronized void setRetryInterval(Integer newVal)
	{
		checkNullAttribute(newVal, "RetryInterval");
		cfg.setRetryInterval(newVal.intValue());
	}
	
	public synchronized String getSMSCHost()
	{
		return cfg.getSMSCHost();
	}

	public synchronized void setSMSCHost(String newVal)
	{
		checkNullAttribute(newVal, "SMSCHost");
		cfg.setSMSCHost(newVal);
	}

	public synchronized Integer getSMSCPort()
	{
		return new Integer(cfg.getSMSCPort());
	}

	public synchronized void setSMSCPort(Integer newVal)
	{
		checkNullAttribute(newVal, "SMSCPort");
		cfg.setSMSCPort(newVal.intValue());
	}

	public synchronized Boolean getKeepAlive()
	{
		return new Boolean(cfg.getTcpKeepAlive());
	}

	public synchronized void setKeepAlive(Boolean newVal)
	{
		checkNullAttribute(newVal, "KeepAlive");
		cfg.setTcpKeepAlive(newVal.booleanValue());
	}

	public synchronized Integer getEsmeInterfaceVersion()
	{
		return new Integer(cfg.getEsmeInterfaceVersion());
	}

	public synchronized void setEsmeInterfaceVersion(Integer newVal)
	{
		checkNullAttribute(newVal, "EsmeInterfaceVersion");
		cfg.setEsmeInterfaceVersion(newVal.intValue());
	}

	public synchronized String getSMSCSystemId()
	{
		return cfg.getSMSCSystemId();
	}

	public synchronized void setSMSCSystemId(String newVal)
	{
		checkNullAttribute(newVal, "SMSCSystemId");
		cfg.setSMSCSystemId(newVal);
	}
	
	public synchronized String getSMSCSystemType()
	{
		return cfg.getSMSCSystemType();
	}

	public synchronized void setSMSCSystemType(String newVal)
	{
		checkNullAttribute(newVal, "SMSCSystemType");
		cfg.setSMSCSystemType(newVal);
	}
	
	public synchronized String getSMSCPassword()
	{
		return cfg.getSMSCPassword();
	}

	public synchronized void setSMSCPassword(String newVal)
	{
		checkNullAttribute(newVal, "SMSCPassword");
		cfg.setSMSCPassword(newVal);
	}

	public synchronized Integer getSMSCCharset()
	{
		return new Integer(cfg.getSMSCCharset());
	}

	public synchronized void setSMSCCharset(Integer newVal)
	{
		checkNullAttribute(newVal, "SMSCCharset");
		cfg.setSMSCCharset(newVal.intValue());
	}

	public synchronized String getAlternativeSMSCCharset()
	{
		// The AlternativeSMSCCharset attribute is stored as the config's SMSC default charset.
		return cfg.getSmscDefaultCharset();
	}

	public synchronized void setAlternativeSMSCCharset(String newVal)
	{
		checkNullAttribute(newVal, "AlternativeSMSCCharset");
		cfg.setSmscDefaultCharset(newVal);
	}
	
	public synchronized String getUserDcsToCharsetMap()
	{
		return cfg.getDcsToCharsetMapString();
	}

	public synchronized void setUserDcsToCharsetMap(String newVal)
	{
		checkNullAttribute(newVal, "UserDcsToCharsetMap");
		cfg.setDcsToCharsetMapString(newVal);
	}

	public synchronized String getUserCharsetToDcsMap()
	{
		return cfg.getCharsetToDcsMapString();
	}

	public synchronized void setUserCharsetToDcsMap(String newVal)
	{
		checkNullAttribute(newVal, "UserDcsToCharsetMap");
		cfg.setCharsetToDcsMapString(newVal);
	}

	public synchronized Integer getSMSCBatchSize()
	{
		// SMSCBatchSize is stored as the config's recipient batch size.
		return new Integer(cfg.getRecipientBatchSize());
	}
	
	public synchronized void setSMSCBatchSize(Integer newVal)
	{
		checkNullAttribute(newVal, "SMSCBatchSize");
		cfg.setRecipientBatchSize(newVal.intValue());
	}
	
	public synchronized Integer getSMSCMessageSubmissionDelayMillis()
	{
		return new Integer(cfg.getSMSCMessageSubmissionDelayMillis());
	}
	
	public synchronized void setSMSCMessageSubmissionDelayMillis(Integer newVal)
	{
		checkNullAttribute(newVal, "SMSCMessageSubmissionDelayMillis");
		cfg.setSMSCMessageSubmissionDelayMillis(newVal.intValue());
	}
	
	public synchronized Boolean getSMSCNonDeliverOnThrottlingError()
	{
		return new Boolean(cfg.getSMSCNonDeliverOnThrottlingError());
	}
	
	public synchronized void setSMSCNonDeliverOnThrottlingError(Boolean newVal)
	{
		checkNullAttribute(newVal, "SMSCNonDeliverOnThrottlingError");
		cfg.setSMSCNonDeliverOnThrottlingError(newVal.booleanValue());
	}
	
	public synchronized String getSMSCReceiverListenAddress()
	{
		return cfg.getSMSCReceiverListenAddress();
	}
	
	public synchronized void setSMSCReceiverListenAddress(String newVal)
	{
		checkNullAttribute(newVal, "SMSCReceiverListenAddress");
		cfg.setSMSCReceiverListenAddress(newVal);
	}
	
	public synchronized Integer getSMSCReceiverListenTON()
	{
		return new Integer(cfg.getSMSCReceiverListenTON());
	}
	
	public synchronized void setSMSCReceiverListenTON(Integer newVal)
	{
		checkNullAttribute(newVal, "SMSCReceiverListenTON");
		cfg.setSMSCReceiverListenTON(newVal.intValue());
	}
	
	public synchronized Integer getSMSCReceiverListenNPI()
	{
		return new Integer(cfg.getSMSCReceiverListenNPI());
	}
	
	public synchronized void setSMSCReceiverListenNPI(Integer newVal)
	{
		checkNullAttribute(newVal, "SMSCReceiverListenNPI");
		cfg.setSMSCReceiverListenNPI(newVal.intValue());
	}

	public synchronized String getSMPPConnectionStatus()
	{
		// Returns whichever status summary the service thread set last, such as Connecting...,
		// Connected. or a Disconnected text that names the cause.
		return this.getStatusSummary();
	}	

	public final synchronized Integer getStartupMode()
	{
		// Only adds synchronization around the inherited startup mode, in line with the other
		// managed attributes.
		return super.getStartupMode();
	}
	
	public synchronized void setStartupMode(Integer newVal)
	{
		super.setStartupMode(newVal);
	}
}
