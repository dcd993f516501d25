package network365.agora.api.connector;

import network365.agora.api.Address;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;

/**
 * A transactional session on a queue of the server.
 */
public interface Session
{
    /**
     * Routes the message and returns the recipients that no queue accepted.
     */
    public Address[] send(Message message) throws ConnectionException;

    public Message receive() throws ConnectionException;

    public void commit() throws ConnectionException;

    public void rollback() throws ConnectionException;

    public void close();
}
