package network365.agora.server;

import java.io.Serializable;

import network365.management.sdk.statistics.Counter;

/**
 * Serializable value holding one queue's counters as they were when requested.
 */
public class QueueStatisticsDetails implements Serializable {
	/** The id of the queue that these statistics are for. */
	private String id;
	/** How many contents (messages) has been sent to this queue. */
	private Counter sentCount;
	/** How many contents (messages) has been received by this queue. */
	private Counter receivedCount;
	
	public QueueStatisticsDetails(String id, Counter sentCount, Counter receivedCount) {
		this.id = id;
		this.sentCount = sentCount;
		this.receivedCount = receivedCount;
	}

	public String getId() {
		return id;
	}

	public Counter getSentCount() {
		// A null counter is reported as a new Counter. The field itself stays null.
		if (sentCount == null) {
			return new Counter();
		}
		return sentCount;
	}

	public Counter getReceivedCount() {
		if (receivedCount == null) {
			return new Counter();
		}
		return receivedCount;
	}
	
	/**
	 * Compare object with the one passed in.
	 * Following safe guidline from Java for equals and hascode ("First, if it's possible 
	 * to compare against an instance of a different class, the equals method should
	 * evaluate that to false by desing.")
	 */
	public boolean equals(Object o) {
		// The instanceof test also makes a null argument compare unequal.
		if (!(o instanceof QueueStatisticsDetails)) {
			return false;
		}
		QueueStatisticsDetails queueStatisticsDetails = (QueueStatisticsDetails) o;
		if (!id.equals(queueStatisticsDetails.id)) {
			return false;
		}
		if (!receivedCount.equals(queueStatisticsDetails.receivedCount)) {
			return false;
		}
		if (!sentCount.equals(queueStatisticsDetails.sentCount)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Generate hashcode for this class.
	 * Following safe guidline from Java for equals and hascode ("Second, whenever the equals method
	 * compares two objects for equality, the hashCode() method must generate equal results for those objects.")
	 */
	public int hashCode() {
		// The hash sums the same three fields that equals() compares, so equal objects hash
		// equally.
		return id.hashCode() + sentCount.hashCode() + receivedCount.hashCode();
	}
}
