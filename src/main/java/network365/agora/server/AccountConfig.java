/*
 * Holds the editable configuration of one account: password, display text, enabled and system
 * flags, quality-of-service settings, a set of named queues and two message-filter chains. The
 * setters for password, enabled, system and persistence settings call RoutingRegistry.update only
 * when the value actually changes. Queues live in a name-keyed map plus a sorted name set, and
 * registerQueue and deleteQueue change both together, so listing and saving run in name order.
 * save and load turn the whole tree into a JDOM account element and back, handing each queue,
 * chain and quality-of-service child its own save or load.
 */
package network365.agora.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import network365.agora.api.admin.AdminAlreadyExistsException;
import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.utils.ParameterCheck;
import network365.agora.utils.PasswordUtil;
import network365.agora.utils.ReadOnlyIterator;

import org.jdom.Element;

/**
 * Agora server administration interface for configuration of Account
 * server objects: includes QualityOfServiceConfig, MessageFilterChainConfig,
 * QueueConfig.
 * Each Account object represents a set of Queue
 *  objects, each of which contains a set of Message objects.  As well,
 * MessageFilter objects in an Account's PreRoutingFilterChain see all
 * incoming Message objects for this Account, while MessageFilter objects
 * in its PostRoutingFilterChain see all outgoing published Message objects
 * for this Account.
 */
public final class AccountConfig extends NotifyingConfig
{
    /**
     * A new account starts disabled and non-system, with an empty password and empty text, no
     * queues, and fresh chains named prerouting and postrouting.
     */
    public AccountConfig (
        ServerConfig parent,
        AccountManagerConfig accountManagerConfig,
        String name)
    {
        serverConfig = parent;
        this.parent = accountManagerConfig;
        this.name = name;
        password = "";
        displayName = "";
        description = "";
        accountEnabled = false;
        qualityOfServiceConfig = new QualityOfServiceConfig();
        queueMap = new HashMap();
        sortedQueueNameSet =
            Collections.synchronizedSortedSet(new TreeSet());
        // Here parent is the ServerConfig argument, which shadows the field of that name; that
        // field was set to the AccountManagerConfig a few lines above.
        preRoutingMessageFilterChain =
            new MessageFilterChainConfig(
                parent,
                this,
                PREROUTING_MESSAGEFILTER_CHAIN_NAME);
        postRoutingMessageFilterChain =
            new MessageFilterChainConfig(
                parent,
                this,
                POSTROUTING_MESSAGEFILTER_CHAIN_NAME);
    }

    /**
     * Account names follow the AccountManagerConfig rule: ASCII letters and digits only.
     */
    public static boolean isValidName (String name)
    {
        return AccountManagerConfig.isValidName(name);
    }

    // Name must be valid for AccountManager and must not be empty
    //
    public static void validateName (String name)
    {
        ParameterCheck.isNotNull(name, "name");
        // An empty name passes the character check because the loop never runs, and is then
        // rejected below as empty. A name like " a" fails here, since a space is not a letter or
        // digit.
        if (!isValidName(name)) {
            throw
                new IllegalArgumentException("Account name '"
                    + name
                    + "' contains invalid characters");
        }
        // Only the local copy is trimmed and nothing is returned, so callers keep using the name
        // they passed in.
        name = name.trim();
        if (name.equals("")) {
            throw
                new IllegalArgumentException(
                    "Account name cannot be empty");
        }
    }

    public String getName ()
    {
        return name;
    }

    public synchronized String getPassword ()
    {
        return password;
    }

    public synchronized void setPassword (String s)
    {
        // A null password is stored as "", the value that save treats as no password.
        if (s == null) {
            s = "";
        }

        // Comparing before assigning means the routing registry is refreshed only on a real
        // change. Setting the same password twice triggers at most one update.
        boolean changed = !password.equals(s);
        password = s;
        if (changed) {
            RoutingRegistry.update();
        }
    }

