/*
 * Checks a one-shot timer that runs its task once after a delay. The test expects start to refuse
 * while a countdown is pending, the task to fire exactly once, and stop to cancel a pending run so
 * that it never fires.
 */
package com.ibm.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CountdownTimerTest {

    @Test
    void runsOnceAfterTheDelayAndStopCancels() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        CountdownTimer timer = new CountdownTimer(runs::incrementAndGet, 200, TimeUnit.MILLISECONDS);

        // The second start returns false because the 200 ms countdown is still pending. At 100 ms
        // the task has not run, and by 500 ms it has run once.
        assertTrue(timer.start());
        assertFalse(timer.start());
        Thread.sleep(100);
        assertEquals(0, runs.get());
        Thread.sleep(400);
        assertEquals(1, runs.get());

        // After the task fires, start is accepted again. Stop returns true only while a countdown
        // is pending. After two cancelled countdowns and 400 ms more, the count is still 1.
        assertTrue(timer.start());
        assertTrue(timer.stop());
        assertFalse(timer.stop());
        assertTrue(timer.start());
        assertTrue(timer.stop());
        Thread.sleep(400);
        assertEquals(1, runs.get());
    }
}
