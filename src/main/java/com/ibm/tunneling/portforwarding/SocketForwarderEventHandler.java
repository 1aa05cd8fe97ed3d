package com.ibm.tunneling.portforwarding;

/**
 * Receives at most one closure notification per forwarder, since close() returns early once
 * cleanup is done.
 */
public interface SocketForwarderEventHandler {

    /**
     * UNKNOWN is reported when neither forwarder recorded an end-of-stream or an error, for
     * example after a failed start().
     */
    enum ClosureReason {
        UNKNOWN,
        LOCAL_SOCKET_CLOSED,
        LOCAL_SOCKET_ERROR,
        REMOTE_SOCKET_CLOSED,
        REMOTE_SOCKET_ERROR
    }

    /**
     * Callback to be invoked when the socket forwarder is being closed.
     *
     * @param socketForwarder the socket forwarder that sends this event
     * @param reason          closing reason
     */
    void onSocketForwarderClosed(SocketForwarder socketForwarder, ClosureReason reason);

}