    public synchronized String getDisplayName ()
    {
        return displayName;
    }

    public synchronized void setDisplayName (String s)
    {
        // Within this class, displayName is only read by save, so changing it sends no registry
        // update.
        displayName = (s != null ? s : "");
    }

    public synchronized String getDescription ()
    {
        return description;
    }

    public synchronized void setDescription (String s)
    {
        description = (s != null ? s : "");
    }

    public synchronized boolean getAccountEnabled ()
    {
        return accountEnabled;
    }

    public synchronized void setAccountEnabled (boolean b)
    {
        // As with the password, the update runs only when the flag flips, for example false to
        // true, and not for true to true.
        boolean changed = (accountEnabled != b);
        accountEnabled = b;
        if (changed) {
            RoutingRegistry.update();
        }
    }

    public boolean getPersistenceEnabled ()
    {
        return
            qualityOfServiceConfig.getPersistenceEnabled();
    }

    public void setPersistenceEnabled (boolean b)
    {
        // The value is kept in qualityOfServiceConfig, not in a field here. It is read first so
        // that an unchanged value causes no registry update.
        boolean orig = qualityOfServiceConfig.getPersistenceEnabled();
        if (orig != b) {
            qualityOfServiceConfig.setPersistenceEnabled(b);
            RoutingRegistry.update();
        }
    }

    public synchronized int getBasePersistLevel ()
    {
        return qualityOfServiceConfig.getBasePersistLevel();
    }

    public synchronized void setBasePersistLevel (int baseLevel)
    {
        // The level is forwarded without any range check here, with the same change-only update as
        // the persistence flag.
        int orig = qualityOfServiceConfig.getBasePersistLevel();
        if (orig != baseLevel) {
            qualityOfServiceConfig.setBasePersistLevel(baseLevel);
            RoutingRegistry.update();
        }
    }

    public synchronized boolean isSystemAccount ()
    {
        return systemAccount;
    }

    public synchronized void setSystemAccount (boolean b)
    {
        boolean changed = (systemAccount != b);
        systemAccount = b;
        if (changed) {
            RoutingRegistry.update();
        }
    }

    /* Queues */
    public synchronized QueueConfig openQueue (String queueName)
        throws AdminNotFoundException
    {
        // QueueConfig.validateName runs before the lookup. A well-formed but unknown name gives
        // AdminNotFoundException.
        QueueConfig.validateName(queueName);

        QueueConfig queue = (QueueConfig)queueMap.get(queueName);
        if (queue == null) {
            throw
                new AdminNotFoundException(
                    "Queue "
                    + queueName
                    + " does not exist");
        }
        return queue;
    }

    public synchronized QueueConfig createQueue (String queueName)
        throws AdminAlreadyExistsException
    {
        QueueConfig.validateName(queueName);

        QueueConfig queue =
            new QueueConfig(serverConfig, this, queueName);
        // registerQueue rejects a name already in queueMap with AdminAlreadyExistsException, so
        // the new QueueConfig is dropped and nothing else changes.
        registerQueue(queue);
        // The registry is refreshed with the queue in place before any listener is notified.
        RoutingRegistry.update();

        // If a listener throws, the queue is removed again through deleteQueue, which also sends a
        // deletion notice; the caller then receives a RuntimeException.
        try {
            notifyChildCreated(queueName);
        } catch (Exception e) {
            try {
                deleteQueue(queueName);
            } catch (AdminNotFoundException anfe) {
                // This can't happen here, as we just now created the queue
            }
            throw new RuntimeException("Unexpected error creating " +
                    "Queue name '" + queueName + "': " + e.toString());
        }
        return queue;
    }

