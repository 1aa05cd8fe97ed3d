package com.ibm.android.analyzer.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A Wrapper class for putting output into a queue.
 *
 */
public class OutputQueue {

    /** The name of the thread processing output */
    private static final String THREAD_NAME = "OutputThread";
    private static ExecutorService outMessageExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(THREAD_NAME, true));

    /** milliseconds to wait for flushes */
    private static final int FLUSH_WAIT = 5000;

    public static void out(String what) {
        Runnable command = new OutputQueueRunnable(what);
        if (outMessageExecutor == null || outMessageExecutor.isShutdown()) {
            // After a flush, output is printed synchronously on the caller's thread.
            command.run();
        } else {
            outMessageExecutor.execute(command);
        }
    }

    public static void flush() {
        if (outMessageExecutor == null) return;

        try {
            outMessageExecutor.shutdown();
            if (outMessageExecutor.awaitTermination(FLUSH_WAIT, TimeUnit.MILLISECONDS)) {
                // Set to null only when all queued output finished within 5 s.
                outMessageExecutor = null;
            }
        } catch (InterruptedException e) {
            // ignore: don't care
        }

    }

    /**
     * A runnable used to handle output to standard out.
     */
    private static final class OutputQueueRunnable implements Runnable {
        private final String what;

        private OutputQueueRunnable(String what) {
            this.what = what;
        }

        @Override
        public void run() {
            System.out.println(what);
        }
    }
}
