/*
 * Holds the agent manager settings, an enable flag, a port and a password, read from and written
 * to an agentmanager element. load requires an enabled configuration to have a port from 0 to
 * 65535 and a non-empty password. On any failure it switches the flag off before throwing. With no
 * setters, the values change only through load.
 */
package network365.agora.server;

import org.jdom.Element;

/**
 * Agora server administration interface for configuration of
 * AgentManager server objects.
 */
public final class AgentManagerConfig
{
    /**
     * Until load runs, the manager is inactive with port 0 and no password.
     */
    AgentManagerConfig ()
    {
    }

    public boolean getActive ()
    {
        return active;
    }
    
    public int getPort ()
    {
        return port;
    }
    
    public String getPassword ()
    {
        return password;
    }

    /* Persistent storage */
    synchronized void load (Element objectElement)
        throws ConfigFormatException
    {
        String s = objectElement.getName();
        if (!OBJECT_ELEMENT_NAME.equals(s)) {
            throw
                new ConfigFormatException(
                    "Agent manager load expected to find element "
                    + OBJECT_ELEMENT_NAME
                    + " but found "
                    + s);
        }

        s = objectElement.getAttributeValue(AM_ACTIVE_ATTR);
        if ((s != null) && !s.equals("")) {
            // Boolean.valueOf gives true only for "true" in any letter case; values such as "yes"
            // or "1" give false.
            active = Boolean.valueOf(s).booleanValue();
        } else {
            active = false;
        }

        // A disabled manager returns here, leaving port and password as they were, so neither is
        // required.
        if (!active) return;

        s = objectElement.getAttributeValue(AM_PORT_ATTR);
        if ((s == null) || s.equals("")) {
            active = false;
            throw
                new ConfigFormatException(
                    "Agent manager attribute '"
                    + AM_PORT_ATTR
                    + "' has no value");
        }
        // A non-numeric port such as "abc" becomes -1 and fails the same range test as "70000".
        // Both 0 and 65535 pass.
        try {
            port = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            port = -1;
        }
        if ((port < 0) || (port > 65535)) {
            active = false;
            throw
                new ConfigFormatException(
                    "Agent manager attribute '"
                    + AM_PORT_ATTR
                    + "' has invalid value '"
                    + s
                    + "'");
        }

        // A missing or empty password disables the manager and aborts the load.
        s = objectElement.getAttributeValue(AM_PASSWORD_ATTR);
        if ((s == null) || s.equals("")) {
            active = false;
            throw
                new ConfigFormatException(
                    "Agent manager attribute '"
                    + AM_PASSWORD_ATTR
                    + "' must have a value");
        }
        password = s;
    }

    synchronized Element save ()
    {
        // Construct the XML representation of this object
        Element objectElement = new Element(OBJECT_ELEMENT_NAME);
        // The port and any known password are written even when the agent manager is inactive.
        objectElement.setAttribute(AM_ACTIVE_ATTR,
                String.valueOf(active));
        objectElement.setAttribute(AM_PORT_ATTR, String.valueOf(port));
        if (password != null) {
            objectElement.setAttribute(AM_PASSWORD_ATTR, password);
        }
        return objectElement;
    }

    private boolean active;
    private int port;
    private String password;

    static final String OBJECT_ELEMENT_NAME = "agentmanager";
    private static final String AM_ACTIVE_ATTR = "enable";
    private static final String AM_PORT_ATTR = "port";
    private static final String AM_PASSWORD_ATTR = "password";
}
