/*
 * Serializable snapshot of one connector's id with its sent and received counters, as built by
 * ConnectorStatisticCollector. The getters substitute a fresh Counter when a counter is null.
 * equals and hashCode compare the id and both counters, and two null counters count as equal.
 */
package network365.agora.server;

import java.io.Serializable;

import network365.management.sdk.statistics.Counter;

public class ConnectorStatisticsDetails implements Serializable{
    private String id;
    private Counter sentCount;
    private Counter receivedCount;

    public ConnectorStatisticsDetails(
                        String id, 
                        Counter sentCount,
                        Counter receivedCount){
        this.id = id;
        this.sentCount = sentCount;
        this.receivedCount = receivedCount;
    }

    public String getId(){
        return id;
    }
    public Counter getSentCount(){
        // A null counter yields a new Counter on each call instead of null, so callers need no
        // null check.
        if(sentCount == null){
            return new Counter();
        }
        return sentCount;
    }
    public Counter getReceivedCount(){
        if(receivedCount == null){
            return new Counter();
        }
        return receivedCount;
    }

    public boolean equals(Object o){
        if(!(o instanceof ConnectorStatisticsDetails)){
            return false;
        }
        ConnectorStatisticsDetails connectorStatisticsDetails = (ConnectorStatisticsDetails)o;

        // id is dereferenced without a check here and in hashCode, so it must be non-null.
        if(!id.equals(connectorStatisticsDetails.id)){
            return false;
        }
        if(receivedCount == null ? connectorStatisticsDetails.receivedCount !=null : !receivedCount.equals(connectorStatisticsDetails.receivedCount)){
            return false;
        }
        if(sentCount == null ? connectorStatisticsDetails.sentCount !=null : !sentCount.equals(connectorStatisticsDetails.sentCount)){
            return false;
        }
        return true;
    }

    public int hashCode(){
        // Adds the hashes of the three fields; a null counter adds 0, which matches equals
        // treating two nulls as equal.
        return id.hashCode() + 
            (sentCount != null ? sentCount.hashCode() : 0) +
            (receivedCount != null ? receivedCount.hashCode() : 0);
    }
}
