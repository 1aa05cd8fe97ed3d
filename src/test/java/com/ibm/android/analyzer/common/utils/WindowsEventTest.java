/*
 * Exercises a named event wrapper backed by a native library: creating versus opening by name,
 * manual and auto reset, waits that time out, and the name being freed once its last handle is
 * closed.
 */
package com.ibm.android.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.android.analyzer.common.utils.WindowsEvent.EventResetMode;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/**
 * Runs on stubs/kernel32.c, built into target/libkernel32.so.
 */
class WindowsEventTest {

    @Test
    void namedEventsAreCreatedOnceAndOpenedByName() throws Exception {
        // All three handles share one name, so the second constructor's mode and initial state
        // only matter in that it must not create a new event.
        try (WindowsEvent created = new WindowsEvent("Global\\ready", EventResetMode.ManualReset, false);
                WindowsEvent again = new WindowsEvent("Global\\ready", EventResetMode.AutoReset, true);
                WindowsEvent opened = WindowsEvent.openExisting("Global\\ready")) {
            assertTrue(created.getCreated());
            assertFalse(again.getCreated());
            // Opening a name that no handle holds fails, and the message carries error code 2.
            assertEquals("Failed opening existing event with error code: 2",
                    assertThrows(WindowsEvent.WindowsEventOpenException.class, () -> WindowsEvent.openExisting("Global\\unknown")).getMessage());

            // The thread signals through the opened handle after 100 ms, so created.waitOne(5000)
            // returns only once the shared event is set.
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                    opened.setEvent();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            created.waitOne(5000);
            again.waitOne(0); // manual reset: still set
            created.resetEvent();
            long start = System.currentTimeMillis();
            // After resetEvent, a 200 ms wait must time out and take at least 200 ms of wall
            // clock.
            assertThrows(TimeoutException.class, () -> created.waitOne(200));
            assertTrue(System.currentTimeMillis() - start >= 200);
        }
    }

    @Test
    void anAutoResetEventClearsAfterOneWait() throws Exception {
        try (WindowsEvent event = new WindowsEvent("auto", EventResetMode.AutoReset, true)) {
            // Created signalled, the first zero-timeout wait succeeds and the auto reset clears
            // the event, so the next wait times out.
            event.waitOne(0);
            assertThrows(TimeoutException.class, () -> event.waitOne(0));
            event.setEvent();
            event.waitOne(0);
            assertThrows(TimeoutException.class, () -> event.waitOne(50));
        }
        // the last handle closed, the name is free again
        try (WindowsEvent event = new WindowsEvent("auto", EventResetMode.AutoReset, false)) {
            // The initial state is false here, and getCreated being true shows the earlier event
            // went away with its handle.
            assertTrue(event.getCreated());
        }
    }
}
