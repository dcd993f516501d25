/*
 * Administration handle for one of an account's routing filter chains, pre or post. Named filters
 * are created with a type, opened, deleted and enumerated here. A separate ordering, an array of
 * filter names, is read and replaced as a whole. The chain itself also has named attributes.
 */
package network365.agora.api.admin;

import java.util.Iterator;

/**
 * The pre- or post-routing message filter chain of an account.
 */
public interface AdminMessageFilterChain
{
    /**
     * The filter's name and type are both fixed at creation; AdminMessageFilter exposes them only
     * through getters.
     */
    public AdminMessageFilter createRoutingMessageFilter(String filterName, String routingMessageFilterType) throws AdminException;

    public AdminMessageFilter openRoutingMessageFilter(String filterName) throws AdminException;

    public void deleteRoutingMessageFilter(String filterName) throws AdminException;

    public Iterator enumerateRoutingMessageFilters() throws AdminConnectionException;

    /**
     * The ordering is a list of filter names, separate from the enumeration of the filters
     * themselves.
     */
    public String[] getOrdering() throws AdminConnectionException;

    /**
     * Replaces the whole ordering in one call; there is no method to move a single filter.
     */
    public void setOrdering(String[] filterNames) throws AdminConnectionException;

    public Iterator enumerateAttributes() throws AdminConnectionException;

    public AdminAttributeInfo getAttributeInfo(String attributeName) throws AdminConnectionException;

    public Object getAttribute(String attributeName) throws AdminConnectionException;

    public void setAttribute(String attributeName, Object attributeValue) throws AdminConnectionException;

    public void close() throws AdminConnectionException;
}
