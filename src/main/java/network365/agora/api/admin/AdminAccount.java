/*
 * Administration handle for one server account. It covers the account's password, display name,
 * description, enabled state and message-persistence settings. It is also the way into the
 * account's queues and its pre- and post-routing filter chains. Methods that create, open or
 * delete a named queue declare AdminException; the others declare AdminConnectionException. Named
 * attributes are listed with enumerateAttributes, described by getAttributeInfo, then read or
 * written by name.
 */
package network365.agora.api.admin;

import java.util.Iterator;

/**
 * An account of the server, opened through an AdminConnection.
 */
public interface AdminAccount
{
    /**
     * There is no matching getter, so the password can be set but not read back.
     */
    public void setPassword(String password) throws AdminConnectionException;

    public String getDisplayName() throws AdminConnectionException;

    public void setDisplayName(String name) throws AdminConnectionException;

    public String getDescription() throws AdminConnectionException;

    public void setDescription(String desc) throws AdminConnectionException;

    public void enable() throws AdminConnectionException;

    public void disable() throws AdminConnectionException;

    public boolean isEnabled() throws AdminConnectionException;

    /**
     * Persistence has both an on/off switch and a base level, which is set separately below.
     */
    public void enableMessagePersistence() throws AdminConnectionException;

    public void disableMessagePersistence() throws AdminConnectionException;

    public boolean isMessagePersistenceEnabled() throws AdminConnectionException;

    public void setBaseMessagePersistenceLevel(int level) throws AdminConnectionException;

    public int getBaseMessagePersistenceLevel() throws AdminConnectionException;

    /**
     * Creates a new named queue; openQueue below returns an existing one.
     */
    public AdminQueue createQueue(String name) throws AdminException;

    public AdminQueue openQueue(String name) throws AdminException;

    public void deleteQueue(String name) throws AdminException;

    /**
     * Returns a raw Iterator; this interface does not state the element type.
     */
    public Iterator enumerateQueues() throws AdminConnectionException;

    /**
     * Pre- and post-routing chains are separate objects, each opened by its own method and closed
     * by its own close.
     */
    public AdminMessageFilterChain openPreRoutingMessageFilterChain() throws AdminConnectionException;

    public AdminMessageFilterChain openPostRoutingMessageFilterChain() throws AdminConnectionException;

    public Iterator enumerateAttributes() throws AdminConnectionException;

    public AdminAttributeInfo getAttributeInfo(String name) throws AdminConnectionException;

    public Object getAttribute(String name) throws AdminConnectionException;

    /**
     * Takes an Object, so the value's type is not checked at compile time; getAttributeInfo
     * reports the expected type as a string.
     */
    public void setAttribute(String name, Object obj) throws AdminConnectionException;

    /**
     * Closes only this account handle; queues and chains opened from it have close methods of
     * their own.
     */
    public void close() throws AdminConnectionException;
}
