/*
 * Keeps one account's chain of message filter configs under a name and description, tracking the
 * filters in a name-keyed map and their chain order in a parallel name list that every change
 * updates together. Creating, deleting and reordering filters all call RoutingRegistry.update() so
 * routing reloads. Creation and deletion also notify listeners through the NotifyingConfig base.
 * save() writes the chain as an XML element with its filters in chain order, and load() reads one
 * back, registering each filter element. The public and package methods that touch state
 * synchronize on this instance.
 */
package network365.agora.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import network365.agora.api.admin.AdminAlreadyExistsException;
import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.utils.ParameterCheck;
import network365.agora.utils.ReadOnlyIterator;

import org.jdom.Element;

public final class MessageFilterChainConfig
    extends NotifyingConfig
{
    private ServerConfig                            _serverConfig;
    private AccountConfig                           _parent;
    private String                                  _name;
    private String                                  _description;
    /**
     * Maps each filter name to its MessageFilterConfig; always holds the same names as
     * _orderedFilterNameList.
     */
    private HashMap                                 _filterMap;
    /**
     * Filter names in chain order, with new filters appended at the end; getMessageFilterOrder()
     * returns copies of it.
     */
    private List                                    _orderedFilterNameList;
    
    static final String                             OBJECT_ELEMENT_NAME = "messagefilters";
    private static final String                     MESSAGEFILTERS_NAME_ATTR = "name";
    private static final String                     DESCRIPTION_ELEM = "description";

    
    MessageFilterChainConfig(ServerConfig serverConfig, AccountConfig parent, String name)
    {
        _serverConfig = serverConfig;
        _parent = parent;
        _name = name;
        _description = "";

        _filterMap = new HashMap();
        // Wrapped as a synchronized list; getMessageFilterNameIterator() iterates a copy rather
        // than this list.
        _orderedFilterNameList = Collections.synchronizedList(new ArrayList());
    }

    
    public static boolean isValidName(String name)
    {
        return ServerConfig.isValidName(name);
    }

    
    /**
     * Checks run in order: null, then characters via ServerConfig.isValidName, then emptiness
     * after trimming, so a whitespace-only name that passes the character check is still rejected;
     * the trim only affects the local copy.
     */
    public static void validateName(String name)
    {
        ParameterCheck.isNotNull(name, "name");
        if (!isValidName(name))
        {
            throw new IllegalArgumentException(
                "Filter Chain name '" +
                name +
                "' contains invalid characters");
        }
        
        name = name.trim();
        if (name.equals(""))
        {
            throw new IllegalArgumentException(
                "Filter Chain name cannot be empty");
        }
    }

    
    public String getName()
    {
        return _name;
    }
    
    
    public synchronized String getDescription()
    {
        return _description;
    }
    
    
    public synchronized void setDescription(String text)
    {
        _description = (text != null ? text : "");
    }
    
    
    public synchronized String[] getMessageFilterOrder()
    {
        // Return order of filters as defined in configuration
        return (String[]) _orderedFilterNameList.toArray(new String[0]);
    }

    
    /**
     * The new order must be a permutation of the current names. If it matches the current order
     * element by element, the method returns before any validation or registry reload.
     */
    public synchronized void setMessageFilterOrder(String[] order)
    {
        ParameterCheck.isNotNull(order, "order");

        String[] oldOrder = getMessageFilterOrder();
        // A length difference alone marks the order as changed, even before any element is
        // compared.
        boolean changed = order.length != oldOrder.length;
        ArrayList tmp = new ArrayList(order.length);
        for (int i = 0; i < order.length; i++)
        {
            ParameterCheck.isNotNull(order[i], "order element");
            tmp.add(order[i]);
            // The index guard stops a longer new array from reading past the end of oldOrder.
            if (i >= oldOrder.length || !oldOrder[i].equals(order[i]))
            {
                changed = true;
            }
        }
        if (!changed)
        {
            return;
        }
        
        // Example with current [a, b]: [a, c] fails here, [a] fails the next check, and [a, a, b]
        // passes both containment checks but fails the size check as a duplicate.
        if (!_orderedFilterNameList.containsAll(tmp))
        {
            throw new IllegalArgumentException(
                "The specified ordering includes unknown filter names");
        }
        if (!tmp.containsAll(_orderedFilterNameList))
        {
            throw new IllegalArgumentException(
                "The specified ordering does not include all filter names");
        }
        if (tmp.size() != _orderedFilterNameList.size())
        {
            throw new IllegalArgumentException(
                "The specified ordering includes duplicate filter names");
        }
        
        // The existing list is refilled in place, so it keeps its synchronized wrapper.
        _orderedFilterNameList.clear();
        _orderedFilterNameList.addAll(tmp);
        
        // Have routing registry reload
        RoutingRegistry.update();
    }
    
    
    /**
     * An invalid name throws IllegalArgumentException from validateName before the lookup; a valid
     * name that is not registered throws AdminNotFoundException.
     */
    public synchronized MessageFilterConfig openMessageFilter(String filterName)
        throws AdminNotFoundException
    {
        MessageFilterConfig.validateName(filterName);
        MessageFilterConfig filter = (MessageFilterConfig) _filterMap.get(filterName);
        if (filter == null)
        {
            throw new AdminNotFoundException(("Message Filter name '" +
                filterName +
                "' does not exist"));
        }
        return filter;
    }

    
    /**
     * If validatePluginAccessible throws, nothing has been registered yet. A duplicate name throws
     * AdminAlreadyExistsException from registerMessageFilter. If listener notification fails, the
     * filter is deleted again, which reloads routing and sends a delete notification, and checked
     * exceptions are rethrown wrapped in RuntimeException.
     */
    public synchronized MessageFilterConfig createMessageFilter(
        String filterName, String pluginName)
            throws AdminAlreadyExistsException
    {
        MessageFilterConfig.validateName(filterName);
        PluginConfig.validateName(pluginName);
        MessageFilterConfig filter = new MessageFilterConfig(
            _serverConfig, this, filterName, pluginName);
        
        // Affirm that the plugin can actually be retrieved
        filter.validatePluginAccessible();
        
        registerMessageFilter(filter);
        
        // Have routing registry reload
        RoutingRegistry.update();

        try
        {
            notifyChildCreated(filterName);
        }
        catch (Exception e)
        {
            // If any exception is thrown, try to back out the create.
            try
            {
                deleteMessageFilter(filterName);
            }
            catch (AdminNotFoundException anfe)
            {
                // Should not happen, but if it does, we are trying
                // to undo the create already...
            }
            if (e instanceof RuntimeException)
            {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(
                "Unexpected error creating Message Filter name '" +
                filterName +
                "': " +
                e.toString());
        }

        return filter;
    }

    
    public synchronized void deleteMessageFilter(String filterName)
        throws AdminNotFoundException
    {
        MessageFilterConfig.validateName(filterName);
        MessageFilterConfig filter = (MessageFilterConfig) _filterMap.get(filterName);
        if (filter == null)
        {
            throw new AdminNotFoundException(("Message Filter name '" +
                filterName +
                "' does not exist"));
        }
        // Removing from both structures keeps the map and the order list matched.
        _filterMap.remove(filter.getName());
        _orderedFilterNameList.remove(filter.getName());
        
        // Have routing registry reload
        RoutingRegistry.update();
        
        // Notification happens after the registry reload, so listeners see the routing already
        // updated.
        notifyChildDeleted(filterName);
    }

    
    /**
     * The iterator walks a snapshot copy, so later creates, deletes or reorders do not affect an
     * iteration already in progress.
     */
    public synchronized Iterator getMessageFilterNameIterator()
    {
        return new ReadOnlyIterator(
            new ArrayList(_orderedFilterNameList).iterator());
    }
    
    
    /**
     * The description element is written only when the description is non-empty. Filters are
     * written in chain order, and a name with no map entry is skipped.
     */
    synchronized Element save()
    {
        Element objectElement = new Element(OBJECT_ELEMENT_NAME);
        List children = new ArrayList();
        
        objectElement.setAttribute(MESSAGEFILTERS_NAME_ATTR, _name);
            
        if (!_description.equals(""))
        {
            Element child = new Element(DESCRIPTION_ELEM);
            child.setText(_description);
            children.add(child);
        }

        String[] order = getMessageFilterOrder();
        for (int i = 0; i < order.length; i++)
        {
            String name = order[i];
            MessageFilterConfig filter;
            try
            {
                filter = openMessageFilter(name);
            }
            catch (AdminNotFoundException e)
            {
                // Skip this name/filter
                continue;
            }
            Element child = filter.save();
            children.add(child);
        }
        objectElement.setChildren(children);
        return objectElement;
    }

    
    /**
     * Loaded filters are added to any filters already present, and no routing reload or
     * notification is sent. A wrong element name or a missing or empty name attribute throws
     * ConfigFormatException.
     */
    synchronized void load(Element objectElement)
        throws ConfigFormatException
    {
        String value = objectElement.getName();
        if (!OBJECT_ELEMENT_NAME.equals(value))
        {
            throw new ConfigFormatException(
                "Message Filter Chain load expected to find element " +
                OBJECT_ELEMENT_NAME +
                " but found " +
                value);
        }

        // Grab and validate filter chain name
        value = objectElement.getAttributeValue(MESSAGEFILTERS_NAME_ATTR);
        if (value == null || value.equals(""))
        {
            throw new ConfigFormatException(
                "Message Filter Chain is missing a value for its " + MESSAGEFILTERS_NAME_ATTR +
                " attribute");
        }
        _name = value;
        
        // Grab description if any
        List children = objectElement.getChildren(DESCRIPTION_ELEM);
        // No description element yields an empty description; otherwise the first one's
        // whitespace-normalized text is used.
        if (children.size() <= 0)
        {
            value = null;
        }
        else
        {
            // Just take first in list
            Element child = (Element) children.get(0);
            value = child.getTextNormalize();
        }
        if (value == null)
        {
            value = "";
        }
        _description = value;

        // Load in the filters
        children = objectElement.getChildren(MessageFilterConfig.OBJECT_ELEMENT_NAME);
        for (Iterator iter = children.iterator(); iter.hasNext();)
        {
            Element child = (Element) iter.next();
            // Each filter starts with empty names, and filter.load fills them in from the element
            // before registration.
            MessageFilterConfig filter = new MessageFilterConfig(
                _serverConfig, this, "", "");
            filter.load(child);
            try
            {
                // A duplicate name or a name rejected by isValidName is skipped silently, so the
                // first filter with a given name wins.
                registerMessageFilter(filter);
            }
            catch (AdminAlreadyExistsException aae)
            {
                // Skip filters with duplicate names
            }
            catch (IllegalArgumentException iae)
            {
                // Skip filters with invalid names
            }
        }
    }

    
    /**
     * Only the character check from isValidName runs here, not the emptiness check in
     * validateName. On success the name is appended to the end of the chain order.
     */
    private void registerMessageFilter(MessageFilterConfig filter)
        throws AdminAlreadyExistsException
    {
        // Make sure the name of the filter is ok
        String n = filter.getName();
        
        if (!MessageFilterConfig.isValidName(n))
        {
            throw new IllegalArgumentException(
                "Message Filter name '" +
                n +
                "' contains invalid characters");
        }
        
        // Add the filter to the config
        if ((MessageFilterConfig) _filterMap.get(n) != null)
        {
            throw new AdminAlreadyExistsException(
                "Message Filter name '" +
                n +
                "' already exists");
        }
        try
        {
            _filterMap.put(filter.getName(), filter);
            _orderedFilterNameList.add(filter.getName());
        } catch (Throwable t) {
            // If either insertion throws, both entries are removed so the map and list never
            // disagree, and the failure is rethrown as a RuntimeException.
            _orderedFilterNameList.remove(filter.getName());
            _filterMap.remove(filter.getName());
            throw new RuntimeException(
                "Unexpected error registering Message Filter name '" +
                n +
                "': " +
                t.toString());
        }
    }

}
