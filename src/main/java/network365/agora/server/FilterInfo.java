/*
 * Registry entry that pairs a named message filter with the event log context used for that
 * filter's messages.
 */
package network365.agora.server;

import network365.agora.api.server.MessageFilter;

final class FilterInfo extends RoutingRegistryInfo {

    private MessageFilter filter;
    private EventLogContext eventLogContext;


    FilterInfo(String name, MessageFilter filter, EventLogContext eventLogContext) {
        super(name);
        this.filter = filter;
        this.eventLogContext = eventLogContext;
    }


    /**
     * For example, account "acct1", filter "spam" and phase "in" give the label "MessageFilter(in)
     * spam on acct1".
     */
    static String makeEventLogContextLabel(String accountName, String filterName, String filterPhase) {
        return new StringBuffer()
            .append("MessageFilter(")
            .append(filterPhase)
            .append(") ")
            .append(filterName)
            .append(" on ")
            .append(accountName)
            .toString();
    }


    MessageFilter getFilter() {
        return filter;
    }


    EventLogContext getEventLogContext() {
        return eventLogContext;
    }
}
