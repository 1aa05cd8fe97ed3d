/*
 * Starts the client through main, both in this process and as a child process: stop on stdin or a
 * signal ends it with its statistics logged, missing or half-given options print a message and
 * start nothing, and without a FIPS provider the process exits with code 1. The tests share the
 * fixed log folder and the statistics singleton.
 */
package com.ibm.tunneling.ssl.client;

import static com.ibm.tunneling.ssl.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tunneling.utils.Statistics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tunnelserver.TunnelServer;

/**
 * What main does: stop (on stdin, and by signal through the shutdown hook), bad options, FIPS
 * mode.
 */
class MainTest {

	@Test
	void stopOnStdinClosesConnectionsStopsTheProxyAndLogsStatistics() throws Exception {
		captureConsole();
		PipedOutputStream stdin = new PipedOutputStream();
		// stdin is replaced before main starts so that main reads this pipe, which the write below
		// feeds with "stop".
		System.setIn(new PipedInputStream(stdin));
		// The port is free when picked, is given to main as the internal proxy port, and is
		// checked closed after stop.
		int proxyPort = freePort();
		try (TunnelServer server = tunnelServer(0, STORES)) {
			Thread main = new Thread(() -> {
				try {
					SslClient.main(new String[] { "-remoteServerHost", "localhost", "-remoteServerPort", String.valueOf(server.getSslPort()),
							"-connectionCount", "2", "-internalProxyPort", String.valueOf(proxyPort),
							"-caCerts", new File(STORES, "client_cacerts.jks").getPath(), "-keyStore", new File(STORES, "client_keystore.jks").getPath() });
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			main.start();
			waitFor(() -> server.getPoolSize() == 2, "two tunnel connections");

			stdin.write("stop\n".getBytes(StandardCharsets.US_ASCII));
			stdin.flush();
			// main must return within ten seconds of the stop.
			main.join(10000);
			assertFalse(main.isAlive());
		}
		// Both tunnel connections were counted, and none remain after stop.
		assertTrue(Statistics.i().toString().contains("totalConnectionCount=2, currentConnectionCount=0"), Statistics.i().toString());
		// A refused connect shows that the proxy port was released.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", proxyPort).close());
		String log = new String(Files.readAllBytes(new File(LOG_DIR, "client.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("StatsMonitor: Statistics [maxUsedMemory="), log);
	}

	@Test
	void aSignalStopsTheClientAndItsLogEndsWithTheStatistics(@TempDir File folder) throws Exception {
		try (TunnelServer server = tunnelServer(0, STORES)) {
			// The child runs in the temporary folder, and its client.log is read from there
			// afterwards.
			Process client = clientProcess(System.getProperty("java.class.path"), "-remoteServerHost", "localhost",
					"-remoteServerPort", String.valueOf(server.getSslPort()), "-connectionCount", "1",
					"-caCerts", new File(STORES, "client_cacerts.jks").getAbsolutePath(), "-keyStore", new File(STORES, "client_keystore.jks").getAbsolutePath())
					.directory(folder).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			waitFor(() -> server.getPoolSize() == 1, "a tunnel connection");
			client.destroy(); // SIGTERM, which runs the same shutdown hook as SIGINT
			assertTrue(client.waitFor(10, TimeUnit.SECONDS));
		}
		List<String> log = Files.readAllLines(new File(folder, "client.log").toPath());
		// The statistics line must be the log's last line, so it is written after the rest of the
		// shutdown work.
		assertTrue(log.get(log.size() - 1).contains("StatsMonitor: Statistics [maxUsedMemory="), String.join("\n", log));
	}

	@Test
	void badOptionsArePrintedAndNothingStarts() throws Exception {
		ByteArrayOutputStream console = captureConsole();
		// A missing required option prints the message followed by the usage text.
		SslClient.main(new String[] { "-remoteServerPort", "4430" });
		assertTrue(console.toString().startsWith("Missing required option: remoteServerHost" + System.lineSeparator() + "usage: SslClient"), console.toString());

		// Each pair gives only one half of a host and port option, and the matching message is all
		// main prints.
		String[][] halfPairs = {
				{ "-internalProxyHost", "localhost" }, { "-outgoingProxyHost", "localhost" }, { "-outgoingProxyPort", "3128" } };
		String[] messages = {
				"When specifying an internal proxy server host a port is required as well",
				"When specifying an outgoing proxy server host a port is required as well",
				"When specifying an outgoing proxy server port a host is required as well" };
		for (int i = 0; i < halfPairs.length; i++) {
			console.reset();
			SslClient.main(new String[] { "-remoteServerHost", "localhost", halfPairs[i][0], halfPairs[i][1] });
			assertEquals(messages[i] + System.lineSeparator(), console.toString());
		}
	}

	@Test
	void clientRefusesToStartWithoutAFipsProvider() throws IOException, InterruptedException {
		// the built client, without the stand-in provider that the test classpath holds
		String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !entry.endsWith("test-classes")).collect(Collectors.joining(File.pathSeparator));
		Process client = clientProcess(classPath, "-remoteServerHost", "localhost").start();
		String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Both exit code 1 and the exception text are required.
		assertEquals(1, client.waitFor());
		assertTrue(output.contains("FIPSDisabledException: Failed to run in FIPS mode"), output);
	}
}
