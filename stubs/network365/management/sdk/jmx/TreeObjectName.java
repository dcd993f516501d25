// Stand-in for the maker's management SDK (network365.management.sdk), which is not available:
// a JMX object name of a node in a tree (type, name, parent, location and display name keys).
package network365.management.sdk.jmx;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class TreeObjectName
{
    private static final String[] FIXED_KEYS =
        { "type", "name", "parentType", "parentName", "location", "displayName" };

    private String domain;

    // The fixed keys and those set by setKey
    private Map properties = new LinkedHashMap();

    // Special keys: carried over to a node's children (its ancestors among them)
    protected Map keys = new HashMap();

    public TreeObjectName(String domain)
    {
        this.domain = domain;
    }

    public TreeObjectName(ObjectName on)
    {
        domain = on.getDomain();
        Iterator iter = on.getKeyPropertyList().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            String value = (String) e.getValue();
            if (value.startsWith("\""))
                value = ObjectName.unquote(value);
            if (isFixedKey((String) e.getKey()))
                properties.put(e.getKey(), value);
            else
                keys.put(e.getKey(), value);
        }
    }

    private static boolean isFixedKey(String key)
    {
        for (int i = 0; i < FIXED_KEYS.length; i++)
            if (FIXED_KEYS[i].equals(key))
                return true;
        return false;
    }

    public String getDomain() { return domain; }

    public String getType() { return (String) properties.get("type"); }

    public String getName() { return (String) properties.get("name"); }

    public String getLocation() { return (String) properties.get("location"); }

    public void setType(String s) { setKey("type", s); }

    public void setName(String s) { setKey("name", s); }

    public void setLocation(String s) { setKey("location", s); }

    public void setDisplayName(String s) { setKey("displayName", s); }

    /**
     * The parent is also kept as a special key (its type = its name), so each node's name holds
     * its ancestors and nodes of the same name under different parents differ.
     */
    public void setParentTypeAndName(String type, String name)
    {
        setKey("parentType", type);
        setKey("parentName", name);
        if (type != null && name != null)
            setSpecialKey(type, name);
    }

    public void setKey(String key, String value)
    {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    public void setSpecialKey(String key, String value)
    {
        if (value == null)
            keys.remove(key);
        else
            keys.put(key, value);
    }

    public ObjectName toObjectName() throws MalformedObjectNameException
    {
        Hashtable table = new Hashtable();
        Map all = new HashMap(keys);
        all.putAll(properties);
        Iterator iter = all.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            String value = (String) e.getValue();
            if (value.length() == 0 || value.matches(".*[,=:\"*?\\\\\\n].*"))
                value = ObjectName.quote(value);
            table.put(e.getKey(), value);
        }
        return new ObjectName(domain, table);
    }
}
