package network365.agora.server;

import java.util.HashMap;

import network365.management.sdk.statistics.Counter;

/**
 * Collects and stores statistics about Queue's in the system.
 * This class is treated as a singleton - so there is only ever one instance
 * of this class within the VM.
 *
 */
public class QueueStatisticCollector {
	/** The event log context for this class. */
	private static final EventLogContext eventLog = new EventLogContext("Queue Statistics Collector");
	
	/** The singleton instance for this class. */
	private static QueueStatisticCollector singleton;
	
	/** Used to lock access to this class. */
	private static Boolean lock = Boolean.TRUE;
	
	/**
	 * Collection of statistics.
	 */
	private HashMap queueMap;

	/**
	 * Get the singleton instance of the Queue Statistic Collector.
	 * @return instance of the QueueStatisticCollector
	 */
	public static synchronized QueueStatisticCollector getInstance() {
		// The instance is created once, under both the class monitor and lock.
		synchronized (lock)
		{
			if (singleton == null) {
				singleton = new QueueStatisticCollector();
			}
		}
		return singleton;
	}

	/**
	 * Constructor for this class.
	 */
	private QueueStatisticCollector() {
		queueMap = new HashMap();
	}
	
	/**
	 * Get the details of statistics for the queue you pass in.
	 * @param id ID for queue that you want details of.
	 * @return instance of QueueStatisticDetails object.
	 * @throws StatisticsException if unable to find any statistics for your queue. 
	 */
	public QueueStatisticsDetails getQueueStatistics(String id) throws StatisticsException {
		// The counters are clones, so the returned details do not move with later increments.
		QueueStatistics queueSatistics = getStatistics(id);
		return new QueueStatisticsDetails(id, queueSatistics.getSent(), queueSatistics.getReceived());
	}
	
	/**
	 * Update the statisitc for sent.
	 * @param id ID for queue.
	 */
	public void updateSentStatistic(String id) {
		// A missing entry surfaces as a StatisticsException, which getStatistics() also logs. The
		// first update for an id then creates an entry that starts with this one count.
		try {
			getStatistics(id).incrementSent();
		} catch (Exception e) {
			synchronized (queueMap) {
				QueueStatistics queueStatistics = (QueueStatistics) queueMap.get(id);
				if (queueStatistics == null) {
					queueStatistics = new QueueStatistics();
					queueMap.put(id, queueStatistics);
				}
				queueStatistics.incrementSent();
			}
		}
	}
	
	/**
	 * Update the statisitc for received.
	 * @param id ID for queue.
	 */
	public void updateReceivedStatistic(String id) {
		try {
			getStatistics(id).incrementReceived();
		} catch (Exception e) {
			synchronized (queueMap) {
				QueueStatistics queueStatistics = (QueueStatistics) queueMap.get(id);
				if (queueStatistics == null) {
					queueStatistics = new QueueStatistics();
					queueMap.put(id, queueStatistics);
				}
				queueStatistics.incrementReceived();
			}
		}
	}
	
	
	
	/**
	 * Reset the statistics for the queue you pass in.
	 * @param id ID for queue that you want to reset statistics for.
	 * @throws StatisticsException if unable to find any statistics for your queue.
	 */
	public void resetStatistics(String id) throws StatisticsException {
		// Resetting an id that has never been updated throws.
		getStatistics(id).reset();
	}
	
	/**
	 * Get the actual object that contains the statistics for the queue you pass in.
	 * @param id ID of the queue you want statistics for.
	 * @return QueueStatistics object for the queue you specify.
	 * @exception StatisticsException if unable to find any statistics for your queue.
	 */
	private QueueStatistics getStatistics(String id) throws StatisticsException {
		// The map lock covers only the lookup. Increments on the returned object happen outside
		// it.
		QueueStatistics queueStatistics;
		synchronized (queueMap) {
			queueStatistics = (QueueStatistics) queueMap.get(id);
		}
		if (queueStatistics == null) {
			StringBuffer sb = new StringBuffer(128);
			sb.append("Unable to find any statistics for queue [").append(id).append("]");
			String error = sb.toString();
			eventLog.error(error);
			throw new StatisticsException(error);
		}
		return queueStatistics;
	}
	
	/**
	 * Local class used to hold queue statistics.
	 */
	private class QueueStatistics {
		private Counter sent = null;
		private Counter received = null;
		
		public QueueStatistics() {
			sent = new Counter();
			received = new Counter();
		}
		
		public void reset() {
			sent.reset();
			received.reset();
		}
		
		public Counter getSent() {
			return (Counter) sent.clone();
		}
		public void incrementSent() {
			sent.increment();
		}
		public Counter getReceived() {
			return (Counter) received.clone();
		}
		public void incrementReceived() {
			received.increment();
		}		
	}
}
