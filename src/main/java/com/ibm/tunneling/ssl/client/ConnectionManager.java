/*
 * Keeps up to connectionCount tunnel connections open to the server. start() runs a loop on the
 * calling thread that asks sslClient for new SocketForwarders until the target count is reached,
 * then sleeps on a condition until a forwarder closes or stop() is called. EventHandler removes
 * closed forwarders from the shared concurrent map and signals the loop so it refills the slot.
 * Failed attempts start a countdown that calls stop() if no connection succeeds in time. Once the
 * loop ends, start() closes every forwarder and releases the running lock, which lets
 * awaitClosed() return.
 */
package com.ibm.tunneling.ssl.client;

import com.ibm.analyzer.common.utils.CountdownTimer;
import com.ibm.android.analyzer.common.Log;
import com.ibm.android.analyzer.common.utils.Environment;
import com.ibm.tunneling.portforwarding.SocketForwarder;
import com.ibm.tunneling.portforwarding.SocketForwarderEventHandler;
import com.ibm.tunneling.utils.Statistics;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

/**
 * Manages tunnel connections to the specified tunnel server.
 *
 */
public class ConnectionManager {
	public final static String TAG = ConnectionManager.class.getSimpleName();
	
	/**
	 * Pause after a failed attempt, read from configuration with a default of 1 second; a signal
	 * can end the pause early.
	 */
	private static final int CONNECTION_ERROR_SLEEP_TIME =
		Environment.readIntProperty("ConnectionErrorSleepTime", 1); // in seconds
	/**
	 * Bounds each lock attempt and condition wait, so the loop re-checks its state even if a
	 * signal is missed.
	 */
	private static final int LOCK_WAIT_TIME = 10;               // in seconds
	/**
	 * Countdown length used before any connection has ever succeeded, default 300 seconds.
	 */
	private static final int INITIAL_CONNECTION_TIMEOUT =
		Environment.readIntProperty("InitialConnectionTimeout", 300); // in seconds
	
	/**
	 * Countdown length used once a first connection has succeeded, default 1800 seconds.
	 */
	private static final int CONNECTION_TIMEOUT =
		Environment.readIntProperty("ConnectionTimeout", 1800); // in seconds
	
	/**
	 * After the first connection, a failure is reported only once more than this many attempts in
	 * a row have failed (default 3).
	 */
	private static final int CONSECUTIVE_ERROR_COUNT =
		Environment.readIntProperty("ConsecutiveErrorCount", 3);
	
	/**
	 * Chooses which countdown length and which success and error messages apply.
	 */
	boolean establishedFirstConnection = false;
	/**
	 * Volatile because stop() is called from other threads, including the countdown timer's
	 * callback.
	 */
	volatile boolean stopped = false;
	int connectionCount;
	SslClient sslClient;
	ReentrantLock monitor = new ReentrantLock();
	Condition condition = monitor.newCondition();
	// Held by the thread in start() until its forwarders are closed, so awaitClosed can wait for it.
	ReentrantLock running = new ReentrantLock();
	CountdownTimer disconnectionTimer = null;
	EventHandler eventHandler = new EventHandler();
	/**
	 * Keyed by forwarder index; concurrent because EventHandler removes entries from forwarder
	 * threads while start() iterates and inserts.
	 */
	Map<Integer, SocketForwarder> socketForwarders = new ConcurrentHashMap<Integer, SocketForwarder>();
	private int consecutiveErrors = 0;

	public ConnectionManager(SslClient sslClient, int connectionCount) {
		this.sslClient = sslClient;
		this.connectionCount = connectionCount;
	}

