/*
 * Runs the client against an unreachable tunnel server and an untrusted one and checks the console
 * report, then against a server that goes away and comes back to check the reconnect message. The
 * console is captured once per test and reset before each later case.
 */
package com.ibm.tunneling.ssl.client;

import static com.ibm.tunneling.ssl.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import tunnelserver.TunnelServer;

/**
 * Failures are reported with the failing hop and reason; with no connection for
 * InitialConnectionTimeout (2 s in the tests) the client aborts with advice; reconnects are
 * announced.
 */
class ConnectionFailureTest {

	@Test
	void clientAbortsWithAdviceForTheFailure() throws Exception {
		ByteArrayOutputStream console = captureConsole();
		String logFolder = LOG_DIR.getAbsolutePath();

		// nothing listening
		SslClient client = client(freePort(), 1);
		client.start(); // returns once the client gives up
		client.shutdown();
		// The report gives the error for the hop, the timeout notice, then advice naming the hop
		// and the log folder, in that order.
		assertTrue(console.toString().contains(String.join(System.lineSeparator(),
				"Error: Failed to connect to the tunnel server: the connection was refused",
				"Error: Failed to establish a connection after more than 2 seconds. Aborting.",
				"Could not connect to the tunnel server.",
				"The tunnel server could not be reached.",
				"Check -remoteServerHost and -remoteServerPort, and whether an outgoing proxy (-outgoingProxyHost) is needed to reach it.",
				"For details, see the logs in " + logFolder)), console.toString());

		// a server whose certificate the client does not trust
		console.reset();
		// Stores from another folder hold keys that the client's stores do not trust, so the
		// handshake fails.
		try (TunnelServer untrusted = tunnelServer(0, stores("other-stores"))) {
			client = client(untrusted.getSslPort(), 1);
			client.start();
			client.shutdown();
		}
		assertTrue(console.toString().contains(String.join(System.lineSeparator(),
				"Error: Failed to connect to the tunnel server: the SSL handshake failed",
				"Error: Failed to establish a connection after more than 2 seconds. Aborting.",
				"Could not connect to the tunnel server.",
				"The secure connection to the tunnel server failed.",
				"Check that -caCerts, -keyStore and -storePass name the stores made for this tunnel server.",
				"For details, see the logs in " + logFolder)), console.toString());
	}

	@Test
	void reconnectAfterTheServerWasGoneIsAnnounced() throws Exception {
		ByteArrayOutputStream console = captureConsole();
		TunnelServer server = tunnelServer(0, STORES);
		int sslPort = server.getSslPort();
		SslClient client = client(sslPort, 2);
		start(client);
		// Both pool connections must be up before the server closes, so the refusal seen
		// afterwards comes from a reconnect attempt.
		waitFor(() -> server.getPoolSize() == 2, "two tunnel connections");

		server.close();
		waitFor(() -> console.toString().contains("Error: Failed to connect to the tunnel server: the connection was refused"), "the error");
		// A new server on the same port lets the retrying client connect again.
		try (TunnelServer again = tunnelServer(sslPort, STORES)) {
			waitFor(() -> console.toString().contains("Successfully reconnected to tunnel server"), "the reconnect");
			client.shutdown();
		}
	}
}
