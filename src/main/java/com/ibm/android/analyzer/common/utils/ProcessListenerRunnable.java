package com.ibm.android.analyzer.common.utils;

import com.ibm.android.analyzer.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class ProcessListenerRunnable<T> implements Runnable {

    private final int SLEEP_TIME = 100;
    private volatile boolean running;
    private ProcessFactory processFactory;
    private ProcessOutputLineHandler<T> processOutputHandler;
    private List<ProcessOutputListener<T>> listeners;
    private final ManualResetEvent initEvent = new ManualResetEvent(false);
    private final String TAG = getClass().getSimpleName();
    private boolean destroyOnExit = false;

    /**
     * @param processFactory       creates the process whose output is read
     * @param processOutputHandler this is a function which given a line of string returns some object
     *                             T. This is used to turn a line into an object with more meaning when given to the listeners.
     * @param listeners            listeners can be notified asynchronously that data is received
     * @param destroyOnExit        destroy the process on exit.
     */
    public ProcessListenerRunnable(ProcessFactory processFactory,
                                   ProcessOutputLineHandler<T> processOutputHandler,
                                   List<ProcessOutputListener<T>> listeners,
                                   boolean destroyOnExit) {
        this.running = true;
        this.processFactory = processFactory;
        this.processOutputHandler = processOutputHandler;
        this.listeners = listeners;
        this.destroyOnExit = destroyOnExit;
    }

    public ManualResetEvent getInitEvent() {
        return initEvent;
    }

    @Override
    public void run() {
        listenToProcess();
    }

    public void stop() {
        running = false;
    }

    private void listenToProcess() {
        Process process = null;
        byte[] buffer = new byte[4096];
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            process = processFactory.createProcess();
            try (InputStream is = process.getInputStream();) {

                // Set after the stream is opened, so waiters know the process exists before
                // reading starts.
                initEvent.set();
                int count = 0;
                Log.t(TAG, "Starting process reader loop");
                while (running) {
                    if (is.available() > 0) {
                        count = is.read(buffer);

                        //the data could contain partial lines
                        out.write(buffer, 0, count);
                    } else {
                        if (out.size() > 0) {
                            //no more input available right now, so process what has been collected
                            String data = out.toString(StringUtils.UTF8.name());
                            //keep last bit of data if it is not complete
                            boolean endLastLine = !data.endsWith("\r\n");
                            // Lines are split only on CRLF; output using bare LF comes through as
                            // one line.
                            String[] lines = data.split("\r\n");
                            for (int i = 0; i < (endLastLine ? lines.length - 1 : lines.length); i++) {
                                String line = lines[i];
                                line = line.trim();
                                if (!StringUtils.isNullOrWhitespace(line)) {
                                    T d = processOutputHandler.getDataFromLine(line);
                                    for (ProcessOutputListener<T> listener : listeners) {
                                        listener.onDataReceived(d);
                                    }
                                }
                            }
                            // Clears the buffer, then puts back only the unfinished tail, the bytes after
                            // the last CRLF as read, so a character split between reads stays whole.
                            byte[] bytes = out.toByteArray();
                            out.reset();
                            if (endLastLine) {
                                int tailStart = bytes.length;
                                while (tailStart > 0 && !(tailStart > 1 && bytes[tailStart - 2] == '\r' && bytes[tailStart - 1] == '\n')) {
                                    tailStart--;
                                }
                                out.write(bytes, tailStart, bytes.length - tailStart);
                            }
                        } else {
                            // Polls with available() and a short sleep instead of blocking on
                            // read, so stop() is noticed within about 100 ms.
                            Thread.sleep(SLEEP_TIME);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "Exited with exception: " + e.getMessage());
        } finally {
            //cleanup our process
            if (process != null && destroyOnExit) {
                process.destroy();
            }
        }
    }

    public interface ProcessOutputLineHandler<T> {
        /**
         * @param line a line of process output
         * @return return an consumable of this line of output
         */
        T getDataFromLine(String line);
    }

    public interface ProcessOutputListener<T> {
        void onDataReceived(T data);

        void clear();
    }

    public interface ProcessFactory {
        Process createProcess();
    }
}
