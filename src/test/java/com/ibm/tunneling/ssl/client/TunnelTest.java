package com.ibm.tunneling.ssl.client;

import static com.ibm.tunneling.ssl.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import tunnelserver.TunnelServer;

/**
 * Requests the tunnel server sends reach the site through the embedded proxy.
 */
class TunnelTest {

	@Test
	void requestsReachTheSiteAndClosedConnectionsAreReplaced() throws Exception {
		HttpServer site = webSite();
		try (TunnelServer server = tunnelServer(0, STORES)) {
			SslClient client = client(server.getSslPort(), 2);
			// The port is chosen here rather than left to the client, so the test can probe it
			// below.
			int proxyPort = freePort();
			client.setLocalProxy(null, proxyPort);
			start(client);
			// Two matches the count passed to client(); the request below uses up one of them.
			waitFor(() -> server.getPoolSize() == 2, "two tunnel connections");

			String answer = get(server.getPlainPort(), url(site));
			// The full answer is the failure message, so a wrong reply shows what came back.
			assertTrue(answer.startsWith("HTTP/1.") && answer.contains(" 200 ") && answer.endsWith("hello from the site"), answer);

			// the connection that carried the request is closed now; the client opens a new one
			waitFor(() -> server.getPoolSize() == 2, "the closed connection replaced");

			// the embedded proxy takes connections over loopback only, not from this machine's network
			InetAddress networkAddress = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
					.filter(address -> address instanceof Inet4Address && !address.isLoopbackAddress()).findFirst().orElse(null);
			// Hosts with no non-loopback IPv4 address skip this check.
			if (networkAddress != null) {
				// A refused connection, not a timeout, is expected, since nothing listens on this
				// address at that port.
				assertThrows(ConnectException.class, () -> new Socket(networkAddress, proxyPort).close());
			}
			client.shutdown();
		} finally {
			site.stop(0);
		}
	}
}
