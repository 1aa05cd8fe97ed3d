package com.ibm.android.analyzer.common.utils;

public class ManualResetEvent {
    private final Object monitor = new Object();
    /**
     * Volatile, so the fast check without the lock in waitOne sees the latest set().
     */
    private volatile boolean isSet = false;

    public ManualResetEvent(boolean isSet) {
        this.isSet = isSet;
    }

    // Blocks the current thread until the event is set or the thread is
    // interrupted in some cases. If the event is set, this returns immediately.
    // If the thread is interrupted while waiting for the event to be set, an
    // exception is thrown.
    public void waitOne() throws InterruptedException {
        if (isSet) {
            return;
        }

        synchronized (monitor) {
            while (!isSet) {
                monitor.wait();
            }
        }
    }

    // Blocks the current thread until either:
    // 1. The event is set.
    // 2. The specified timeout has elapsed.
    // 3. The thread is interrupted in some cases.
    // Returns true if the event is set, false otherwise.
    // If the event is already set, this returns true.
    // If the specified timeout is zero milliseconds, this returns false.
    // If the thread is interrupted while waiting for the event to be set, an
    // exception is thrown.
    public boolean waitOne(long timeoutMilliseconds) throws InterruptedException {
        if (isSet) {
            return true;
        }

        if (timeoutMilliseconds == 0) {
            return false;
        }

        synchronized (monitor) {
            // Recomputes the time left after each wakeup, since wait can return early or
            // spuriously.
            long start = System.currentTimeMillis();
            while (!isSet) {
                long timeElapsed = System.currentTimeMillis() - start;
                if (timeElapsed >= timeoutMilliseconds) {
                    break;
                }

                // Always positive here, because the check above breaks once the timeout has
                // passed.
                long timeout = timeoutMilliseconds - timeElapsed;
                monitor.wait(timeout);
            }

            return isSet;
        }
    }

    // Blocks the current thread until the event is set. If the event is set,
    // this returns immediately. If the thread is interrupted while waiting for
    // the event to be set, this swallows the interrupted exception.
    public void waitOneNoException() {
        try {
            waitOne();
        } catch (InterruptedException ex) {
        }
    }

    // Blocks the current thread until:
    // 1. The event is set.
    // 2. The specified timeout has elapsed.
    // Returns true if the event is set. If this is called with a zero
    // millisecond timeout and the event is not already set, this returns false.
    // If the thread is interrupted while waiting for the event to be set, this
    // swallows the interrupted exception and returns true if the event is
    // set or false otherwise.
    public boolean waitOneNoException(long timeoutMilliseconds) {
        try {
            return waitOne(timeoutMilliseconds);
        } catch (InterruptedException ex) {
            return isSet;
        }
    }

    public void set() {
        synchronized (monitor) {
            isSet = true;
            monitor.notifyAll();
        }
    }

    /**
     * Waits about 10 ms before clearing, so threads woken by a set() just before can still see it
     * set.
     */
    public void reset() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        synchronized (monitor) {
            isSet = false;
        }
    }
}
