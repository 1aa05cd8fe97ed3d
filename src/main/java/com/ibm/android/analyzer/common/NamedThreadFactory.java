package com.ibm.android.analyzer.common;

import java.util.concurrent.ThreadFactory;

/**
 * A {@link ThreadFactory} that names the threads it creates
 *
 */
public class NamedThreadFactory implements ThreadFactory {

    /** The name to give each thread created by this factory */
    private String threadName;
    /** true if this factory creates daemon threads; false otherwise */
    private boolean createDaemons;

    public NamedThreadFactory(String threadName) {
        this(threadName, false);
    }

    public NamedThreadFactory(String threadName, boolean createDaemons) {
        this.threadName = threadName;
        this.createDaemons = createDaemons;
    }


    /**
     * Constructs a new {@code Thread}.
     * <p>
     * Greater control over the Thread can be obtained by implementing this method. For example, a
     * {@code ThreadFactory} could be written to create threads with names that match a pattern.
     *
     * @param r a runnable to be executed by the new thread instance
     * @return a new thread that will execute the given {@code Runnable}
     */
    @Override
    public Thread newThread(Runnable r) {
        // Every thread from this factory gets the same name; no counter is appended.
        Thread thread = new Thread(r, this.threadName);
        thread.setDaemon(createDaemons);
        return thread;
    }
}
