package com.ibm.tunneling.portforwarding;

/**
 * Receives a text reason built from the endpoint names, such as "client closed" or "server error".
 */
public interface TcpForwardEventHandler {

    /**
     * Callback to be invoked when the client socket has been closed.
     *
     * @param tcpSocketForward the socket forwarder that sends this event
     * @param reason           closing reason
     */
    void onClientSocketClosed(TcpSocketForward tcpSocketForward, String reason);

}
