/*
 * Administration handle for one address acceptor of a queue, obtained through AdminQueue's
 * createAcceptor or openAcceptor. Its name and type have no setters here, while the description is
 * editable. Named attributes, described by AdminAttributeInfo, are read and written by name.
 */
package network365.agora.api.admin;

import java.util.Iterator;

/**
 * An address acceptor of a queue.
 */
public interface AdminAddressAcceptor
{
    public String getName() throws AdminConnectionException;

    public void setDescription(String desc) throws AdminConnectionException;

    public String getDescription() throws AdminConnectionException;

    /**
     * The type was given as acceptorType when AdminQueue created the acceptor.
     */
    public String getType() throws AdminConnectionException;

    public Iterator enumerateAttributes() throws AdminConnectionException;

    public AdminAttributeInfo getAttributeInfo(String name) throws AdminConnectionException;

    public Object getAttribute(String name) throws AdminConnectionException;

    public void setAttribute(String name, Object obj) throws AdminConnectionException;

    /**
     * Ends use of this handle.
     */
    public void close() throws AdminConnectionException;
}
