/*
 * Moves bytes from one stream to another on its own thread until end of input or an I/O failure,
 * then closes the owning TcpSocketForward. The status it leaves is what TcpSocketForward turns
 * into a closure reason string. Two paired instances cover the two directions. The partner's
 * closed flag decides whether a failed read or write is logged as expected, because the other
 * direction already shut the sockets, or as an error.
 */
package com.ibm.tunneling.portforwarding;

import com.ibm.android.analyzer.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TcpForwardRunnable implements Runnable {

    /**
     * Each pass moves between 1 and 4096 bytes, since read blocks until data arrives or returns -1
     * at end of input.
     */
    private static final int BUFFER_SIZE = 4096;

    protected TcpSocketForward tcpSocketForward;
    private String TAG = getClass().getSimpleName();
    protected TcpForwardRunnable pairedConnection;
    protected volatile boolean closed = false;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    /**
     * Stays null until run() begins, which close() can observe if this thread has not started yet.
     */
    protected volatile Status status;
    /**
     * Written only on this runnable's thread; volatile so close() on the partner's thread sees the
     * current total.
     */
    private volatile long totalBytesForwarded;

    public enum Status {
        OPEN,
        CLOSED_BY_PEER,
        CLOSED_BY_PAIRED_CONNECTION,
        INPUT_STREAM_ERROR,
        OUTPUT_STREAM_ERROR
    }

    public TcpForwardRunnable(TcpSocketForward tcpSocketForward, InputStream inputStream, OutputStream outputStream) {
        this.tcpSocketForward = tcpSocketForward;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public void setPairedConnection(TcpForwardRunnable pairedConnection) {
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
                    len = inputStream.read(buffer);
                } catch (IOException e) {
                    // The status names the failing stream before the exception reaches the outer
                    // handler.
                    status = Status.INPUT_STREAM_ERROR;
                    throw e;
                }
                if (len == -1) {
                    // End of input from the peer ends the loop normally, with no exception.
                    status = Status.CLOSED_BY_PEER;
                    Log.i(TAG, "Connection closed by peer");
                    break;
                }
                try {
                    outputStream.write(buffer, 0, len);
                    // Flushing after every write passes each chunk on at once.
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
                // The partner sets its closed flag before calling close(), so a failure caused by
                // that close finds the flag already set.
                status = Status.CLOSED_BY_PAIRED_CONNECTION;
                Log.i(TAG, "Expected exception: " + e);
            } else {
                Log.e(TAG, "Reading/Writing failed", e);
            }
        }

        // Must precede the close() call so that the partner thread, failing after the sockets
        // close, sees this runnable as closed.
        closed = true;
        // Reached from both runnables; TcpSocketForward.close() acts only on the first call.
        tcpSocketForward.close();
    }

    public Status getStatus() {
        return status;
    }

    public long getTotalBytesForwarded() {
        return totalBytesForwarded;
    }
}
