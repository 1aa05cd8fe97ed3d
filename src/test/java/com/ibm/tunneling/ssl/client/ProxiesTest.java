package com.ibm.tunneling.ssl.client;

import static com.ibm.tunneling.ssl.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

import com.sun.net.httpserver.HttpServer;

import tunnelserver.TunnelServer;

/**
 * The tunnel joined to a given internal proxy, and the server reached through an outgoing
 * proxy that demands credentials.
 */
class ProxiesTest {

	@Test
	void tunnelUsesTheGivenInternalProxy() throws Exception {
		HttpServer site = webSite();
		// Port 0 lets the system choose a free port, which is read back from the listen address.
		HttpProxyServer internalProxy = DefaultHttpProxyServer.bootstrap().withPort(0).start();
		try (TunnelServer server = tunnelServer(0, STORES)) {
			SslClient client = client(server.getSslPort(), 1);
			client.setLocalProxy("127.0.0.1", internalProxy.getListenAddress().getPort());
			start(client);
			// A request on the plain port is joined to a pooled connection, so the test waits
			// until one is pooled.
			waitFor(() -> server.getPoolSize() == 1, "a tunnel connection");

			assertTrue(get(server.getPlainPort(), url(site)).endsWith("hello from the site"));
			client.shutdown();
		} finally {
			internalProxy.stop();
			site.stop(0);
		}
	}

	@Test
	void tunnelGoesThroughTheOutgoingProxyWithItsCredentials() throws Exception {
		// Captured before the first client starts, so that its error message is not missed.
		ByteArrayOutputStream console = captureConsole();
		HttpServer site = webSite();
		HttpProxyServer outgoingProxy = DefaultHttpProxyServer.bootstrap().withPort(0).withProxyAuthenticator(new ProxyAuthenticator() {
			@Override
			public boolean authenticate(String userName, String password) {
				return "user".equals(userName) && "secret".equals(password);
			}

			@Override
			public String getRealm() {
				return "test";
			}
		}).start();
		int outgoingPort = outgoingProxy.getListenAddress().getPort();
		try (TunnelServer server = tunnelServer(0, STORES)) {
			SslClient refused = client(server.getSslPort(), 1);
			refused.setOutgoingProxy("127.0.0.1", outgoingPort, "user", "wrong");
			start(refused);
			// A refused client never adds to the pool, so its console error is awaited instead.
			waitFor(() -> console.toString().contains("Error: Failed to connect to the outgoing proxy: "), "the outgoing proxy error");
			refused.shutdown();

			SslClient client = client(server.getSslPort(), 1);
			client.setOutgoingProxy("127.0.0.1", outgoingPort, "user", "secret");
			start(client);
			waitFor(() -> server.getPoolSize() == 1, "a tunnel connection");
			assertTrue(get(server.getPlainPort(), url(site)).endsWith("hello from the site"));
			client.shutdown();
		} finally {
			outgoingProxy.stop();
			site.stop(0);
		}
	}
}
