/*
 * Exposes one address acceptor's configuration over RMI as a remote object exported on a given
 * port. Every remote method logs its own name, checks that an AddressAcceptorConfig is held,
 * delegates to it, and wraps any Throwable from the config in a RemoteException that keeps it as
 * the cause. With a null config, each call fails with "Object closed by the user" and touches
 * nothing else.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.server.AddressAcceptorConfig;
import network365.agora.server.EventLogContext;

public class RemoteAdminAddressAcceptorImpl
	extends UnicastRemoteObject
	implements RemoteAdminAddressAcceptor
{
	private static final EventLogContext eventLog = 
		new EventLogContext("RemAdmin RemoteAdminAddressAcceptorImpl");

    private int acceptorPort;
	private AddressAcceptorConfig addressAcceptorConfig;

	/**
	 * The super call exports this object on acceptorPort during construction; a port of 0 lets RMI
	 * choose an anonymous port.
	 */
	public RemoteAdminAddressAcceptorImpl(int acceptorPort, AddressAcceptorConfig addressAcceptorConfig)
		throws RemoteException
	{
		super(acceptorPort);
		this.acceptorPort = acceptorPort;
		this.addressAcceptorConfig = addressAcceptorConfig;
	}

	public String getName()
		throws RemoteException
	{
		eventLog.info("getName()");

		if (addressAcceptorConfig != null) {
			try {
				return addressAcceptorConfig.getName();
			}
			catch (Throwable ex) {
				throw new RemoteException("getName() failed.", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public void setDescription(String description)
		throws RemoteException
	{
		eventLog.info("setDescription()");

		if (addressAcceptorConfig != null) {
			try {
				addressAcceptorConfig.setDescription(description);
			}
			catch (Throwable ex) {
				throw new RemoteException("setDescription() failed.", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public String getDescription()
		throws RemoteException
	{
		eventLog.info("getDescription()");

		if (addressAcceptorConfig != null) {
			try {
				return addressAcceptorConfig.getDescription();
			}
			catch (Throwable ex) {
				throw new RemoteException("getDescription() failed.", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public String getType()
		throws RemoteException
	{
		eventLog.info("getType()");

		if (addressAcceptorConfig != null) {
			try {
				// The type reported to remote clients is the acceptor's plugin name.
				return addressAcceptorConfig.getPluginName();
			}
			catch (Throwable ex) {
				throw new RemoteException("getType() failed.", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public String[] enumerateAttributes()
		throws RemoteException
	{
		eventLog.info("enumerateAttributes()");

		if (addressAcceptorConfig != null) {
			try {
				return addressAcceptorConfig.enumerateAttributes();
			}
			catch (Throwable ex) {
				throw new RemoteException("enumerateAttributes() failed.", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public AdminAttributeInfo getAttributeInfo(String attributeName)
		throws RemoteException
	{
		eventLog.info("getAttributeInfo()");

		if (addressAcceptorConfig != null) {
			try {
				// A null info from the config would raise a NullPointerException on the next line,
				// which the catch below turns into a RemoteException.
				AdminAttributeInfo info = addressAcceptorConfig.getAttributeInfo(attributeName);
				// The four fields are copied into a new AdminAttributeInfoImpl, so the client
				// always receives that class rather than whatever AdminAttributeInfo the config
				// returned.
				return new AdminAttributeInfoImpl(info.getAttributeType(), info.getAttributeDescription(), info.isReadable(), info.isWritable());
			}
			catch (Throwable ex) {
				throw new RemoteException("getAttributeInfo() failed.", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public Object getAttribute(String attributeName)
		throws RemoteException
	{
		eventLog.info("getAttribute()");

		if (addressAcceptorConfig != null) {
			try {
				// The value goes back to the client unchanged, so RMI must be able to serialize
				// it.
				return addressAcceptorConfig.getAttribute(attributeName);
			}
			catch (Throwable ex) {
				throw new RemoteException("getAttribute() failed.", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public void setAttribute(String attributeName, Object value)
		throws RemoteException
	{
		eventLog.info("setAttribute()");

		if (addressAcceptorConfig != null) {
			try {
				// No type check is done here; the value is handed to the config as received.
				addressAcceptorConfig.setAttribute(attributeName, value);
			}
			catch (Throwable ex) {
				throw new RemoteException("setAttribute() failed.", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}
}
