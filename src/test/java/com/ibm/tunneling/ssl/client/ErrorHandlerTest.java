/*
 * Drives the error handler directly: each failure prints one line naming the hop and a readable
 * reason, and the exit message gives advice for the hop of the last failure, or a generic line
 * before any failure. All output goes to the captured console.
 */
package com.ibm.tunneling.ssl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.tunneling.ssl.client.TunnelConnectionException.Target;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

/**
 * The hop and reason each failure is reported with, and the advice for the last failing hop.
 */
class ErrorHandlerTest {

	@Test
	void eachFailureGetsItsHopReasonAndAdvice() {
		ByteArrayOutputStream console = ClientTestSupport.captureConsole();
		String logs = "For details, see the logs in " + ClientTestSupport.LOG_DIR.getAbsolutePath();

		// No failure has been printed yet in this test, so the exit message gives no advice for a
		// hop.
		ErrorHandler.printExitMessage();
		assertEquals(lines("Could not establish a connection to the tunnel server.", logs), console.toString());

		// Each row pairs a failure with the text expected after "Error: Failed to connect to the
		// ": known exceptions map to fixed phrases, a message string is kept as given, null
		// becomes "unknown error", and other exceptions show their class and message.
		Object[][] failures = {
				{ new TunnelConnectionException(Target.LocalProxy, new ConnectException("Connection refused")), "local proxy: the connection was refused" },
				{ new TunnelConnectionException(Target.OutgoingProxy, new ConnectException("Connection timed out")), "outgoing proxy: the connection timed out" },
				{ new TunnelConnectionException(Target.RemoteServer, new NoRouteToHostException()), "tunnel server: no route to host" },
				{ new TunnelConnectionException(Target.RemoteServer, new SocketTimeoutException()), "tunnel server: the connection timed out" },
				{ new TunnelConnectionException(Target.RemoteServer, "Unexpected data from server"), "tunnel server: Unexpected data from server" },
				{ new TunnelConnectionException(Target.RemoteServer, (String) null), "tunnel server: unknown error" },
				{ new TunnelConnectionException(Target.LocalProxy, new IOException("boom")), "local proxy: java.io.IOException: boom" },
				// no hop: reported as the tunnel server, and the last hop is kept for the advice
				{ new TunnelConnectionException(null, new SSLException("bad record")), "tunnel server: an SSL error occurred" } };
		console.reset();
		for (Object[] failure : failures) {
			ErrorHandler.printErrorMessage((TunnelConnectionException) failure[0]);
			// The bar splits the output of each error so the expected string can be built row by
			// row.
			console.write('|');
		}
		ErrorHandler.printExitMessage();
		StringBuilder expected = new StringBuilder();
		for (Object[] failure : failures) {
			expected.append(lines("Error: Failed to connect to the " + failure[1])).append('|');
		}
		// The last row has no hop, so the advice is for the local proxy, the hop of the row before
		// it.
		expected.append(lines("Could not connect to the local proxy.", "Check that the internal proxy host and port are right and that the proxy is running.", logs));
		assertEquals(expected.toString(), console.toString());

		console.reset();
		// The reset right after drops the error line, so only the outgoing proxy advice is
		// checked.
		ErrorHandler.printErrorMessage(new TunnelConnectionException(Target.OutgoingProxy, new IOException("407")));
		console.reset();
		ErrorHandler.printExitMessage();
		assertEquals(lines("Could not connect to the outgoing proxy.",
				"Check the outgoing proxy host, port, username and password, and that the proxy lets connections through to the tunnel server.", logs), console.toString());
	}

	private static String lines(String... lines) {
		return String.join(System.lineSeparator(), lines) + System.lineSeparator();
	}
}