    public synchronized void deleteQueue (String queueName)
        throws AdminNotFoundException
    {
        QueueConfig.validateName(queueName);

        QueueConfig queue = (QueueConfig)queueMap.get(queueName);
        if (queue == null) {
            throw
                new AdminNotFoundException(
                    "Queue "
                    + queueName
                    + " does not exist");
        }
        // The map entry and the sorted name are removed together so both collections keep the same
        // names. The registry is updated before the deletion notice goes out.
        queueMap.remove(queue.getName());
        sortedQueueNameSet.remove(queue.getName());
        RoutingRegistry.update();
        notifyChildDeleted(queueName);
    }

    QualityOfServiceInfo getQualityOfServiceInfo ()
    {
        // Passes through the info object built by QualityOfServiceConfig.
        return qualityOfServiceConfig.getQualityOfServiceInfo();
    }

    public synchronized Iterator getQueueNameIterator ()
    {
        // The sorted names are copied into a list first. The returned iterator therefore yields
        // names in ascending String order and is unaffected by later createQueue or deleteQueue
        // calls.
        return new ReadOnlyIterator(new ArrayList(sortedQueueNameSet).iterator());
    }

    /* MessageFilterChains */
    public synchronized MessageFilterChainConfig openPreRoutingMessageFilterChain ()
    {
        // Returns the chain object currently held, not a copy. load may replace it with a newly
        // loaded chain.
        return preRoutingMessageFilterChain;
    }

    public synchronized MessageFilterChainConfig openPostRoutingMessageFilterChain ()
    {
        return postRoutingMessageFilterChain;
    }

    /* Persistent storage */
    synchronized Element save ()
    {
        // Construct the XML representation of this object
        Element objectElement = new Element(OBJECT_ELEMENT_NAME);
        // Children are collected in a fixed order: display name, description, quality of service,
        // queues by name, pre-routing chain, then post-routing chain.
        List children = new ArrayList();

        objectElement.setAttribute(ACCOUNT_NAME_ATTR, name);
        // An empty password writes no attribute, and load turns a missing attribute back into "".
        // Any other password goes through PasswordUtil.hashBeforeSave before being written.
        if (!password.equals("")) {
            objectElement.setAttribute(
                ACCOUNT_PASSWORD_ATTR,
                PasswordUtil.hashBeforeSave(password));
        }
        // Only non-default values are written: type only for system accounts, and state only when
        // disabled. This matches the defaults load applies when those attributes are missing.
        if (systemAccount) {
            objectElement.setAttribute(
                ACCOUNT_TYPE_ATTR,
                ACCOUNT_TYPE_SYSTEM);
        }
        if (!accountEnabled) {
            objectElement.setAttribute(
                ACCOUNT_STATE_ATTR,
                ACCOUNT_STATE_DISABLED);
        }

        // Empty display name and description produce no element, and load reads a missing element
        // back as "".
        if (!displayName.equals("")) {
            Element child = new Element(DISPLAYNAME_ELEM);
            child.setText(displayName);
            children.add(child);
        }

        if (!description.equals("")) {
            Element child = new Element(DESCRIPTION_ELEM);
            child.setText(description);
            children.add(child);
        }

        Element child = qualityOfServiceConfig.save();
        children.add(child);

        Iterator iter = getQueueNameIterator();
        while (iter.hasNext()) {
            // This local name holds the queue name and shadows the account's name field inside the
            // loop.
            String name = (String)iter.next();
            QueueConfig queue;
            try {
                // openQueue is synchronized on this same object, which the thread already holds,
                // so the nested call does not block.
                queue = openQueue(name);
            } catch (AdminNotFoundException e) {
                continue; // Impossible?
            }
            child = queue.save();
            children.add(child);
        }

        MessageFilterChainConfig filterChain =
            openPreRoutingMessageFilterChain();
        child = filterChain.save();
        children.add(child);

        filterChain = openPostRoutingMessageFilterChain();
        child = filterChain.save();
        children.add(child);

        objectElement.setChildren(children);
        return objectElement;
    }

