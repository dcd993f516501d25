/*
 * Carries an account's routing data under its name: the enabled flag, quality-of-service info,
 * queues, and pre- and post-routing filter arrays, all fixed at construction. Queues are looked up
 * by exact name, either returning null or throwing QueueNotFoundException when absent.
 */
package network365.agora.server;

import network365.agora.api.QueueNotFoundException;

final class AccountInfo extends RoutingRegistryInfo
{
    private boolean accountEnabled;
    private QualityOfServiceInfo qualityOfServiceInfo;
    private MqQueueInfo[] queues;
    private FilterInfo[] preRoutingFilters;
    private FilterInfo[] postRoutingFilters;

    AccountInfo (
        String name,
        boolean accountEnabled,
        QualityOfServiceInfo qualityOfServiceInfo,
        MqQueueInfo[] queues,
        FilterInfo[] preRouting,
        FilterInfo[] postRouting)
    {
        super(name);
        this.accountEnabled = accountEnabled;
        this.qualityOfServiceInfo = qualityOfServiceInfo;
        this.queues = queues;
        this.preRoutingFilters = preRouting;
        this.postRoutingFilters = postRouting;
    }

    boolean isAccountEnabled ()
    {
        return accountEnabled;
    }

    QualityOfServiceInfo getQualityOfServiceInfo ()
    {
        return qualityOfServiceInfo;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    MqQueueInfo[] getQueues ()
    {
        return queues;
    }

    FilterInfo[] getPreRoutingFilters ()
    {
        return preRoutingFilters;
    }

    FilterInfo[] getPostRoutingFilters ()
    {
        return postRoutingFilters;
    }

    /**
     * A linear scan in array order using equals, so matching is case-sensitive and the first queue
     * with the name wins. queues must not be null, and a null queueName simply finds nothing.
     */
    MqQueueInfo findQueueByName (String queueName)
    {
        for (int i = 0; i < queues.length; i++) {
            MqQueueInfo queue = queues[i];
            if (queue.getName().equals(queueName)) {
                return queue;
            }
        }
        return null;
    }

    MqQueueInfo getQueueByName (String queueName)
        throws QueueNotFoundException
    {
        // Wraps findQueueByName, turning its null result into QueueNotFoundException.
        MqQueueInfo info = findQueueByName(queueName);
        if (info != null) {
            return info;
        }
        throw
            new QueueNotFoundException(
                "Queue "
                + queueName
                + " not found");
    }
}
