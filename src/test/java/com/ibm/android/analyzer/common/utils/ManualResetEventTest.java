/*
 * Checks a manual-reset event. waitOne blocks until another thread sets it. The event stays
 * signalled for later waits until reset, and a timed wait on an unset event returns false after
 * its timeout.
 */
package com.ibm.android.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ManualResetEventTest {

    @Test
    void waitsUntilSetStaysSetUntilReset() throws InterruptedException {
        ManualResetEvent event = new ManualResetEvent(false);
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            event.set();
        }).start();
        long start = System.currentTimeMillis();
        event.waitOne();
        assertTrue(System.currentTimeMillis() - start >= 90);
        // A zero timeout reports the current state without waiting.
        assertTrue(event.waitOne(0));

        event.reset();
        start = System.currentTimeMillis();
        assertFalse(event.waitOne(100));
        assertTrue(System.currentTimeMillis() - start >= 100);
        assertFalse(event.waitOne(0));
    }
}
