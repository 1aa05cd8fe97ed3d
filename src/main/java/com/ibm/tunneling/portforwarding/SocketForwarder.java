/*
 * Relays bytes both ways between two already-connected sockets, one thread per direction, and
 * shuts both sockets once either direction stops. start() takes the four streams, builds two
 * StreamForwarderRunnable objects that point at each other and at this forwarder, and starts their
 * threads. Whichever runnable ends first calls close(). close() works out a closure reason from
 * both statuses, records byte totals, notifies the event handler and closes both sockets. Closing
 * the sockets makes the other thread's blocked read or write fail, and that thread's own close()
 * call then returns at once.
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
 * Opens a channel between a local socket and a remote socket,
 * and exchanges data between them.
 */
public class SocketForwarder implements Closeable {
    /**
     * Log tag set in the constructor from the runtime class's simple name and the index, e.g.
     * "SocketForwarder (3)" for index 3.
     */
    protected String TAG = null;
    protected Socket localSocket;
    protected Socket remoteSocket;
    /**
     * Becomes true only after start() has all four streams, so close() logs the "stopped" line
     * only for a forwarder that actually started.
     */
    protected boolean forwardingActive = false;
    /**
     * Set at the end of close(); later calls, such as the one from the second forwarding thread,
     * return without doing anything.
     */
    protected volatile boolean didCleanUp = false;
    private StreamForwarderRunnable localToRemoteForwarder;
    private StreamForwarderRunnable remoteToLocalForwarder;
    protected SocketForwarderEventHandler eventHandler;
    /**
     * Used only in the log tag and the thread names.
     */
    protected int index = 0;
    protected String localSocketName;
    protected String remoteSocketName;
    /**
     * Copied from the remote-to-local runnable in close(). It stays 0 before close() runs and also
     * when start() failed before the runnables existed.
     */
    protected long totalForwardedBytesFromRemote = 0;

    protected void logConnectionError(Exception e) {
        Log.e(TAG, "Can not connect", e);
    }

    /**
     * Both sockets must already be connected; nothing is read or started until start() is called.
     */
    public SocketForwarder(Socket localSocket, Socket remoteSocket, int index, String localSocketName, String remoteSocketName) {
        this.localSocket = localSocket;
        this.remoteSocket = remoteSocket;
        this.index = index;
        this.localSocketName = localSocketName;
        this.remoteSocketName = remoteSocketName;
        TAG = String.format("%s (%d)", getClass().getSimpleName(), index);
    }

