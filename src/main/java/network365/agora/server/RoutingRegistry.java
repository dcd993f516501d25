package network365.agora.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import network365.agora.api.Address;
import network365.agora.api.AuthenticationException;
import network365.agora.api.Message;
import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.api.server.AddressAcceptor;
import network365.agora.api.server.AddressAcceptorContext;
import network365.agora.api.server.MessageFilter;
import network365.agora.api.server.MessageFilterContext;
import network365.agora.utils.PasswordUtil;

/**
 * Snapshot of accounts and queue routing built from one configuration; update() builds a fresh
 * instance and publishes it whole.
 */
final class RoutingRegistry {

	/* Dummy AddressAcceptor implementation used for a queue if no plugin can be instantiated. */
	
	private static class DummyAddressAcceptor implements AddressAcceptor {
		public DummyAddressAcceptor() { }
		public int onRecipient(final String addrType,
							   final Address address,
							   final Message msg,
							   final AddressAcceptorContext context) {
			// Fixed result, so a queue whose acceptor plugin could not be obtained still has an
			// acceptor to call.
			return 0;
		}
	}

	/* Dummy MessageFilter implementation used if no plugin can be instantiated. */
	
	private static class DummyMessageFilter implements MessageFilter {
		public DummyMessageFilter() { }
		public int onMessage(final Message msg, final MessageFilterContext context) {
			// Fixed result standing in for a filter whose plugin could not be obtained.
			return 1;
		}
	}

	/* The active registry. */
	
	private static RoutingRegistry theActiveRegistry;

	/* Construction. */
	
	private RoutingRegistry() {
		super();
		return;
	}

	/* Get/Set of the active registry, synchronized against update(). */
	
	static synchronized RoutingRegistry getRegistry() {
		return theActiveRegistry;
	}
	
	static synchronized void setRegistry(final RoutingRegistry registry) {
		theActiveRegistry = registry;
		return;
	}
	
	/* Address type name for the connector. */
	
	private static final String CONNECTOR_ADDESS_TYPE = "CONNECTOR";

	/* Update the active registry, synchronized against other update() operations. */
	
	static synchronized void update() {
		// Retries with no limit until a build completes without ConcurrentModificationException.
		while ( true ) {
			try {
				RoutingRegistry registry;
				ServerConfig serverConfig = ServerConfig.getServerConfig();
				// A missing configuration publishes a null registry, so getRegistry() callers must
				// handle null.
				if ( serverConfig == null ) {
					registry = null;
				} else {
					/*
					 * Prepare a new registry using the server configuration object. If the
					 * configuration is being changed while the registry is being prepared this
					 * will result in ConcurrentModificationException being raised and we will
					 * try again after a short sleep until the new configuration settles.
					 */
					registry = new RoutingRegistry();
					// Built on an unpublished instance, so a failed attempt leaves the active
					// registry unchanged.
					registry.prepare(serverConfig);
				}
				/*
				 * If we got here it means that the new configuration is available to the server.
				 */
				setRegistry(registry);
				break;
			} catch ( ConcurrentModificationException ex ) {
				/* Try again later */
			}
			try {
				// Interruption is swallowed and Thread.sleep clears the interrupt flag, so this
				// loop cannot be stopped by interrupting the thread.
				Thread.sleep(10);
			} catch ( InterruptedException ex ) {
				/* Ignore */
			}
		}
		return;
	}

	/**
	 * Make a credentials token given an address type, an address and a password.
	 */
	
	static String makeCredentialsToken(final String addrType,
											  final String address,
											  final String password) {
		// Null and CONNECTOR types give the same token with an empty type, e.g. (null, "a", "h")
		// gives ":a:h". prepareAccounts stores tokens in this form.
		if ( addrType == null || addrType.equals(CONNECTOR_ADDESS_TYPE) ) {
			return new StringBuffer()
					.append(":")
					.append(address)
					.append(":")
					.append(password).toString();
		} else {
			return new StringBuffer()
					.append(addrType)
					.append(":")
					.append(address)
					.append(":")
					.append(password).toString();
		}
	}
	
	/** Map of all accounts hashed by credentials token. */
	
	private HashMap credsToAccountMap;

	/** Return the accout configuration given the credentials token. Returns null if not found. */
	
	AccountInfo findAccountByCredentialsToken(final String credToken) {
		return (AccountInfo)credsToAccountMap.get(credToken);
	}

	/**
	 * Return the accout configuration given the credentials token if it exists
	 * and its enabled flag is set. Otherwise raise AuthenticationException.
	 */
	
