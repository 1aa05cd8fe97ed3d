package com.ibm.tunneling.ssl.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.android.analyzer.common.Log;
import com.ibm.android.analyzer.common.OutputQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import tunnelserver.TunnelServer;

/**
 * What the client's tests share: stores, a web site, the stand-in tunnel server, the console.
 */
class ClientTestSupport {
	static final File LOG_DIR = new File("client-test-logs");
	/**
	 * The script runs only when client_keystore.jks is missing, so existing stores are reused.
	 */
	static final File STORES = stores("stores");

	/** The client's log goes to LOG_DIR; its console output, as main prints it, to the returned buffer. */
	static ByteArrayOutputStream captureConsole() {
		Log.init(LOG_DIR.getPath(), "client.log", true);
		Log.setPrintTagToConsole(false);
		OutputQueue.flush(); // console output is printed at once from here on
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so each println is in the buffer at once.
		System.setOut(new PrintStream(out, true));
		return out;
	}

	/** A set of stores made by stubs/make-stores.sh; each folder holds its own keys. */
	static File stores(String folder) {
		File dir = new File(folder);
		if (!new File(dir, "client_keystore.jks").exists()) {
			try {
				// Both output streams are discarded. Only the exit code is checked.
				Process p = new ProcessBuilder("bash", new File(System.getProperty("project.basedir"), "stubs/make-stores.sh").getPath(), folder)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
				assertTrue(p.waitFor() == 0, "make-stores.sh failed");
			} catch (IOException | InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return dir;
	}

	/** The client as its own process, started as the README starts it. */
	static ProcessBuilder clientProcess(String classPath, String... options) {
		// Same Java as the tests. jvm.args is named by absolute path so it is found from any
		// working directory.
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"@" + new File("jvm.args").getAbsolutePath(), "-cp", classPath, SslClient.class.getName()));
		command.addAll(Arrays.asList(options));
		// stderr merged in, so the process's input stream carries all of its output.
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	static TunnelServer tunnelServer(int sslPort, File stores) throws Exception {
		// All stores share the password "changeit".
		return new TunnelServer(sslPort, 0, new File(stores, "server_keystore.jks"), new File(stores, "server_cacerts.jks"), "changeit");
	}

	static SslClient client(int sslPort, int connectionCount) throws Exception {
		return new SslClient("localhost", sslPort, connectionCount, new File(STORES, "client_cacerts.jks"), new File(STORES, "client_keystore.jks"), "changeit");
	}

	/** Runs start() on its own thread, as main runs it on its own. */
	static Thread start(SslClient client) {
		Thread thread = new Thread(() -> {
			try {
				client.start();
			} catch (Exception e) {
				// This ends only this thread. The test does not see the error.
				throw new AssertionError(e);
			}
		});
		thread.start();
		return thread;
	}

	/** A web site answering "hello from the site" at /. */
	static HttpServer webSite() throws IOException {
		// Port 0 takes any free port. url() reads the one chosen.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			byte[] body = "hello from the site".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		return site;
	}

	/** Sends an HTTP/1.0 proxy request for url to the proxy port and returns the whole answer. */
	static String get(int proxyPort, String url) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", proxyPort)) {
			// HTTP/1.0 without keep-alive, so readAllBytes returns once the answer ends and the
			// connection is closed.
			socket.getOutputStream().write(("GET " + url + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String url(HttpServer site) {
		return "http://127.0.0.1:" + site.getAddress().getPort() + "/";
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		// At most 200 × 50 ms, about 10 s.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// Checked once more, so a condition that became true during the last sleep still passes.
		assertTrue(condition.getAsBoolean(), "timed out waiting: " + what);
	}
}