    synchronized void load (Element objectElement)
        throws ConfigFormatException
    {
        String s = objectElement.getName();
        if (!OBJECT_ELEMENT_NAME.equals(s)) {
            throw
                new ConfigFormatException(
                    "Account load expected to find element "
                    + OBJECT_ELEMENT_NAME
                    + " but found "
                    + s);
        }

        // A missing or empty name is a format error; the name is not passed through validateName
        // here.
        s = objectElement.getAttributeValue(ACCOUNT_NAME_ATTR);
        if ((s == null) || s.equals("")) {
            throw
                new ConfigFormatException(
                    "Account is missing a value for its "
                    + ACCOUNT_NAME_ATTR
                    + " attribute");
        }
        name = s;

        s = objectElement.getAttributeValue(ACCOUNT_PASSWORD_ATTR);
        if (s == null) {
            s = "";
        }
        // The attribute text is stored as read, without going through PasswordUtil.
        password = s;

        s = objectElement.getAttributeValue(ACCOUNT_TYPE_ATTR);
        // A missing type or "application" means an ordinary account, and any value other than
        // "system" aborts the load. Name and password assigned above keep their new values in that
        // case.
        if ((s == null) || s.equals(ACCOUNT_TYPE_APPLICATION)) {
            systemAccount = false;
        } else if (s.equals(ACCOUNT_TYPE_SYSTEM)) {
            systemAccount = true;
        } else {
            throw
                new ConfigFormatException(
                    "Account has an unknown value '"
                    + s
                    + "' for its "
                    + ACCOUNT_TYPE_ATTR
                    + " attribute");
        }

        s = objectElement.getAttributeValue(ACCOUNT_STATE_ATTR);
        // A missing state means enabled, unlike the constructor's default of disabled. For
        // example, an account element with no state attribute loads as enabled.
        if ((s == null) || s.equals(ACCOUNT_STATE_ENABLED)) {
            accountEnabled = true;
        } else if (s.equals(ACCOUNT_STATE_DISABLED)) {
            accountEnabled = false;
        } else {
            throw
                new ConfigFormatException(
                    "Account has an unknown value '"
                    + s
                    + "' for its "
                    + ACCOUNT_STATE_ATTR
                    + " attribute");
        }

        // Only the first displayname element counts, and its text is whitespace-normalized by
        // getTextNormalize.
        List children = objectElement.getChildren(DISPLAYNAME_ELEM);
        if (children.size() <= 0) {
            s = null;
        } else {
            Element child = (Element)children.get(0);
            s = child.getTextNormalize();
        }
        if (s == null) {
            s = "";
        }
        displayName = s;

        children = objectElement.getChildren(DESCRIPTION_ELEM);
        if (children.size() <= 0) {
            s = null;
        } else {
            Element child = (Element)children.get(0);
            s = child.getTextNormalize();
        }
        if (s == null) {
            s = "";
        }
        description = s;

        children = objectElement.getChildren("qosconfig");
        // Without a qosconfig element, the existing quality-of-service settings are kept.
        if (children.size() >= 1) {
            Element child = (Element) children.get(0);

            qualityOfServiceConfig.load(child);
        }

        children = objectElement.getChildren("queue");
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            Element child = (Element)iter.next();
            // Each queue element becomes a QueueConfig created with an empty name and then loaded.
            // Registration uses the name the queue reports after loading.
            QueueConfig queue = new QueueConfig(serverConfig, this, "");
            queue.load(child);
            try {
                // An exception from queue.load ends the whole account load, but registration
                // errors are swallowed. For example, a second queue named q1 is dropped and the
                // first one kept.
                registerQueue(queue);
            } catch (AdminAlreadyExistsException e) {
                // Duplicate queue names are ignored
            } catch (IllegalArgumentException e) {
                // Queue name validation error
            }
        }