	AccountInfo getAccountByCredentialsToken(final String credToken) throws AuthenticationException {
		AccountInfo info = findAccountByCredentialsToken(credToken);
		// Unknown and disabled accounts raise the same exception, so callers cannot tell them
		// apart.
		if ( info == null || ! info.isAccountEnabled() ) {
			throw new AuthenticationException("Account could not be authenticated");
		}
		return info;
	}

	/** Map of all accounts hashed by account name. */
	
	private HashMap nameToAccountMap;
	
	/** Return the accout configuration given the account name. Returns null if not found. */
	
	AccountInfo findAccountByName(final String accountName) {
		return (AccountInfo)nameToAccountMap.get(accountName);
	}
	
	/** Prioritized array of queue routing destinations. */

	private MqQueueInfo[] allQueues;

	/**
	 * Returns the shared sorted array itself; callers must not reorder or modify it.
	 */
	MqQueueInfo[] getRoutingDestinations() {
		return allQueues;
	}
	
	/* Array of all accounts. */
	
	private AccountInfo[] allAccounts;

	/**
	 * Prepare an array of filters from messages. If a plugin can not be instantiated, provide
	 * a dummy plugin.
	 */

	private FilterInfo[] prepareFilters(final MessageFilterChainConfig chainCfg,
										final String accountName,
										final String filterPhase)
	throws ConcurrentModificationException, AdminNotFoundException {

		// Filters run in the configured order; index i matches order[i].
		String[] order = chainCfg.getMessageFilterOrder();
		FilterInfo[] filters = new FilterInfo[order.length];
		for ( int i = 0; i < filters.length; i++ ) {
			MessageFilterConfig filterCfg = chainCfg.openMessageFilter(order[i]);
			String filterName = filterCfg.getName();
			MessageFilter plugin = null; 
			// Plugin load failures and objects that are not MessageFilter fall back to the dummy.
			// An AdminNotFoundException from openMessageFilter above is not caught here and aborts
			// the build.
			try {
				Object obj = filterCfg.getPlugin();
				if ( obj instanceof MessageFilter ) {
					plugin = (MessageFilter)obj;
				}
			} catch ( AdminNotFoundException ex ) {
			} catch ( PluginInstantiationException ex ) {
			} catch ( PluginLoaderException ex ) {
			}
			if ( plugin == null ) {
				plugin = new DummyMessageFilter();
			}
			EventLogContext context = new EventLogContext(
					FilterInfo.makeEventLogContextLabel(
							accountName,
							filterName,
							filterPhase));
			FilterInfo filter = new FilterInfo(
					filterName,
					plugin,
					context);
			filters[i] = filter;
		}
		return filters;
	}
	
	/**
	 * Prepare an array of acceptors from messages. If a plugin can not be instantiated, provide
	 * a dummy plugin.
	 */

	private AcceptorInfo[] prepareAcceptors(final QueueConfig queueCfg,
											final String accountName)
	throws ConcurrentModificationException, AdminNotFoundException {

		String queueName = queueCfg.getName();
		ArrayList list = new ArrayList();
		Iterator iter = queueCfg.getAddressAcceptorNameIterator();
		while ( iter.hasNext() ) {
			AddressAcceptorConfig acceptorCfg = queueCfg.openAddressAcceptor((String)iter.next());
			String acceptorName = acceptorCfg.getName();
			AddressAcceptor plugin = null; 
			try {
				Object obj = acceptorCfg.getPlugin();
				if ( obj instanceof AddressAcceptor ) {
					plugin = (AddressAcceptor)obj;
				}
			} catch ( AdminNotFoundException ex ) {
			} catch ( PluginInstantiationException ex ) {
			} catch ( PluginLoaderException ex ) {
			}
			if ( plugin == null ) {
				plugin = new DummyAddressAcceptor();
			}
			EventLogContext context = new EventLogContext(
					AcceptorInfo.makeEventLogContextLabel(
							accountName,
							queueName,
							acceptorName));
			AcceptorInfo acceptor = new AcceptorInfo(
					acceptorName,
					plugin,
					context);
			list.add(acceptor);
		}
		// Gives a zero-length array, never null, when the queue has no acceptors.
		return (AcceptorInfo[])list.toArray(new AcceptorInfo[0]);
	}
	
	/* Prepare an array of queues for the given account. */

