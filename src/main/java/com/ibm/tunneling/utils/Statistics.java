/*
 * Keeps process-wide counters for peak memory, connections, bytes exchanged with sites, and
 * failures and closes per reason. One lazily created instance, reached through i(), holds them
 * all. Every public method is synchronized on that instance, so updates from many threads are
 * serialised, and toString takes the same lock. Peaks only ever rise: updateMaxUsedMemory and
 * updateMaxConnectionCount raise them and nothing lowers them.
 */
package com.ibm.tunneling.utils;

import java.util.Map;
import java.util.TreeMap;

public class Statistics {

	static Statistics instance;

	/**
	 * Being static synchronized, it locks on the class, so two threads calling it first cannot
	 * create two instances.
	 */
	public static synchronized Statistics i() {
		if (instance == null) {
			instance = new Statistics();
		}
		return instance;
	}

	private Statistics() {
	}

	long maxUsedMemory = 0;
	long totalConnectionCount = 0;
	long currentConnectionCount = 0;
	long maxConnectionCount = 0;
	long bytesSentToSite = 0;
	long bytesReceivedFromSite = 0;
	/**
	 * A TreeMap keeps reasons sorted, so toString lists them in alphabetical order. With natural
	 * ordering, a null reason throws NullPointerException.
	 */
	Map<String, Long> connectionsFailedByReason = new TreeMap<String, Long>();
	Map<String, Long> connectionsClosedByReason = new TreeMap<String, Long>();

	public synchronized void updateMaxUsedMemory(long usedMemory) {
		if (maxUsedMemory < usedMemory) {
			maxUsedMemory = usedMemory;
		}
	}

	public synchronized void increaseTotalConnectionCount() {
		totalConnectionCount++;
	}

	/**
	 * Overwrites the current count, then raises the peak if needed. For example, setting 5 when
	 * the peak is 3 makes the peak 5, while setting 2 leaves it at 3.
	 */
	public synchronized void setCurrentConnectionCount(int count) {
		currentConnectionCount = count;
		updateMaxConnectionCount();
	}

	public synchronized void increaseCurrentConnectionCount() {
		currentConnectionCount++;
		updateMaxConnectionCount();
	}

	/**
	 * The peak is not checked here, because a decrease can never raise it.
	 */
	public synchronized void decreaseCurrentConnectionCount() {
		currentConnectionCount--;
	}

	/**
	 * This method is unsynchronized, but it is only called from synchronized methods that already
	 * hold the lock.
	 */
	private void updateMaxConnectionCount() {
		if (currentConnectionCount > maxConnectionCount) {
			maxConnectionCount = currentConnectionCount;
		}
	}

	public synchronized void addBytesSentToSite(long bytesSentToSite) {
		this.bytesSentToSite += bytesSentToSite;
	}

	public synchronized void addBytesReceivedFromSite(long bytesReceivedFromSite) {
		this.bytesReceivedFromSite += bytesReceivedFromSite;
	}

	/**
	 * A reason not yet in the map starts at 0, so its first call stores 1.
	 */
	public synchronized void increaseConnectionsFailed(String reason) {
		Long count = connectionsFailedByReason.get(reason);
		if (count == null) {
			count = 0L;
		}
		connectionsFailedByReason.put(reason, count + 1);
	}

	public synchronized void increaseConnectionsClosed(String reason) {
		Long count = connectionsClosedByReason.get(reason);
		if (count == null) {
			count = 0L;
		}
		connectionsClosedByReason.put(reason, count + 1);
	}

	/**
	 * Synchronized like the mutators, so the maps are not read while another thread updates them.
	 */
	@Override
	public synchronized String toString() {
		return "Statistics [maxUsedMemory=" + maxUsedMemory + ", totalConnectionCount=" + totalConnectionCount + ", currentConnectionCount="
				+ currentConnectionCount + ", maxConnectionCount=" + maxConnectionCount + ", bytesSentToSite=" + bytesSentToSite
				+ ", bytesReceivedFromSite=" + bytesReceivedFromSite + ", connectionsFailedByReason=" + connectionsFailedByReason
				+ ", connectionsClosedByReason=" + connectionsClosedByReason + "]";
	}

}
