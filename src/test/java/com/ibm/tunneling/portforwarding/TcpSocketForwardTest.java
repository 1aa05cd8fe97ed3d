/*
 * Tests a forward joining two sockets: bytes pass both ways, closing or resetting one side ends
 * the forward with a reason naming that side, the other side then sees end of stream, and byte
 * counts reach the shared statistics.
 */
package com.ibm.tunneling.portforwarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tunneling.utils.Statistics;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TcpSocketForwardTest {

    /** The far ends, client side and forwarding side, of a forward joining two fresh connections. */
    private static Socket[] forward(BlockingQueue<String> reasons) throws IOException {
        // One ephemeral server accepts both pairs, and closing it on return leaves the accepted
        // sockets open.
        try (ServerSocket server = new ServerSocket(0)) {
            Socket client = new Socket("127.0.0.1", server.getLocalPort());
            Socket clientSide = server.accept();
            Socket forwarding = new Socket("127.0.0.1", server.getLocalPort());
            Socket forwardingSide = server.accept();
            // The labels "client" and "server" start the reasons the handler receives, as in
            // "server closed".
            TcpSocketForward forward = new TcpSocketForward(clientSide, forwardingSide, 1, "client", "server");
            forward.setTcpForwardEventHandler((tcpSocketForward, reason) -> reasons.add(reason));
            forward.start();
            return new Socket[] { client, forwarding };
        }
    }

    @Test
    void bytesFlowBothWaysUntilOneSideCloses() throws Exception {
        // A capacity of two holds the reasons from both forwards in this test.
        BlockingQueue<String> reasons = new ArrayBlockingQueue<>(2);
        Socket[] ends = forward(reasons);
        ends[0].getOutputStream().write("hello".getBytes());
        assertEquals("hello", new String(ends[1].getInputStream().readNBytes(5)));
        ends[1].getOutputStream().write("hi".getBytes());
        assertEquals("hi", new String(ends[0].getInputStream().readNBytes(2)));

        ends[1].close();
        assertEquals("server closed", reasons.poll(5, TimeUnit.SECONDS));
        assertEquals(-1, ends[0].getInputStream().read());
        // Statistics is a shared singleton: the 5 bytes from the client end count as sent to the
        // site, and the 2 bytes back count as received.
        assertTrue(Statistics.i().toString().contains("bytesSentToSite=5, bytesReceivedFromSite=2"), Statistics.i().toString());

        ends = forward(reasons);
        // This makes the forward see an error on the client side rather than an end of stream.
        ends[0].setSoLinger(true, 0); // a reset, not an orderly close
        ends[0].close();
        assertEquals("client error", reasons.poll(5, TimeUnit.SECONDS));
        assertEquals(-1, ends[1].getInputStream().read());
    }
}