	private MqQueueInfo[] prepareQueues(final AccountConfig acctCfg)
	throws ConcurrentModificationException, AdminNotFoundException {
		
		String accountName = acctCfg.getName();
		ArrayList list = new ArrayList();
		Iterator iter = acctCfg.getQueueNameIterator();
		while ( iter.hasNext() ) {
			QueueConfig queueCfg = acctCfg.openQueue((String)iter.next());
			String queueName = queueCfg.getName();
			int routingPriority = queueCfg.getRoutingPriority();
			String logicalName = MqQueueInfo.makeLogicalName(
					accountName,
					queueName);
			AcceptorInfo[] acceptors = prepareAcceptors(queueCfg, accountName);
			MqQueueInfo queueInfo = new MqQueueInfo(
					queueName,
					logicalName,
					routingPriority,
					acceptors);
			list.add(queueInfo);
		}
		return (MqQueueInfo[])list.toArray(new MqQueueInfo[0]);
	}
	
	/* Prepare all accounts. */

	private void prepareAccounts(final AccountManagerConfig acctMgrCfg)
	throws ConcurrentModificationException, AdminNotFoundException {
		
		ArrayList list = new ArrayList();
		// Maps are recreated on each call, so nothing carries over from an earlier build.
		credsToAccountMap = new HashMap();
		nameToAccountMap = new HashMap();
		Iterator iter = acctMgrCfg.getAccountNameIterator();
		while ( iter.hasNext() ) {
			AccountConfig acctCfg = acctMgrCfg.openAccount((String)iter.next());
			String accountName = acctCfg.getName();
			boolean accountEnabled = acctCfg.getAccountEnabled();
			QualityOfServiceInfo qosInfo = acctCfg.getQualityOfServiceInfo();
			MqQueueInfo[] queues = prepareQueues(acctCfg);
			FilterInfo[] preRouting = prepareFilters(
					acctCfg.openPreRoutingMessageFilterChain(),
					accountName,
					"pre-routing");
			FilterInfo[] postRouting = prepareFilters(
					acctCfg.openPostRoutingMessageFilterChain(),
					accountName,
					"post-routing");
			AccountInfo accountInfo = new AccountInfo(
					accountName,
					accountEnabled,
					qosInfo,
					queues,
					preRouting,
					postRouting);
			list.add(accountInfo);
			// A repeated account name overwrites the map entry, but both accounts stay in the list
			// and their queues are still routed.
			nameToAccountMap.put(
					accountName,
					accountInfo);
			// The token holds the hashed password, so lookups must hash the same way and use a
			// null or CONNECTOR type.
			String hashedPwd = PasswordUtil.checkAndHash(acctCfg.getPassword());
			String credsToken = makeCredentialsToken(null, acctCfg.getName(), hashedPwd);
			credsToAccountMap.put(
					credsToken,
					accountInfo);
		}
		allAccounts = (AccountInfo[])list.toArray(new AccountInfo[0]);
		return;
	}

	/* Prepare the routing table. */
	
	private void prepareRoutingTable() {

		/* Create an array of all queues. */
		
		int idx = 0;
		// First pass only sizes the array, so the second pass can copy each account's queues into
		// it.
		for ( int i = 0; i < allAccounts.length; i++ ) {
			idx += allAccounts[i].getQueues().length;
		}
		allQueues = new MqQueueInfo[idx];
		idx = 0;
		for ( int i = 0; i < allAccounts.length; i++ ) {
			MqQueueInfo[] queues = allAccounts[i].getQueues();
			System.arraycopy(queues,0,allQueues,idx,queues.length);
			idx += queues.length;
		}
		
		/* Sort the queues by priority followed by logical name. */
		
		Arrays.sort(
				allQueues,
				new Comparator() {
					public int compare(Object o1, Object o2) {
						MqQueueInfo info1 = (MqQueueInfo)o1;
						MqQueueInfo info2 = (MqQueueInfo)o2;
						// Higher priority sorts first, e.g. 5 before 2. Equal priorities fall back
						// to ascending logical name.
						int cmp = info2.getRoutingPriority() - info1.getRoutingPriority();
						if ( cmp != 0 ) return cmp;
						String s1 = info1.getLogicalName();
						String s2 = info2.getLogicalName();
						return s1.compareTo(s2);
					}
					// Identity equality, consistent with Object.equals.
					public boolean equals(Object o) {
						return o == this;
					}
				});
		return;
	}
	
	/* Prepare the registry using a server configuration. */
	
	private void prepare(final ServerConfig serverConfig) throws ConcurrentModificationException {
		
		try {
			AccountManagerConfig acctMgrCfg = serverConfig.getAccountManagerConfig();
			prepareAccounts(acctMgrCfg);
		} catch ( AdminNotFoundException ex ) {
			// A missing configuration entry is treated as a change in progress, so update() sleeps
			// and retries.
			throw new ConcurrentModificationException(ex.getMessage());
		}
		
		// Must follow prepareAccounts, which fills allAccounts.
		prepareRoutingTable();
		
		return;
	}
}