	public void start()
	{
		running.lock();
		// Limits logging to one error message per streak of failures; once set, the next success
		// logs a reconnect message.
		boolean errorPrinted = false;
		
		try {
			while (!stopped) {

				// Re-evaluated on every pass; after stop() sets connectionCount to 0, this branch
				// is never taken again.
				if (socketForwarders.size() < connectionCount) { // need to create connections...
					SocketForwarder socketForwarder = null;
					try {
						socketForwarder = sslClient.startConnectionThreads(eventHandler);

						if (!establishedFirstConnection)
							Log.out(TAG, Messages.getString("ConnectionManager.ConnectionSuccessful"));
						else if (errorPrinted)
							Log.out(TAG, Messages.getString("ConnectionManager.ReconnectSuccessful"));

						// A success cancels any pending countdown so the shutdown deadline starts
						// fresh on the next failure.
						stopCountdown();
						consecutiveErrors = 0;
						errorPrinted = false;
						
						establishedFirstConnection = true;
						socketForwarders.put(socketForwarder.getIndex(), socketForwarder);
						Statistics.i().setCurrentConnectionCount(socketForwarders.size());
					} catch (TunnelConnectionException e) {
						// Failures that happen after stop() are neither counted nor reported; the
						// loop then exits.
						if (!stopped) {
							consecutiveErrors += 1;
							
							// Before the first connection, only the first failure of a streak is
							// printed. Afterwards, with connectionCount 5 (5 / 2 = 2) and the
							// default threshold 3, printing waits for the fourth failure in a row
							// while 0 or 1 forwarders are open.
							if (!establishedFirstConnection) {
								if (!errorPrinted) {
									errorPrinted = true;
									ErrorHandler.printErrorMessage(e);
								}
							} else if (socketForwarders.size() < connectionCount / 2 &&
									   consecutiveErrors > CONSECUTIVE_ERROR_COUNT &&
									   !errorPrinted) {
								errorPrinted = true;
								ErrorHandler.printErrorMessage(e);
							}

							// Does nothing if a countdown is already running, so the deadline is
							// measured from the first failure of the streak.
							startCountdown();
							waitForSignal(CONNECTION_ERROR_SLEEP_TIME);
						}
					}
				} else { // no need to create more connections...
					stopCountdown();
					// Sleeps until a forwarder closes, stop() signals, or the bounded wait runs
					// out.
					waitForSignal();
				}
			}
		} catch (InterruptedException e) {
		}
		
		// Reached after stop() or an interrupt; the exit advice is printed only if no connection
		// ever succeeded.
		if (!establishedFirstConnection) {
			ErrorHandler.printExitMessage();
		}
		
		// Set before closing so that EventHandler callbacks triggered by close() do not signal.
		stopped = true;
		for (SocketForwarder t : socketForwarders.values())
			t.close();

		// Iterating a ConcurrentHashMap tolerates removals made by close callbacks; clear()
		// removes whatever is left.
		socketForwarders.clear();
		Statistics.i().setCurrentConnectionCount(socketForwarders.size());
		// Releasing this lock lets a waiting awaitClosed() return.
		running.unlock();
	}

	/**
	 * Connection loop that can run on its own thread. In addition to the
	 * disconnection timer it logs a warning while no connection can be established.
	 */
	private class ConnectionManagerRunnable implements Runnable {
		/**
		 * Separate timers from the outer class's fields. Unlike start(), run() treats a null
		 * forwarder as a failed attempt and uses a plain sleep that no signal can wake.
		 */
		CountdownTimer disconnectionTimer = null;
		CountdownTimer warningTimer = null;
		
		@Override
		@SneakyThrows
		public void run() {
			EventHandler eventHandler = new EventHandler();
			
			try {
				while (!stopped) {

					if (socketForwarders.size() < connectionCount) { // need to create connections...
						SocketForwarder socketForwarder = sslClient.startConnectionThreads(eventHandler);
						
						if (socketForwarder == null) {
							startCountdown();
							if (!stopped)
								Thread.sleep(TimeUnit.SECONDS.toMillis(CONNECTION_ERROR_SLEEP_TIME));
						} else {
							if (!establishedFirstConnection)
								Log.out(TAG, "Successfully connected to tunnel server");
							
							stopCountdown();
							establishedFirstConnection = true;
							socketForwarders.put(socketForwarder.getIndex(), socketForwarder);
							Statistics.i().setCurrentConnectionCount(socketForwarders.size());
						}
					} else { // no need to create more connections...
						stopCountdown();
						waitForSignal();
					}
				}
			} catch (InterruptedException e) {
			}
			
			stopped = true;
			for (SocketForwarder t : socketForwarders.values())
				t.close();
			
			socketForwarders.clear();
			Statistics.i().setCurrentConnectionCount(socketForwarders.size());
		}
		
		private void stopCountdown() {
			if (disconnectionTimer != null) {
				disconnectionTimer.stop();
				disconnectionTimer = null;
			}
			
			if (warningTimer != null) {
				warningTimer.stop();
				warningTimer = null;
			}
		}
		
