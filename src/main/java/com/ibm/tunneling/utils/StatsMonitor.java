package com.ibm.tunneling.utils;

import com.ibm.android.analyzer.common.Log;
import com.ibm.android.analyzer.common.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Records the JVM's used memory and logs the statistics at a fixed interval while running.
 */
public class StatsMonitor {

	private static final String TAG = StatsMonitor.class.getSimpleName();
	private static final int INTERVAL = 60; // in seconds

	private ScheduledExecutorService executor;

	public synchronized void start() {
		executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("StatsMonitor", true));
		// The first run comes one full interval after start, then one every 60 seconds.
		executor.scheduleAtFixedRate(this::logStatistics, INTERVAL, INTERVAL, TimeUnit.SECONDS);
	}

	/**
	 * Ends the monitor and logs the final statistics; does nothing if it is not running.
	 */
	public synchronized void stop() {
		if (executor == null) {
			return;
		}
		// The field is cleared before the last log, so a later start() builds a new executor. The
		// final statistics are logged on the caller's thread.
		executor.shutdownNow();
		executor = null;
		logStatistics();
	}

	private void logStatistics() {
		Runtime runtime = Runtime.getRuntime();
		// Used memory is the heap taken minus the heap free. For example, 512 MB total with 200 MB
		// free records 312 MB.
		Statistics.i().updateMaxUsedMemory(runtime.totalMemory() - runtime.freeMemory());
		Log.i(TAG, Statistics.i().toString());
	}
}
