/*
 * Keeps a sent counter and a received counter for each connector, stored in a map keyed by
 * connector id and reached through one lazily created shared instance. The update methods create
 * the entry for an id on first use. The read and reset methods instead log an error and throw
 * StatisticsException when no entry exists, so an id must be updated at least once before it can
 * be read or reset. Every map access locks on the map itself, and reads hand out clones of the
 * counters.
 */
package network365.agora.server;

import java.util.HashMap;

import network365.management.sdk.statistics.Counter;

public class ConnectorStatisticCollector {

    private static final EventLogContext eventLog = 
        new EventLogContext("Connector Statistics Collector");
    
    private static ConnectorStatisticCollector singleton = null;
    private static Boolean lock = Boolean.TRUE;

    /**
     * The method is synchronized on the class, so only one thread runs the null check at a time;
     * the instance is created on the first call and the same one is returned on each later call.
     */
    public static synchronized ConnectorStatisticCollector getInstance() {
        if(singleton == null){
            synchronized(lock){
                if(singleton == null){
                    singleton = new ConnectorStatisticCollector();
                }
            }
        }
        return singleton;
    }

    /**
     * Maps each connector id to its ConnectorStatistics; it is a plain HashMap, so every get and
     * put on it is done while holding its own lock.
     */
    private HashMap connectorMap = new HashMap();
    private ConnectorStatisticCollector() { }


    // ======================================
    // public methods
    // ======================================
    public ConnectorStatisticsDetails getconnectorStatistics(String id)
        throws StatisticsException{
        // Throws for an id that has never been updated; the counters placed in the details are the
        // clones returned by getSent and getReceived, not the live ones.
        ConnectorStatistics connectorSatistics = getStatistics(id);
        return new ConnectorStatisticsDetails(
                                id, 
                                connectorSatistics.getSent(), 
                                connectorSatistics.getReceived());
    }


    public void updateSentStatistic(String id){
        // For an unknown id, getStatistics logs an error and throws, and the catch block then
        // creates the entry; so the first update for each id also writes one error line to the
        // event log.
        try{
            getStatistics(id).incrementSent();
        } catch(Exception e){
            // if one did not exist then create one.
            synchronized(connectorMap){
                // Looks the id up again under the lock because another thread may have created the
                // entry since the failed lookup; putting a second new entry would replace it and
                // lose its counts.
                ConnectorStatistics connectorStatistics = (ConnectorStatistics)(connectorMap.get(id));
                if(connectorStatistics == null){
                    connectorStatistics = new ConnectorStatistics();
                    connectorMap.put(id, connectorStatistics);
                }
                connectorStatistics.incrementSent();
            }
        }
    }

    public void updateReceivedStatistic(String id){
        try{ 
            // Same create-on-first-use path as updateSentStatistic, applied to the received
            // counter.
            getStatistics(id).incrementReceived();
        } catch(Exception e){
            // if one did not exist then create one.
            synchronized(connectorMap){
                ConnectorStatistics connectorStatistics = (ConnectorStatistics)(connectorMap.get(id));
                if(connectorStatistics == null){
                    connectorStatistics = new ConnectorStatistics();
                    connectorMap.put(id, connectorStatistics);
                }
                connectorStatistics.incrementReceived();
            }
        }
    }

    public void resetStatistics(String id) throws StatisticsException{
        // Unlike the update methods, reset does not create an entry, so an unknown id gives
        // StatisticsException.
        getStatistics(id).reset();
    }

    // ======================================
    // private methods
    // ======================================
    private ConnectorStatistics getStatistics(String id) throws StatisticsException { 
        ConnectorStatistics connectorStatistics = null;
        // The lock is held only for the map read; the returned entry is used after the lock is
        // released.
        synchronized(connectorMap){
            connectorStatistics = (ConnectorStatistics)(connectorMap.get(id));
        }
        if(connectorStatistics == null) {
            StringBuffer sb = new StringBuffer(128)
                .append("Unable to find any statistics for connector [")
                .append(id)
                .append("]");
            String error = sb.toString();
            eventLog.error(error);
            throw new StatisticsException(error);
        }
        return connectorStatistics;
    }

    // ======================================
    // inner class for statistics
    // ======================================
    private class ConnectorStatistics {
        private Counter sent = null;
        private Counter received = null;

        public ConnectorStatistics() {
            sent = new Counter();
            received = new Counter();
        }

        public void reset(){
            sent.reset();
            received.reset();
        }

        public Counter getSent(){
            // Returns a clone rather than the counter held in this entry.
            return (Counter)(sent.clone());
        }
        public void incrementSent(){
            sent.increment();
        }

        public Counter getReceived(){
            return (Counter)(received.clone());
        }
        public void incrementReceived(){
            received.increment();
        }
    }
}
