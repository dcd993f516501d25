/*
 * Administration handle for one queue of an account, reached through AdminAccount. It manages the
 * queue's address acceptors by name: create with a type, open, delete and enumerate. It also
 * carries an editable description and named attributes.
 */
package network365.agora.api.admin;

import java.util.Iterator;

/**
 * A queue of an account, with its address acceptors.
 */
public interface AdminQueue
{
    /**
     * No setter for the name; the name is fixed when AdminAccount creates the queue.
     */
    public String getName() throws AdminConnectionException;

    public void setDescription(String desc) throws AdminConnectionException;

    public String getDescription() throws AdminConnectionException;

    /**
     * Returns the new acceptor already open; acceptorType fixes what AdminAddressAcceptor.getType
     * later reports.
     */
    public AdminAddressAcceptor createAcceptor(String acceptorName, String acceptorType) throws AdminException;

    public AdminAddressAcceptor openAcceptor(String acceptorName) throws AdminException;

    /**
     * Declares AdminException, like create and open, rather than only AdminConnectionException.
     */
    public void deleteAcceptor(String acceptorName) throws AdminException;

    public Iterator enumerateAcceptors() throws AdminConnectionException;

    public Iterator enumerateAttributes() throws AdminConnectionException;

    public AdminAttributeInfo getAttributeInfo(String attributeName) throws AdminConnectionException;

    public Object getAttribute(String attributeName) throws AdminConnectionException;

    /**
     * The value is an untyped Object; getAttributeInfo gives its expected type as a string.
     */
    public void setAttribute(String attributeName, Object attributeValue) throws AdminConnectionException;

    public void close() throws AdminConnectionException;
}
