/*
 * Ties one AddressAcceptor to a name and an event log context for use by the routing registry. The
 * constructor keeps the given parent context as this acceptor's own context.
 */
package network365.agora.server;

import network365.agora.api.server.AddressAcceptor;

final class AcceptorInfo extends RoutingRegistryInfo
{
    private AddressAcceptor acceptor;
    private EventLogContext eventLogContext;

    AcceptorInfo (
        String name,
        AddressAcceptor acceptor,
        EventLogContext parentContext)
    {
        super(name);

        this.acceptor = acceptor;
        eventLogContext = parentContext;
    }

    /**
     * Builds the label for an acceptor's log context. For example, ("acct", "q1", "a1") gives
     * "AddressAcceptor a1 on acct, q1".
     */
    static String makeEventLogContextLabel (
        String accountName,
        String queueName,
        String acceptorName)
    {
        return new StringBuffer()
            .append("AddressAcceptor ").append(acceptorName)
            .append(" on ").append(accountName)
            .append(", ").append(queueName)
            .toString();
    }

    AddressAcceptor getAcceptor ()
    {
        return acceptor;
    }

    EventLogContext getEventLogContext ()
    {
        return eventLogContext;
    }
}