        // There are at most two message-filter chains: one pre-routing,
        // the other post-routing.  The first definition found in the XML
        // for each of them replaces the default chain; later ones are
        // ignored.
        //
        MessageFilterChainConfig preRouting = null;
        MessageFilterChainConfig postRouting = null;
        children = objectElement.getChildren("messagefilters");
        iter = children.iterator();
        while (iter.hasNext()) {
            Element child = (Element)iter.next();
            MessageFilterChainConfig chain =
                new MessageFilterChainConfig(serverConfig, this, "");
            chain.load(child);
            s = chain.getName();
            // A chain whose loaded name is neither prerouting nor postrouting is dropped.
            if (s.equals(PREROUTING_MESSAGEFILTER_CHAIN_NAME)) {
                if (preRouting != null) continue;
                preRouting = chain;
            } else if (s.equals(POSTROUTING_MESSAGEFILTER_CHAIN_NAME)) {
                if (postRouting != null) continue;
                postRouting = chain;
            }
        }
        // Without a matching element, the chain built by the constructor stays in place.
        if (preRouting != null) {
            preRoutingMessageFilterChain = preRouting;
        }
        if (postRouting != null) {
            postRoutingMessageFilterChain = postRouting;
        }
    }


    /**
     * Checks the name characters, refuses duplicates, then adds the name to both collections. It
     * neither updates the registry nor notifies listeners; createQueue does that itself.
     */
    private void registerQueue (QueueConfig queue)
        throws AdminAlreadyExistsException
    {
        String n = queue.getName();
        if (!QueueConfig.isValidName(n)) {
            throw
                new IllegalArgumentException("Queue name '"
                    + n
                    + "' contains invalid characters");
        }
        QueueConfig qc = (QueueConfig)queueMap.get(n);
        if (qc != null) {
            throw
                new AdminAlreadyExistsException("Queue name '"
                    + n
                    + "' already exists");
        }
        // If either insertion throws, the name is removed from both collections again and the
        // failure is rethrown as a RuntimeException.
        try {
			queueMap.put(n, queue);
			sortedQueueNameSet.add(n);
		} catch (Throwable t) {
			sortedQueueNameSet.remove(n);
			queueMap.remove(n);
			throw new RuntimeException("Unexpected error registering " +
					"Queue name '" + n + "': " + t.toString());
		}
    }


    /**
     * load compares each loaded chain's name against these two values to decide which slot it
     * fills.
     */
    private final String PREROUTING_MESSAGEFILTER_CHAIN_NAME = "prerouting";
    private final String POSTROUTING_MESSAGEFILTER_CHAIN_NAME =
        "postrouting";

    private ServerConfig serverConfig;
    private AccountManagerConfig parent;
    private String name;
    /**
     * An empty string means no password; the setter and load both turn null into "".
     */
    private String password;
    private String displayName;
    private String description;
    private boolean systemAccount;
    private boolean accountEnabled;
    private QualityOfServiceConfig qualityOfServiceConfig;
    /**
     * Maps queue name to QueueConfig and holds the same names as sortedQueueNameSet.
     */
    private HashMap queueMap;
    /**
     * A sorted copy of the map's keys, used wherever queues must come out in name order.
     */
    private SortedSet sortedQueueNameSet;
    private MessageFilterChainConfig preRoutingMessageFilterChain;
    private MessageFilterChainConfig postRoutingMessageFilterChain;

    /**
     * Package-visible so AccountManagerConfig.load can select account children by this element
     * name.
     */
    static final String OBJECT_ELEMENT_NAME = "account";
    private static final String ACCOUNT_NAME_ATTR = "name";
    private static final String ACCOUNT_PASSWORD_ATTR = "password";
    private static final String ACCOUNT_TYPE_ATTR = "type";
    private static final String ACCOUNT_STATE_ATTR = "state";
    private static final String DISPLAYNAME_ELEM = "displayname";
    private static final String DESCRIPTION_ELEM = "description";
    private static final String ACCOUNT_TYPE_APPLICATION = "application";
    private static final String ACCOUNT_TYPE_SYSTEM = "system";
    private static final String ACCOUNT_STATE_ENABLED = "enabled";
    private static final String ACCOUNT_STATE_DISABLED = "disabled";
}
