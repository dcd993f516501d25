/*
 * Describes one MQ queue in the routing registry: its name, which goes to the base class, a
 * logical name, a routing priority and its acceptors. makeLogicalName builds account-qualified
 * names, for example account "sales" with queue "inbox" gives "sales-inbox".
 */
package network365.agora.server;

final class MqQueueInfo
    extends RoutingRegistryInfo
{
    private String                      _queueName;
    private String                      _logicalName;
    private int                         _routingPriority;
    private AcceptorInfo[]              _acceptors;
    
    
    static String makeLogicalName(String accountName, String queueName)
    {
        return accountName + "-" + queueName;
    }
    
    
    MqQueueInfo(
        String queueName, String logicalName,
        int routingPriority, AcceptorInfo[] acceptors)
    {
        super(queueName);
        _logicalName = logicalName;
        _routingPriority = routingPriority;
        _acceptors = acceptors;
    }
    
    
    String getLogicalName()
    {
        return _logicalName;
    }
    
    
    int getRoutingPriority()
    {
        return _routingPriority;
    }
    
    
    AcceptorInfo[] getAcceptors()
    {
        // Returns the array that was passed to the constructor, not a copy.
        return _acceptors;
    }
}
