package network365.agora.api.connector;

import network365.agora.api.ConnectionException;

/**
 * A connection to the server, opened through a ConnectionFactory.
 * Session modes: 1 = send, 2 = receive, 3 = send and receive.
 */
public interface Connection
{
    public Session openSession(int mode, String queueName)
        throws ConnectionException;

    public void close();
}
