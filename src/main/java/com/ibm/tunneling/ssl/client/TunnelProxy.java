/*
 * Opens a TCP tunnel through an HTTP proxy to a destination host and port, and returns the raw
 * socket so the caller can layer TLS over it. It uses the JDK's internal HttpURLConnection: it
 * connects to the proxy, calls doTunneling to ask for the tunnel, then takes the socket from the
 * connection's HttpClient.
 */
package com.ibm.tunneling.ssl.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;

import sun.net.IBMInternalSiteScanningNetworkClient;
import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.HttpURLConnection;

public class TunnelProxy {
	public static Socket connectThroughHTTPProxy(String proxyHost, int proxyPort, String destinationHost, int destinationPort, int connectTimeout) throws IOException {
		URL destinationURL = new URL("http://" + destinationHost + ":" + destinationPort);
		MyHttpURLConnection conn = new MyHttpURLConnection(destinationURL, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setConnectTimeout(connectTimeout);
		conn.connect();

		conn.doTunneling();

		HttpClient httpClient = conn.getHttpClient();

		return IBMInternalSiteScanningNetworkClient.getServerSocket(httpClient);
	}

	private static class MyHttpURLConnection extends HttpURLConnection {
		public MyHttpURLConnection(URL url, Proxy proxy) throws IOException {
			super(url, proxy);
		}

		/**
		 * Exposes the inherited protected http field, the client that is connected to the proxy.
		 */
		public HttpClient getHttpClient() {
			return http;
		}
	}
}
