/*
 * Joins a client socket and a forwarding socket, copying bytes each way on two threads, and closes
 * both sockets once either direction stops. start() obtains the streams, pairs two
 * TcpForwardRunnable objects and starts their threads. The first runnable to end calls close().
 * close() derives a reason string from both runnables' statuses, reports byte totals to Statistics
 * and closes both sockets. That close makes the other runnable's I/O fail, and its later close()
 * call returns at once.
 */
package com.ibm.tunneling.portforwarding;

import com.ibm.android.analyzer.common.Log;
import com.ibm.tunneling.utils.Statistics;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Opens a channel between a 'client' socket and a 'forwarding' socket,
 * and exchanges data between them.
 */
public class TcpSocketForward implements Closeable {
    /**
     * Set in the constructor to the runtime class's simple name with the index, e.g.
     * "TcpSocketForward (5)".
     */
    protected String TAG = null;
    protected Socket clientSocket;
    protected Socket forwardingSocket;
    /**
     * True only once start() holds all four streams; close() uses it to decide whether to log the
     * "stopped" line.
     */
    protected boolean forwardingActive = false;
    /**
     * Set at the end of close() so later calls return immediately.
     */
    protected boolean didCleanUp = false;
    private TcpForwardRunnable clientToForwardRunnable;
    private TcpForwardRunnable forwardToClientRunnable;
    protected TcpForwardEventHandler eventHandler;
    /**
     * Appears only in the log tag and thread names.
     */
    protected int index = 0;
    protected String clientName;
    protected String forwardName;

    protected void logConnectionError(Exception e) {
        Log.e(TAG, "Can not connect", e);
    }

    /**
     * Both sockets must already be connected; no I/O happens before start().
     */
    public TcpSocketForward(Socket clientSocket, Socket forwardingSocket, int index, String clientName, String forwardName) {
        this.clientSocket = clientSocket;
        this.forwardingSocket = forwardingSocket;
        this.index = index;
        this.clientName = clientName;
        this.forwardName = forwardName;
        TAG = String.format("%s (%d)", getClass().getSimpleName(), index);
    }