    public void setEventHandler(SocketForwarderEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public int getIndex() {
        return this.index;
    }

    public long getTotalForwardedBytesFromRemote() {
        return totalForwardedBytesFromRemote;
    }

    /**
     * Set the event handler before calling this, because a forwarding thread may end and send the
     * closure event as soon as it starts.
     */
    public void start() throws IOException {
        InputStream localIn;
        OutputStream localOut;
        InputStream remoteIn;
        OutputStream remoteOut;

        try {
            localSocket.setKeepAlive(true);
            remoteSocket.setKeepAlive(true);
            localIn = localSocket.getInputStream();
            localOut = localSocket.getOutputStream();
            remoteIn = remoteSocket.getInputStream();
            remoteOut = remoteSocket.getOutputStream();
        } catch (IOException e) {
            // If keep-alive or any stream cannot be obtained, both sockets are closed here before
            // the exception is rethrown. The reason is UNKNOWN because no runnable exists yet.
            logConnectionError(e);
            close();
            throw e;
        }

        forwardingActive = true;

        // Local to remote
        localToRemoteForwarder = new StreamForwarderRunnable(this, localIn, remoteOut);
        // Remote to local
        remoteToLocalForwarder = new StreamForwarderRunnable(this, remoteIn, localOut);
        // paired by reference
        localToRemoteForwarder.setPairedConnection(remoteToLocalForwarder);
        // When its own I/O throws, each runnable checks its partner's closed flag to tell a
        // failure caused by the partner's close() from a real error.
        remoteToLocalForwarder.setPairedConnection(localToRemoteForwarder);

        // Both runnables are paired before either thread starts, so a failure in either direction
        // already sees its partner.
        createClientToServerThread();
        createServerToClientThread();

        Log.i(TAG, String.format("TCP Forwarding %s:%d <--> %s:%d started",
                localSocket.getInetAddress().getHostAddress(),
                localSocket.getPort(),
                remoteSocket.getInetAddress().getHostAddress(),
                remoteSocket.getPort()));
    }

    private void createClientToServerThread() {
        Thread clientForward = new Thread(localToRemoteForwarder);
        // With names "App" and "Proxy" and index 2, the thread is named "AppInToProxyOut (2): "
        // followed by the local socket's string form.
        clientForward.setName(String.format("%sInTo%sOut (%d): %s", localSocketName, remoteSocketName, index, localSocket));
        clientForward.start();
    }

    private void createServerToClientThread() {
        Thread serverForward = new Thread(remoteToLocalForwarder);
        serverForward.setName(String.format("%sInTo%sOut (%d): %s", remoteSocketName, localSocketName, index, remoteSocket));
        serverForward.start();
    }

    /**
     * Close the local and remote socket, and all other related resources
     */
    @Override
    public synchronized void close() {
        // close() is synchronized and runs its body once; both forwarding threads and any outside
        // caller may call it.
        if (didCleanUp) {
            return;
        }

        // UNKNOWN remains when no status shows a closed or failed stream, e.g. when start() failed
        // or both statuses are still OPEN or null; CLOSED_BY_PAIRED_CONNECTION is never matched.
        SocketForwarderEventHandler.ClosureReason reason = SocketForwarderEventHandler.ClosureReason.UNKNOWN;
        // Forwarders are missing when start() failed before creating them
        StreamForwarderRunnable.Status localToRemoteStatus = localToRemoteForwarder != null ? localToRemoteForwarder.getStatus() : null;
        StreamForwarderRunnable.Status remoteToLocalStatus = remoteToLocalForwarder != null ? remoteToLocalForwarder.getStatus() : null;
        // The checks run in this order, so a clean end of input wins over any error. If the local
        // peer shuts down, the local-to-remote runnable reads -1, sets INPUT_STREAM_CLOSED and
        // calls close(), giving LOCAL_SOCKET_CLOSED while the other direction is still OPEN.
        if (localToRemoteStatus == StreamForwarderRunnable.Status.INPUT_STREAM_CLOSED) {
            reason = SocketForwarderEventHandler.ClosureReason.LOCAL_SOCKET_CLOSED;
        } else if (remoteToLocalStatus == StreamForwarderRunnable.Status.INPUT_STREAM_CLOSED) {
            reason = SocketForwarderEventHandler.ClosureReason.REMOTE_SOCKET_CLOSED;
        } else if (localToRemoteStatus == StreamForwarderRunnable.Status.INPUT_STREAM_ERROR || remoteToLocalStatus == StreamForwarderRunnable.Status.OUTPUT_STREAM_ERROR) {
            reason = SocketForwarderEventHandler.ClosureReason.LOCAL_SOCKET_ERROR;
        } else if (remoteToLocalStatus == StreamForwarderRunnable.Status.INPUT_STREAM_ERROR || localToRemoteStatus == StreamForwarderRunnable.Status.OUTPUT_STREAM_ERROR) {
            reason = SocketForwarderEventHandler.ClosureReason.REMOTE_SOCKET_ERROR;
        }

        // The totals are the counts reached when close() runs, before the sockets are closed.
        if (localToRemoteForwarder != null && remoteToLocalForwarder != null) {
            Statistics.i().addBytesSentToSite(localToRemoteForwarder.getTotalBytesForwarded());
            Statistics.i().addBytesReceivedFromSite(remoteToLocalForwarder.getTotalBytesForwarded());
            totalForwardedBytesFromRemote = remoteToLocalForwarder.getTotalBytesForwarded();
        }
        // The handler runs before the sockets are closed, on the thread that called close(), while
        // this forwarder's lock is held.
        sendSocketForwarderClosedEvent(reason);

        Log.i(TAG, String.format("Closing local socket: %s:%d",
                localSocket.getInetAddress().getHostAddress(),
                localSocket.getPort()));
        // Each socket is closed in its own try, so a failure on the local socket still lets the
        // remote socket close.
        try {
            localSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed closing local socket", e);
        }

        Log.i(TAG, String.format("Closing remote socket: %s:%d",
                remoteSocket.getInetAddress().getHostAddress(),
                remoteSocket.getPort()));
        try {
            remoteSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed closing remote socket", e);
        }

        if (forwardingActive) {
            Log.i(TAG, String.format("TCP Forwarding %s:%d <--> %s:%d stopped",
                    localSocket.getInetAddress().getHostAddress(),
                    localSocket.getPort(),
                    remoteSocket.getInetAddress().getHostAddress(),
                    remoteSocket.getPort()));
            forwardingActive = false;
        }

        didCleanUp = true;
    }

    /**
     * Does nothing when no handler was set; through close() it fires once per forwarder.
     */
    public void sendSocketForwarderClosedEvent(SocketForwarderEventHandler.ClosureReason reason) {
        if (eventHandler != null) {
            eventHandler.onSocketForwarderClosed(this, reason);
        }
    }
}
