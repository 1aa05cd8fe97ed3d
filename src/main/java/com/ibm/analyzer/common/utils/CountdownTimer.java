package com.ibm.analyzer.common.utils;

import com.ibm.android.analyzer.common.NamedThreadFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One-shot timer: start() schedules the command once after the delay; a second start() is refused
 * until the run begins or stop() is called.
 */
public class CountdownTimer {

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledFuture;
    private Runnable command;
    private int delay;
    private TimeUnit unit;

    public CountdownTimer(Runnable command, int delay, TimeUnit unit) {
        this.command = command;
        this.delay = delay;
        this.unit = unit;
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("CountdownTimer", true));
        // With nothing scheduled the thread ends after a minute, so a timer no longer used leaves none behind
        executor.setKeepAliveTime(1, TimeUnit.MINUTES);
        executor.allowCoreThreadTimeOut(true);
        executor.setRemoveOnCancelPolicy(true);
        this.executor = executor;
    }

    public synchronized boolean start() {
        if (scheduledFuture != null) {
            return false;
        }

        this.scheduledFuture = executor.schedule(this::runCommand, delay, unit);
        return true;
    }

    public synchronized boolean stop() {
        if (scheduledFuture != null) {
            // false lets a command that has already begun finish; clearing the field allows a new
            // start() right away.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
            return true;
        }

        return false;
    }

    private synchronized void runCommand() {
        // A run that stop() cancelled while it waited for the lock finds no future, or a new one
        // not due yet, and does nothing.
        if (scheduledFuture == null || scheduledFuture.getDelay(TimeUnit.NANOSECONDS) > 0) {
            return;
        }
        // Cleared before running so the command itself, or a later caller, can start() the timer
        // again.
        scheduledFuture = null;
        command.run();
    }
}
