package com.ibm.android.analyzer.common.utils;

import com.ibm.android.analyzer.common.Log;
import com.ibm.android.analyzer.common.NamedThreadFactory;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProcessOutputReader implements Closeable {
    private static final String TAG = ProcessOutputReader.class.getSimpleName();
    private BufferedReader reader;
    private InputStream inputStream;
    /**
     * A line read that a stopped call left pending; the next call takes its line. Volatile, as
     * calls run on different threads.
     */
    private volatile Future<String> pendingReadLine;

    public ProcessOutputReader(Process process) {
        inputStream = process.getInputStream();
        reader = new BufferedReader(new InputStreamReader(inputStream));
    }

    @Override
    public void close() {
        try {
            // Closes the stream under the reader: the reader's close() would wait for a pending readLine
            inputStream.close();
        } catch (IOException e) {
            //swallow the exception
            Log.w(TAG, "Failed closing buffered reader");
        }
    }

    public String readLine() throws IOException {
        return reader.readLine();
    }

    /**
     * Returns everything read up to and including the first line that fully matches stopPattern,
     * or up to end of stream.
     */
    public String readProcessOutputUntil(String stopPattern, int timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        ExecutorService readProcessUntilService = Executors.newSingleThreadExecutor(new NamedThreadFactory("ReadProcessUntilThread", true));
        ReadProcessUntilRunnable runnable = new ReadProcessUntilRunnable(stopPattern);

        Future<String> result = readProcessUntilService.submit(runnable);
        try {
            return result.get(timeout, timeUnit);
        } catch (Exception e) {
            // Logs the partial output on timeout or failure before rethrowing.
            Log.w(TAG, "process timed out with output: " + runnable.output.toString());
            throw e;
        } finally {
            // Always stops the reader so it does not keep using the shared reader after this
            // returns.
            runnable.stop();
            readProcessUntilService.shutdownNow();
        }
    }

    private class ReadProcessUntilRunnable implements Callable<String> {
        protected String stopPattern;
        protected StringBuilder output = new StringBuilder();
        /**
         * Volatile, as it is written by the caller's thread and read by the executor thread.
         */
        private volatile boolean stopped = false;

        public ReadProcessUntilRunnable(String stopPattern) {
            this.stopPattern = stopPattern;
        }

        public void stop() {
            stopped = true;
        }

        @Override
        public String call() throws Exception {
            String line = null;
            ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("ReadProcessLineThread", true));
            try {
                while (!stopped) {
                    //read on another thread so the wait can time out and the stop flag can be checked again
                    Future<String> readLineFuture = pendingReadLine != null ? pendingReadLine : executor.submit(reader::readLine);
                    pendingReadLine = readLineFuture;
                    while (!stopped) {
                        try {
                            line = readLineFuture.get(10, TimeUnit.SECONDS);
                            pendingReadLine = null;
                            break;
                        } catch (TimeoutException timeoutException) {
                            //expected from time to time just continue on
                        }
                    }

                    // End of stream gives a null line, which adds nothing to the output.
                    if (line != null) {
                        output.append(line + System.lineSeparator());
                    }
                    if (line == null || line.matches(stopPattern)) {
                        stopped = true;
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                //reading was interrupted or the underlying read failed
            } finally {
                executor.shutdownNow();
            }
            return output.toString();
        }
    }
}
