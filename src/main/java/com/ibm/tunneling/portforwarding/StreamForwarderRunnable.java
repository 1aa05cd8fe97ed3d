/*
 * Copies bytes from one stream to another on its own thread until end of input or an I/O failure.
 * It records why it stopped in a status, which the owning SocketForwarder reads when closing. Two
 * instances are paired, one per direction. When one ends, it marks itself closed and calls the
 * forwarder's close(), which shuts both sockets, and the partner's resulting I/O exception is
 * logged as expected instead of as an error.
 */
package com.ibm.tunneling.portforwarding;

import com.ibm.android.analyzer.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamForwarderRunnable implements Runnable {

    /**
     * read blocks until at least one byte arrives, so len is either -1 or 1 to 4096.
     */
    private static final int BUFFER_SIZE = 4096;

    protected SocketForwarder socketForwarder;
    private String TAG = getClass().getSimpleName();
    protected StreamForwarderRunnable pairedConnection;
    protected volatile boolean closed = false;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    /**
     * Null until run() starts, so close() may see null for a thread that has not begun.
     */
    protected volatile Status status;
    /**
     * Only this runnable's thread writes it; volatile so close(), running on another thread, reads
     * the latest count.
     */
    private volatile long totalBytesForwarded;

    public enum Status {
        OPEN,
        INPUT_STREAM_CLOSED,
        CLOSED_BY_PAIRED_CONNECTION,
        INPUT_STREAM_ERROR,
        OUTPUT_STREAM_ERROR
    }

    public StreamForwarderRunnable(SocketForwarder socketForwarder, InputStream inputStream, OutputStream outputStream) {
        this.socketForwarder = socketForwarder;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public void setPairedConnection(StreamForwarderRunnable pairedConnection) {
        this.pairedConnection = pairedConnection;
    }

    @Override
    public void run() {
        status = Status.OPEN;
        totalBytesForwarded = 0;

        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        try {
            while (true) {
                try {
                    // Marking the status before rethrowing lets close() tell which side failed.
                    len = inputStream.read(buffer);
                } catch (IOException e) {
                    status = Status.INPUT_STREAM_ERROR;
                    throw e;
                }
                if (len == -1) {
                    status = Status.INPUT_STREAM_CLOSED;
                    Log.i(TAG, "Connection closed by peer");
                    break;
                }
                try {
                    outputStream.write(buffer, 0, len);
                    // Each chunk is flushed so that no data waits in the output stream between
                    // reads.
                    outputStream.flush();
                } catch (IOException e) {
                    status = Status.OUTPUT_STREAM_ERROR;
                    throw e;
                }
                totalBytesForwarded += len;
            }
        } catch (IOException e) {
            // Expected exception if the connection pair is closed
            if (pairedConnection != null && pairedConnection.closed) {
                // The partner sets its closed flag before calling close(), so the flag is already
                // true by the time the socket close makes this thread's I/O fail.
                Log.i(TAG, "Expected exception. Status = " + status + ". Exception: " + e);
                status = Status.CLOSED_BY_PAIRED_CONNECTION;
            } else {
                Log.e(TAG, "Reading/Writing failed. Status = " + status, e);
            }
        }

        // Set before calling close() so that the partner thread, which fails once the sockets
        // close, sees it.
        closed = true;
        // Both runnables call this, and the forwarder's close() does its work only on the first
        // call.
        socketForwarder.close();
    }

    public Status getStatus() {
        return status;
    }

    public long getTotalBytesForwarded() {
        return totalBytesForwarded;
    }
}