    public void setTcpForwardEventHandler(TcpForwardEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Set the event handler first, because a forwarding thread may end and send the event as soon
     * as it is started.
     */
    public void start() throws IOException {
        InputStream clientIn;
        OutputStream clientOut;
        InputStream forwardIn;
        OutputStream forwardOut;

        try {
            clientSocket.setKeepAlive(true);
            forwardingSocket.setKeepAlive(true);
            clientIn = clientSocket.getInputStream();
            clientOut = clientSocket.getOutputStream();
            forwardIn = forwardingSocket.getInputStream();
            forwardOut = forwardingSocket.getOutputStream();
        } catch (IOException e) {
            // When keep-alive or a stream cannot be obtained, close() shuts both sockets (reason
            // "none", no runnables yet) and the exception then reaches the caller.
            logConnectionError(e);
            close();
            throw e;
        }

        forwardingActive = true;

        clientToForwardRunnable = new TcpForwardRunnable(this, clientIn, forwardOut);
        forwardToClientRunnable = new TcpForwardRunnable(this, forwardIn, clientOut);
        // Pairing lets each runnable check the other's closed flag when its own I/O throws.
        clientToForwardRunnable.setPairedConnection(forwardToClientRunnable);
        forwardToClientRunnable.setPairedConnection(clientToForwardRunnable);

        // Both threads start only after the pairing is complete.
        createClientToForwardThread();
        createForwardToClientThread();

        Log.i(TAG, String.format("TCP Forwarding %s:%d <--> %s:%d started",
                clientSocket.getInetAddress().getHostAddress(),
                clientSocket.getPort(),
                forwardingSocket.getInetAddress().getHostAddress(),
                forwardingSocket.getPort()));
    }

    private void createClientToForwardThread() {
        Thread clientForward = new Thread(clientToForwardRunnable);
        // For names "Client" and "Fwd" at index 1, the thread is named "ClientInToFwdOut (1): "
        // followed by the client socket's string form.
        clientForward.setName(String.format("%sInTo%sOut (%d): %s", clientName, forwardName, index, clientSocket));
        clientForward.start();
    }

    private void createForwardToClientThread() {
        Thread serverForward = new Thread(forwardToClientRunnable);
        serverForward.setName(String.format("%sInTo%sOut (%d): %s", forwardName, clientName, index, forwardingSocket));
        serverForward.start();
    }

    @Override
    public synchronized void close() {
        // close() is synchronized, and this guard keeps its body to a single run.
        if (didCleanUp) {
            return;
        }

        // "none" remains when no status shows a closed or failed stream, such as after a failed
        // start() or while both statuses are OPEN or null.
        String reason = "none";
        // Runnables are missing when start() failed before creating them
        TcpForwardRunnable.Status clientToForwardStatus = clientToForwardRunnable != null ? clientToForwardRunnable.getStatus() : null;
        TcpForwardRunnable.Status forwardToClientStatus = forwardToClientRunnable != null ? forwardToClientRunnable.getStatus() : null;
        // A clean end of input is checked before any error. If the client sends end of input, the
        // client-to-forward runnable sets CLOSED_BY_PEER and the reason becomes clientName + "
        // closed", e.g. "Client closed".
        if (clientToForwardStatus == TcpForwardRunnable.Status.CLOSED_BY_PEER) {
            reason = clientName + " closed";
        } else if (forwardToClientStatus == TcpForwardRunnable.Status.CLOSED_BY_PEER) {
            reason = forwardName + " closed";
        } else if (clientToForwardStatus == TcpForwardRunnable.Status.INPUT_STREAM_ERROR || forwardToClientStatus == TcpForwardRunnable.Status.OUTPUT_STREAM_ERROR) {
            reason = clientName + " error";
        } else if (forwardToClientStatus == TcpForwardRunnable.Status.INPUT_STREAM_ERROR || clientToForwardStatus == TcpForwardRunnable.Status.OUTPUT_STREAM_ERROR) {
            reason = forwardName + " error";
        }

        // Totals are taken before either socket is closed.
        if (clientToForwardRunnable != null && forwardToClientRunnable != null) {
            Statistics.i().addBytesSentToSite(clientToForwardRunnable.getTotalBytesForwarded());
            Statistics.i().addBytesReceivedFromSite(forwardToClientRunnable.getTotalBytesForwarded());
        }

        // The handler is notified only when closing the client socket does not throw, and it runs
        // on the thread that called close() while this object's lock is held.
        try {
            Log.i(TAG, String.format("Closing client socket: %s:%d", clientSocket.getInetAddress().getHostAddress(), clientSocket.getPort()));
            clientSocket.close();
            sendClientSocketClosedEvent(reason);
        } catch (IOException e) {
            Log.e(TAG, "Failed closing client socket", e);
        }

        // Closing the forwarding socket in its own try lets it close even when the client socket
        // failed to close.
        try {
            Log.i(TAG, String.format("Closing forward socket: %s:%d", forwardingSocket.getInetAddress().getHostAddress(), forwardingSocket.getPort()));
            forwardingSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed closing port forwarding socket", e);
        }

        if (forwardingActive) {
            Log.i(TAG, String.format("TCP Forwarding %s:%d <--> %s:%d stopped", clientSocket.getInetAddress().getHostAddress(), clientSocket.getPort(), forwardingSocket.getInetAddress().getHostAddress(), forwardingSocket.getPort()));
            forwardingActive = false;
        }

        didCleanUp = true;
    }

    /**
     * Does nothing without a handler; close() reaches it at most once per instance.
     */
    public void sendClientSocketClosedEvent(String reason) {
        if (eventHandler != null) {
            eventHandler.onClientSocketClosed(this, reason);
        }
    }
}