		/**
		 * Starts the aborting countdown plus a second timer that only logs a warning and does not
		 * stop anything.
		 */
		private void startCountdown() {
			if (disconnectionTimer != null)
				return;
			
			final int timeout = establishedFirstConnection ? CONNECTION_TIMEOUT : INITIAL_CONNECTION_TIMEOUT;
			disconnectionTimer = new CountdownTimer(() -> {
				Log.out(TAG, MessageFormat.format("Error: Failed to establish a connection after more than {0} seconds. Aborting.", timeout));
				stop();
			}, timeout, TimeUnit.SECONDS);
			disconnectionTimer.start();
			warningTimer = new CountdownTimer(() -> {
				Log.out(TAG, MessageFormat.format("Warning: Failed to establish a connection after {0} seconds", CONSECUTIVE_ERROR_COUNT));
			}, CONSECUTIVE_ERROR_COUNT, TimeUnit.SECONDS);
			warningTimer.start();
		}
	}
	
	/**
	 * Resetting the field to null lets the next startCountdown() create a new timer.
	 */
	private void stopCountdown() {
		if (disconnectionTimer != null) {
			disconnectionTimer.stop();
			disconnectionTimer = null;
		}
	}

	/**
	 * Starts a timer when an error occurs while establishing a connection.
	 * If no connections can be established for a certain amount of time,
	 * the tunnel will be shut down.
	 */
	private void startCountdown() {
		if (disconnectionTimer != null)
			return;

		// For example, a failure before any connection schedules an abort after 300 seconds; a
		// failure after one schedules it after 1800 seconds.
		final int timeout = establishedFirstConnection ? CONNECTION_TIMEOUT : INITIAL_CONNECTION_TIMEOUT;
		disconnectionTimer = new CountdownTimer(() -> {
			Log.out(TAG, MessageFormat.format(Messages.getString("ConnectionManager.Aborting"), timeout));
			// Runs on the timer's thread; stop() wakes the loop so it can exit and clean up.
			stop();
		}, timeout, TimeUnit.SECONDS);
		disconnectionTimer.start();
	}

	public void stop() {
		stopped = true;
		// Zero makes the loop's size check fail, so no new connections are attempted while
		// shutdown proceeds.
		connectionCount = 0;
		signal();
	}

	/**
	 * Waits up to LOCK_WAIT_TIME seconds for start() to close its forwarders after stop(); returns
	 * at once on the thread that ran start().
	 */
	public void awaitClosed() {
		try {
			// ReentrantLock lets the thread running start() acquire this lock immediately. If
			// start() never ran, the lock is free and the call returns at once; otherwise it gives
			// up after LOCK_WAIT_TIME without reporting it.
			if (running.tryLock(LOCK_WAIT_TIME, TimeUnit.SECONDS))
				running.unlock();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	private void waitForSignal() throws InterruptedException {
		waitForSignal(LOCK_WAIT_TIME);
	}

	/**
	 * Can block for up to twice `time`: once to get the lock, then once in await(), which releases
	 * the monitor while waiting. A timeout simply returns and the loop re-checks its state.
	 */
	private void waitForSignal(int time) throws InterruptedException {
		try {
			if (monitor.tryLock(time, TimeUnit.SECONDS))
				condition.await(time, TimeUnit.SECONDS);
		} finally {
			// The lock may not be held if tryLock timed out, so unlock is guarded.
			if (monitor.isHeldByCurrentThread())
				monitor.unlock();
		}
	}

	/**
	 * A signal sent while the loop is not waiting is lost; the bounded waits make the loop
	 * re-check anyway.
	 */
	private void signal() {
		try {
			if (monitor.tryLock(LOCK_WAIT_TIME, TimeUnit.SECONDS))
				condition.signal();
		} catch (InterruptedException e) {
			// If interrupted while waiting for the lock, returns without signalling; the finally
			// block still runs.
			return;
		} finally {
			if (monitor.isHeldByCurrentThread())
				monitor.unlock();
		}
	}

	private class EventHandler implements SocketForwarderEventHandler {

		@Override
		public void onSocketForwarderClosed(
				SocketForwarder socketForwarder,
				ClosureReason reason) {

			// Freeing the index slot makes the size drop below connectionCount, so the loop opens
			// a replacement.
			socketForwarders.remove(socketForwarder.getIndex());
			Statistics.i().setCurrentConnectionCount(socketForwarders.size());
			Statistics.i().increaseConnectionsClosed(reason.toString());
			
			// No signal is sent during shutdown, because start() is already closing forwarders.
			if (!stopped)
				signal();
		}
	}
}
