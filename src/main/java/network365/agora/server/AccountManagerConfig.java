/*
 * Keeps the server's set of accounts by name and writes them to, or reads them from, a JDOM
 * accounts element. Accounts are held in a map plus a sorted name set that registerAccount and
 * deleteAccount change together, so listing and saving run in ascending name order. createAccount
 * and deleteAccount refresh the routing registry and then notify listeners, while load registers
 * accounts without either. The name rule lives in isValidName, which AccountConfig reuses.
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
import network365.agora.utils.ReadOnlyIterator;

import org.jdom.Element;

/**
 * Agora server administration interface for configuration of AccountManager
 * server objects.
 * Each AccountManager represents a set of Account objects, each of which
 * represents a set of Queue objects; each of these Queue objects contains
 * a set of Message objects.
 */
public final class AccountManagerConfig extends NotifyingConfig
{
    /**
     * Starts with no accounts; they arrive through createAccount or load.
     */
    AccountManagerConfig (ServerConfig serverConfig)
    {
        this.serverConfig = serverConfig;
        accountMap = new HashMap();
        sortedAccountNameSet =
            Collections.synchronizedSortedSet(new TreeSet());
    }

    // Accounts
    public synchronized AccountConfig openAccount (String name)
        throws AdminNotFoundException
    {
        // AccountConfig.validateName rejects null, non-alphanumeric and empty names before the
        // lookup.
        AccountConfig.validateName(name);

        AccountConfig account = (AccountConfig)accountMap.get(name);
        if (account == null) {
            throw
                new AdminNotFoundException(
                    "Account "
                    + name
                    + " does not exist");
        }
        return account;
    }

    public synchronized AccountConfig createAccount (String name)
        throws AdminAlreadyExistsException
    {
        AccountConfig.validateName(name);

        AccountConfig account =
            new AccountConfig(serverConfig, this, name);
        // A name already taken raises AdminAlreadyExistsException here, before the registry update
        // or any notice.
        registerAccount(account);
        RoutingRegistry.update();

        // If a listener throws, the account is deleted again, which sends a deletion notice, and
        // the error is passed on to the caller.
        try {
            notifyChildCreated(name);
        } catch (Exception e) {
            try {
                deleteAccount(name);
            } catch (AdminNotFoundException anfe) {
                // This can't happen here, as we just created the account
            }
            throw new RuntimeException("Error notifying creation of " +
                    "Account name '" + name + "': " + e.toString());
        }
        return account;
    }

    public synchronized void deleteAccount (String name)
        throws AdminNotFoundException
    {
        AccountConfig.validateName(name);

        AccountConfig account = (AccountConfig)accountMap.get(name);
        if (account == null) {
            throw
                new AdminNotFoundException(
                    "Account "
                    + name
                    + " does not exist");
        }
        // Both collections lose the name before the registry refresh, and listeners are told last.
        accountMap.remove(account.getName());
        sortedAccountNameSet.remove(account.getName());
        RoutingRegistry.update();
        notifyChildDeleted(name);
    }

    public synchronized Iterator getAccountNameIterator ()
    {
        // Copies the sorted names into a list, so the caller's iteration is unaffected by later
        // creates or deletes.
        return new ReadOnlyIterator(new ArrayList(sortedAccountNameSet).iterator());
    }


    static boolean isValidName (String name)
    {
        ParameterCheck.isNotNull(name, "name");

        // Only ASCII letters and digits pass. For example, "Sales2" is valid while "sales-eu"
        // fails at the hyphen. An empty name passes here and is rejected separately by
        // AccountConfig.validateName.
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if ((c >= 'a') && (c <= 'z')) continue;
            if ((c >= 'A') && (c <= 'Z')) continue;
            if ((c >= '0') && (c <= '9')) continue;
            return false;
        }
        return true;
    }

    /* Persistent storage */
    synchronized Element save ()
    {
        // Construct the XML representation of this object
        Element objectElement = new Element(OBJECT_ELEMENT_NAME);
        List children = new ArrayList();

        // The format version is written as major.minor, which gives "1.0".
        objectElement.setAttribute(
            FORMAT_VERSION_ATTR,
             new StringBuffer(64)
            .append(FORMAT_VERSION_MAJOR)
            .append('.')
            .append(FORMAT_VERSION_MINOR)
            .toString());

        // Iterates the set directly; the other mutating methods here are synchronized on this
        // object as well, so they wait until save finishes.
        Iterator iter = sortedAccountNameSet.iterator();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            AccountConfig account;
            try {
                account = openAccount(name);
            } catch (AdminNotFoundException e) {
                continue; // Impossible?
            }
            Element child = account.save();
            children.add(child);
        }

        objectElement.setChildren(children);
        return objectElement;
    }

    synchronized void load (Element objectElement)
        throws ConfigFormatException
    {
        String s = objectElement.getName();
        // The root must be an accounts element; the version attribute written by save is not read
        // back.
        if (!OBJECT_ELEMENT_NAME.equals(s)) {
            throw
                new ConfigFormatException(
                    "Account manager load expected to find element "
                    + OBJECT_ELEMENT_NAME
                    + " but found "
                    + s);
        }

        // Load and register each account element below this object
        List children = objectElement.getChildren(AccountConfig
                .OBJECT_ELEMENT_NAME);
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            Element child = (Element)iter.next();
            // Each account element is loaded into a fresh AccountConfig before registration. A
            // ConfigFormatException from one account stops the loop, and accounts registered
            // before it stay in place.
            AccountConfig account = new AccountConfig(serverConfig, this, "");
            account.load(child);
            try {
                // Duplicates are skipped, so the first element with a given name wins.
                registerAccount(account);
            } catch (AdminAlreadyExistsException e) {
                // Duplicate account names are ignored
            } catch (IllegalArgumentException e) {
            }
        }
    }


    private void registerAccount (AccountConfig account)
        throws AdminAlreadyExistsException
    {
        // Unlike registerQueue, this does not check the characters of the name. An account loaded
        // from XML only needs a non-empty name attribute.
        String n = account.getName();
        AccountConfig ac = (AccountConfig)accountMap.get(n);
        if (ac != null) {
            throw
                new AdminAlreadyExistsException("Account name '"
                    + n
                    + "' already exists");
        }
        // If either insertion throws, the name is removed from both collections and the failure is
        // rethrown as a RuntimeException.
        try {
			accountMap.put(n, account);
			sortedAccountNameSet.add(n);
		} catch (Throwable t) {
			sortedAccountNameSet.remove(n);
			accountMap.remove(n);
			throw new RuntimeException("Unexpected error registering " +
					"Account name '" + n + "': " + t.toString());
		}
    }


    private ServerConfig serverConfig;
    /**
     * Maps account name to AccountConfig and holds the same names as sortedAccountNameSet.
     */
    private HashMap accountMap;
    private SortedSet sortedAccountNameSet;

    static final String OBJECT_ELEMENT_NAME = "accounts";
    private static final String FORMAT_VERSION_ATTR = "version";
    private static final int FORMAT_VERSION_MAJOR = 1;
    private static final int FORMAT_VERSION_MINOR = 0;
}
