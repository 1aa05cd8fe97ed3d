/*
 * Checks the blocking pool from Executors, with one thread and a queue of one. A third task makes
 * its submitter wait instead of being rejected. Every task runs once room appears, and the idle
 * thread then ends.
 */
package com.ibm.android.analyzer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ExecutorsTest {

    @Test
    void submitterBlocksWhileTheQueueIsFullThenEveryTaskRunsAndIdleThreadsEnd() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newBlockingThreadPoolExecutor(1, "worker");
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger done = new AtomicInteger();
        // The first task holds the only worker on the latch for up to 5 s, so the next task stays
        // in the queue.
        pool.submit(() -> release.await(5, TimeUnit.SECONDS));
        pool.execute(done::incrementAndGet); // fills the queue of one
        Thread submitter = new Thread(() -> pool.execute(done::incrementAndGet));
        submitter.start();
        // Polls for up to 2 s until the submitter parks inside the queue's put, which shows as
        // WAITING.
        for (int i = 0; i < 100 && submitter.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(20);
        }
        assertEquals(Thread.State.WAITING, submitter.getState());

        release.countDown();
        submitter.join(5000);
        for (int i = 0; i < 100 && done.get() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, done.get());
        // the keep-alive time is 5 s
        for (int i = 0; i < 80 && pool.getPoolSize() > 0; i++) {
            Thread.sleep(100);
        }
        // The pool size reaching 0 shows that even its last thread ends once idle. Polling goes up
        // to 80 × 100 ms = 8 s.
        assertEquals(0, pool.getPoolSize());
        pool.shutdown();
        assertTrue(pool.awaitTermination(1, TimeUnit.SECONDS));
    }
}
