package com.ibm.tunneling.ssl.client;

import static com.ibm.tunneling.ssl.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import tunnelserver.TunnelServer;

/**
 * C1: requests the tunnel server sends reach the site through the embedded proxy.
 */
class TunnelTest {

	@Test
	void requestsReachTheSiteAndClosedConnectionsAreReplaced() throws Exception {
		HttpServer site = webSite();
		try (TunnelServer server = tunnelServer(0, STORES)) {
			SslClient client = client(server.getSslPort(), 2);
			start(client);
			waitFor(() -> server.getPoolSize() == 2, "two tunnel connections");

			String answer = get(server.getPlainPort(), url(site));
			assertTrue(answer.startsWith("HTTP/1.") && answer.contains(" 200 ") && answer.endsWith("hello from the site"), answer);

			// the connection that carried the request is closed now; the client opens a new one
			waitFor(() -> server.getPoolSize() == 2, "the closed connection replaced");
			client.shutdown();
		} finally {
			site.stop(0);
		}
	}
}
