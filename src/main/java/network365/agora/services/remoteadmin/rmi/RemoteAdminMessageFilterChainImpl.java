/*
 * Backs the remote filter chain with a MessageFilterChainConfig: filter create, open, delete,
 * listing and ordering calls are delegated to it, with any Throwable wrapped in a RemoteException
 * and a null config reported as "Object closed by the user". Filters it returns are new
 * RemoteAdminMessageFilterImpl objects exported on the chain's own port. The chain exposes no
 * attributes: the attribute list is empty and every get, set or info request throws.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.server.EventLogContext;
import network365.agora.server.MessageFilterChainConfig;
import network365.agora.server.MessageFilterConfig;
import network365.agora.utils.IteratorArrayEncDec;

public class RemoteAdminMessageFilterChainImpl
	extends UnicastRemoteObject
	implements RemoteAdminMessageFilterChain
{
	private static final EventLogContext eventLog =
		new EventLogContext("RemAdmin RemoteAdminMessageFilterChainImpl");

    private int chainPort;
	private MessageFilterChainConfig messageFilterChainConfig;

	public RemoteAdminMessageFilterChainImpl(int chainPort, MessageFilterChainConfig messageFilterChainConfig)
		throws RemoteException
	{
		// Exports this chain on chainPort during construction; the port is reused for every filter
		// object it hands out.
		super(chainPort);
		this.chainPort = chainPort;
		this.messageFilterChainConfig = messageFilterChainConfig;
	}

	/**
	 * The second argument is the plugin name from the interface, passed to the config as the
	 * plugin the new filter is made from.
	 */
	public RemoteAdminMessageFilter createRoutingMessageFilter(String name, String type)
		throws RemoteException
	{
		eventLog.info("createRoutingMessageFilter()");

		MessageFilterConfig messageFilterConfig;
		RemoteAdminMessageFilter remoteAdminMessageFilter;

		if (messageFilterChainConfig != null) {
			try {
				messageFilterConfig = messageFilterChainConfig.createMessageFilter(name, type);
				// A new remote wrapper is built on each create or open, so opening the same filter
				// twice yields two separately exported objects.
				remoteAdminMessageFilter = new RemoteAdminMessageFilterImpl(chainPort, messageFilterConfig);
			}
			catch (Throwable ex) {
				throw new RemoteException("createRoutingMessageFilter() failed", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
		return remoteAdminMessageFilter;
	}

	public RemoteAdminMessageFilter openRoutingMessageFilter(String name)
		throws RemoteException
	{
		eventLog.info("openRoutingMessageFilter()");

		MessageFilterConfig messageFilterConfig;
		RemoteAdminMessageFilter remoteAdminMessageFilter;

		if (messageFilterChainConfig != null) {
			try {
				messageFilterConfig = messageFilterChainConfig.openMessageFilter(name);
				remoteAdminMessageFilter = new RemoteAdminMessageFilterImpl(chainPort, messageFilterConfig);
			}
			catch (Throwable ex) {
				throw new RemoteException("openRoutingMessageFilter() failed", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
		return remoteAdminMessageFilter;
	}

	public void deleteRoutingMessageFilter(String name)
		throws RemoteException
	{
		eventLog.info("deleteRoutingMessageFilter()");

		if (messageFilterChainConfig != null) {
			try {
				messageFilterChainConfig.deleteMessageFilter(name);
			}
			catch (Throwable ex) {
				throw new RemoteException("deleteRoutingMessageFilter() failed", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public String[] enumerateRoutingMessageFilters()
		throws RemoteException
	{
		eventLog.info("enumerateRoutingMessageFilters()");

		if (messageFilterChainConfig != null) {
			try {
				// Names are drained from the config's iterator into a String[]; the filter order
				// itself is read by getOrdering, not here.
				return IteratorArrayEncDec.toStringArray(messageFilterChainConfig.getMessageFilterNameIterator());
			}
			catch (Throwable ex) {
				throw new RemoteException("enumerateRoutingMessageFilters() failed", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public String[] getOrdering()
		throws RemoteException
	{
		eventLog.info("getOrdering()");

		if (messageFilterChainConfig != null) {
			try {
				// The config's array is returned directly, and RMI serializes it, so the client
				// works on its own copy.
				return messageFilterChainConfig.getMessageFilterOrder();
			}
			catch (Throwable ex) {
				throw new RemoteException("getOrdering() failed", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public void setOrdering(String[] filterNames)
		throws RemoteException
	{
		eventLog.info("setOrdering()");

		if (messageFilterChainConfig != null) {
			try {
				// The whole order is replaced in one call; checks on the names are left to the
				// config, and any failure it raises is wrapped below.
				messageFilterChainConfig.setMessageFilterOrder(filterNames);
			}
			catch (Throwable ex) {
				throw new RemoteException("setOrdering() failed", ex);
			}
		} else {
			throw new RemoteException("Object closed by the user");
		}
	}

	public String[] enumerateAttributes()
		throws RemoteException
	{
		eventLog.info("enumerateAttributes()");
		// An empty array tells clients the chain has no attributes, matching the three attribute
		// methods below that always throw.
		return new String[]{};
	}

	public AdminAttributeInfo getAttributeInfo(String attributeName)
		throws RemoteException
	{
		eventLog.info("getAttributeInfo()");
		// Throws for every name, including null, without consulting the config.
		throw new RemoteException("Atribute with the name provided can not be retrieved.");
	}

	public Object getAttribute(String attributeName)
		throws RemoteException
	{
		eventLog.info("getAttrubte()");
		throw new RemoteException("Atribute with the name provided can not be retrieved.");
	}

	public void setAttribute(String attributeName, Object value)
		throws RemoteException
	{
		eventLog.info("setAttribute()");
		// Nothing is stored; the value is discarded and the call always fails.
		throw new RemoteException("Atribute with the name provided can not be set.");
	}
}
