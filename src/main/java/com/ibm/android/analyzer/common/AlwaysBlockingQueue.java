package com.ibm.android.analyzer.common;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A bounded work queue whose offer() waits for room instead of refusing, so a
 * {@link ThreadPoolExecutor} using it blocks the submitter while the queue is full.
 */
public class AlwaysBlockingQueue<E> extends LinkedBlockingQueue<E> {
    private static final long serialVersionUID = 1L;

    /**
     * @param capacity               the most tasks held before offer() waits
     * @param allowCoreThreadTimeOut the pool's own setting, which a queue cannot apply: the pool
     *                               is given it too (see Executors)
     */
    public AlwaysBlockingQueue(int capacity, boolean allowCoreThreadTimeOut) {
        super(capacity);
    }

    /**
     * ThreadPoolExecutor queues a task through offer(). Waiting here instead of returning false
     * means a full queue never reaches the rejection handler.
     */
    @Override
    public boolean offer(E e) {
        try {
            put(e);
            return true;
        } catch (InterruptedException ex) {
            // On interrupt, the flag is restored and false is returned, so the pool rejects the
            // task.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
