package com.ibm.android.analyzer.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A class consisting primarily of static utils that create {@link ExecutorService ExecutorServices}.
 *
 */
public class Executors {

    /**
     * Creates a thread pool that blocks when too many tasks are enqueued.
     * <p>
     * This functions just like java.util.concurrent.Executors#newFixedThreadPool(int) with the
     * supplied number of threads - unless the number of tasks enqueued is more than twice the
     * number of threads. At this point the {@link ExecutorService#execute(Runnable)} method will
     * block until a full queue decreases back to a manageable size.
     *
     * @param threads The number of threads to process work as well as the size of the queue of jobs
     *                ready to be processed
     * @param threadName the name to use for every thread in this pool
     * @return An ExecutorService that will block if overwhelmed by too many tasks to process them all
     */
    public static ExecutorService newBlockingThreadPoolExecutor(int threads, String threadName) {
        final long KEEP_ALIVE_TIME = 5000;
        // ensure that tasks don't accumulate indefinitely, which would cause memory pressure
        final int maxQueuedJobs = threads;
        // Lets idle core threads exit after KEEP_ALIVE_TIME (5 s), since core and max sizes are
        // equal.
        final boolean allowCoreThreadTimeOut = true;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS,
                new AlwaysBlockingQueue<Runnable>(maxQueuedJobs, allowCoreThreadTimeOut),
                new NamedThreadFactory(threadName, true));
        executor.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
        return executor;
    }
}
