/*
 * Runs a command-line client that keeps a pool of TLS connections to a remote tunnel server and
 * pipes each one into an HTTP proxy on the local side. main parses and checks the options, builds
 * the client, sets both proxies and starts it, then calls shutdown in a finally block once start
 * returns or throws. start runs an embedded loopback proxy when no internal proxy host is given,
 * builds the SSL socket factory, registers outgoing proxy credentials and hands off to
 * ConnectionManager. startConnectionThreads builds one connection: a local proxy socket, a remote
 * TLS socket (direct or through the outgoing proxy), a one-byte check, then a SocketForwarder
 * joining the two. shutdown runs at most once and can be reached from main, the JVM shutdown hook
 * or a "stop" line on stdin.
 */
package com.ibm.tunneling.ssl.client;

import com.ibm.analyzer.common.utils.EncryptionUtils;
import com.ibm.analyzer.common.utils.FIPSDisabledException;
import com.ibm.android.analyzer.common.Log;
import com.ibm.android.analyzer.common.utils.Environment;
import com.ibm.android.analyzer.common.utils.HttpAuthenticator;
import com.ibm.tunneling.portforwarding.SocketForwarder;
import com.ibm.tunneling.portforwarding.SocketForwarderEventHandler;
import com.ibm.tunneling.utils.SSLUtils;
import com.ibm.tunneling.utils.Statistics;
import com.ibm.tunneling.utils.StatsMonitor;
import com.ibm.tunneling.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.xml.DOMConfigurator;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.HttpProxyServerBootstrap;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class SslClient {
	/**
	 * Used as the tag for every Log call in this class.
	 */
	private static String TAG = SslClient.class.getSimpleName();

	/**
	 * Returns quietly after printing a message or help text when parsing fails or the proxy
	 * options don't fit together. A non-numeric port or count value makes Integer.parseInt throw
	 * NumberFormatException out of main.
	 */
	public static void main(String[] args) throws Exception {
		Log.init(".", "client.log", true);
		Log.setPrintTagToConsole(false);
		Utils.logExecutionInformation();
		Options options = new Options();

		Option opRemoteServer = new Option("remoteServerHost", true, "Remote Server Address");
		// This is the only required option, so leaving it out makes parse throw ParseException and
		// the help text is printed.
		opRemoteServer.setRequired(true);
		options.addOption(opRemoteServer);

		Option opServerSSLPort = new Option("remoteServerPort", true, "Remote Server SSL listening port (default 4430)");
		options.addOption(opServerSSLPort);

		Option opConnectionCount = new Option("connectionCount", true, "Number of connections to open");
		opConnectionCount.setRequired(false);
		options.addOption(opConnectionCount);

		Option opProxyHost = new Option("internalProxyHost", true, "Internal proxy server host. Use this if the machine requires a proxy to connect to the tested website. If omitted, an embedded proxy will be used.");
		options.addOption(opProxyHost);

		Option opProxyPort = new Option("internalProxyPort", true, "Internal proxy server port");
		options.addOption(opProxyPort);

		Option opOutProxyHost = new Option("outgoingProxyHost", true, "Outgoing proxy server host. Use this if the machine requires a proxy to connect to the internet.");
		options.addOption(opOutProxyHost);

		Option opOutProxyPort = new Option("outgoingProxyPort", true, "Outgoing proxy server port (default 8080)");
		options.addOption(opOutProxyPort);

		Option opOutProxyUsername = new Option("outgoingProxyUsername", true, "Username for outgoing proxy");
		options.addOption(opOutProxyUsername);

		Option opOutProxyPassword = new Option("outgoingProxyPassword", true, "Password for outgoing proxy");
		options.addOption(opOutProxyPassword);

		Option opCaCerts = new Option("caCerts", true, "Path to SSL Certificates file");
		options.addOption(opCaCerts);

		Option opKeyStore = new Option("keyStore", true, "Path to SSL key store file");
		options.addOption(opKeyStore);

		Option opStorePass = new Option("storePass", true, "Stores password");
		options.addOption(opStorePass);

		// Parse command-line
		CommandLineParser parser = new BasicParser();

		CommandLine cmd;

		try {
			// With stopAtNonOption set to false, an unrecognized option throws ParseException and
			// ends up in the help branch below.
			cmd = parser.parse(options, args, false);
		} catch (ParseException e) {
			System.out.println(e.getMessage());

			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(SslClient.class.getSimpleName(), options);
			return;
		}

		// The pairing rules are checked before any value is read, so later code can assume a given
		// host always has a matching port.
		if (!verifyCoDependentOptions(cmd, opProxyHost, opProxyPort, opOutProxyHost, opOutProxyPort)) {
			return;
		}

		String remoteServer = cmd.getOptionValue(opRemoteServer.getOpt());
		int sslPort = Integer.parseInt(cmd.getOptionValue(opServerSSLPort.getOpt(), String.valueOf(4430)));
		String localProxyHost = cmd.getOptionValue(opProxyHost.getOpt());
		// With no port given, the -1 sentinel tells start to pick a free port for the embedded
		// proxy. A port given without a host is allowed: start then runs the embedded proxy on
		// that port.
		int localProxyPort = Integer.parseInt(cmd.getOptionValue(opProxyPort.getOpt(), String.valueOf(AUTO_DETECT_PORT)));
		String outProxyHost = cmd.getOptionValue(opOutProxyHost.getOpt());
		// The 8080 default only takes effect when neither outgoing option is given, because
		// verifyCoDependentOptions rejects a host or port given alone. In that case outProxyHost
		// is null and the port is never used.
		int outProxyPort = Integer.parseInt(cmd.getOptionValue(opOutProxyPort.getOpt(), String.valueOf(8080)));
		String outProxyUsername = cmd.getOptionValue(opOutProxyUsername.getOpt());
		String outProxyPassword = cmd.getOptionValue(opOutProxyPassword.getOpt());
		int connectionCount = Integer.parseInt(cmd.getOptionValue(opConnectionCount.getOpt(), String.valueOf(100)));
		String storePass = cmd.getOptionValue(opStorePass.getOpt(), "changeit");
		// Both store paths are resolved against the working directory when no option is given.
		String caCertFilePath = cmd.getOptionValue(opCaCerts.getOpt(), "client_cacerts.jks");
		String caKeyStoreFilePath = cmd.getOptionValue(opKeyStore.getOpt(), "client_keystore.jks");
		
		File trustStoreFile = new File(caCertFilePath);
		File keyStoreFile = new File(caKeyStoreFilePath);

		// The constructor throws FIPSDisabledException when FIPS mode can't be enabled, before any
		// listener is registered or shutdown can run.
		SslClient sslClient = new SslClient(remoteServer, sslPort, connectionCount, trustStoreFile, keyStoreFile, storePass);
		// Listeners are registered before start, so Ctrl-C or "stop" can end a run that is still
		// starting.
		setupShutdownListeners(sslClient);
		try {
			sslClient.setLocalProxy(localProxyHost, localProxyPort);
			sslClient.setOutgoingProxy(outProxyHost, outProxyPort, outProxyUsername, outProxyPassword);
			sslClient.start();
		} finally {
			sslClient.shutdown();
		}
	}

	private static void setupShutdownListeners(final SslClient sslClient) {
		// Handle SIGINT to try to shutdown gracefully
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				sslClient.shutdown();
			}
		});

		// Handle reading from stdin for messages
		Thread stdinReaderThread = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in));) {
				String line;
				while ((line = br.readLine()) != null) {
					if (line.trim().equalsIgnoreCase("stop")) {
						sslClient.shutdown();
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "Stdin Listener failed", e);
			}
		});

		// Daemon, so a thread blocked in readLine doesn't keep the JVM alive after everything else
		// has finished.
		stdinReaderThread.setDaemon(true);
		stdinReaderThread.setName("Stdin reader");
		stdinReaderThread.start();
	}

	/**
	 * Prints the first rule that is broken and returns false. The internal proxy needs a port
	 * whenever a host is given, but a port alone is allowed. The outgoing proxy needs both or
	 * neither.
	 */
	private static boolean verifyCoDependentOptions(CommandLine cmd, Option opProxyHost, Option opProxyPort, Option opOutProxyHost, Option opOutProxyPort) {
		// Check for missing or inconsistent parameters with local/out proxy
		if (cmd.hasOption(opProxyHost.getOpt()) && !cmd.hasOption(opProxyPort.getOpt())) {
			System.out.println("When specifying an internal proxy server host a port is required as well");
			return false;
		}

		if (cmd.hasOption(opOutProxyHost.getOpt()) && !cmd.hasOption(opOutProxyPort.getOpt())) {
			System.out.println("When specifying an outgoing proxy server host a port is required as well");
			return false;
		}

		if (!cmd.hasOption(opOutProxyHost.getOpt()) && cmd.hasOption(opOutProxyPort.getOpt())) {
			System.out.println("When specifying an outgoing proxy server port a host is required as well");
			return false;
		}

		return true;
	}

	/**
	 * Port returned by getFreePort when the operating system can't supply a free port.
	 */
	private static int AUTO_DETECT_FAILED_PORT = 3128;
	/**
	 * Sentinel meaning "no port given"; real ports are never negative.
	 */
	private static int AUTO_DETECT_PORT = -1;
	/**
	 * Both timeouts are in seconds, read from Environment with a default of 10, and turned into
	 * milliseconds where they are used.
	 */
	private static final int VERIFY_CONNECTION_TIMEOUT = Environment.readIntProperty("VerifyConnectionTimeout", 10);
	private static final int CONNECTION_TIMEOUT = Environment.readIntProperty("ConnectionTimeout", 10);
	private String remoteServer;
	private int sslPort;
	private String localProxyHost;
	/**
	 * Starts at the sentinel so a client whose setLocalProxy is never called still gets an
	 * auto-detected port.
	 */
	private int localProxyPort = AUTO_DETECT_PORT;
	private String outProxyHost;
	private int outProxyPort;
	private String outProxyUsername;
	private String outProxyPassword;
	private int connectionCount;

	private File trustStoreFile;
	private File keyStoreFile;
	private String storePass;
	/**
	 * Gives each connection attempt, failed ones included, a 1-based index used in log lines.
	 */
	private AtomicInteger totalConnectionsCount = new AtomicInteger(0);
	/**
	 * Null until start runs, so startConnectionThreads may only be called after start.
	 */
	private SSLSocketFactory sslSocketFactory;
	private ConnectionManager connectionManager;
	private HttpProxyServer localProxyServer;
	private StatsMonitor statsMonitor = new StatsMonitor();
	/**
	 * Volatile so the check at the top of shutdown sees a write made by another thread.
	 */
	private volatile boolean stopped = false;

	/**
	 * FIPS mode is set up before any field is assigned, so on failure no client object is created
	 * at all.
	 */
	public SslClient(String remoteServer, int sslPort, int connectionCount, File trustStoreFile, File keyStoreFile, String storePass) throws FIPSDisabledException {
		// Init FIPS mode
		EncryptionUtils.initFIPSMode();

		// Validate FIPS is enabled
		if (!EncryptionUtils.isFipsEnabled()) {
			throw new FIPSDisabledException("Failed to run in FIPS mode");
		}

		this.remoteServer = remoteServer;
		this.sslPort = sslPort;
		this.connectionCount = connectionCount;
		this.trustStoreFile = trustStoreFile;
		this.keyStoreFile = keyStoreFile;
		this.storePass = storePass;
	}

	/**
	 * Both setters only take effect when called before start, which reads these fields once.
	 */
	public void setLocalProxy(String localProxyHost, int localProxyPort) {
		this.localProxyHost = localProxyHost;
		this.localProxyPort = localProxyPort;
	}

	public void setOutgoingProxy(String outProxyHost, int outProxyPort, String outProxyUsername, String outProxyPassword) {
		this.outProxyHost = outProxyHost;
		this.outProxyPort = outProxyPort;
		this.outProxyUsername = outProxyUsername;
		this.outProxyPassword = outProxyPassword;
	}

	/**
	 * Steps run in order: stats monitor, local proxy, SSL factory, proxy credentials, then
	 * connections. A store that fails to load throws after the embedded proxy is already running;
	 * main's finally block stops it through shutdown.
	 */
	public void start() throws UnrecoverableKeyException, KeyManagementException, KeyStoreException, FileNotFoundException, NoSuchAlgorithmException, CertificateException, IOException {
		Log.out(TAG, Messages.getString("SslClient.TunnelStarted"));
		statsMonitor.start();

		if (localProxyHost == null) {
			// For example, with no host and no port a free port is chosen; with no host and port
			// 9000 the embedded proxy listens on 9000.
			if (localProxyPort == AUTO_DETECT_PORT) {
				localProxyPort = getFreePort();
			}
			Log.i(TAG, MessageFormat.format("Using embedded proxy on port {0,number,#}", localProxyPort));
			localProxyServer = startProxy(localProxyPort);
			// Connections reach the embedded proxy through loopback, which matches the
			// loopback-only binding set in startProxy.
			localProxyHost = "127.0.0.1";
		} else {
			Log.i(TAG, MessageFormat.format("Using proxy {0}:{1,number,#}", localProxyHost, localProxyPort));
		}

		SSLContext sslContext = SSLUtils.createSSLContext(trustStoreFile, keyStoreFile, storePass);
		sslSocketFactory = sslContext.getSocketFactory();

		// Credentials are registered only when host, username and password are all given; if any
		// of them is missing, nothing is registered.
		if ((outProxyHost != null) && (outProxyUsername != null) && (outProxyPassword != null)) {
			HttpAuthenticator.setCredentials(Authenticator.RequestorType.PROXY, outProxyHost, outProxyPort, outProxyUsername, outProxyPassword);
		}

		// The manager gets this client and the target number of connections.
		connectionManager = new ConnectionManager(this, connectionCount);
		connectionManager.start();

	}

	/**
	 * Binds port 0 so the operating system picks a free port, reads that port and closes the
	 * socket when the try block ends. Any failure is logged and 3128 is returned.
	 */
	private int getFreePort() {
		Log.i(TAG, "Auto detecting proxy port");
		try (ServerSocket socket = new ServerSocket(0)) {
			socket.setReuseAddress(true);
			return socket.getLocalPort();
		} catch (Exception e) {
			Log.e(TAG, "Failed detecting proxy port", e);
		}
		return AUTO_DETECT_FAILED_PORT;
	}

	/**
	 * Returns a started forwarder on success. On any failure it closes every socket it opened and
	 * rethrows a TunnelConnectionException whose target names the leg that failed.
	 */
	public SocketForwarder startConnectionThreads(SocketForwarderEventHandler eventHandler) throws TunnelConnectionException {
		// The index is taken before any connect, so failed attempts also use up an index.
		int index = totalConnectionsCount.incrementAndGet();
		// With the default of 10 seconds this is 10000 ms; it is used for every connect made
		// below.
		int connectionTimeout = (int) TimeUnit.SECONDS.toMillis(CONNECTION_TIMEOUT);
		Socket localProxySocket = null;
		SSLSocket remoteSslSocket = null;
		Socket outProxySocket = null;
		try {
			Log.i(TAG, String.format("Starting connection %d to server %s:%d", index, remoteServer, sslPort));

			try {
				localProxySocket = new Socket();
				localProxySocket.connect(new InetSocketAddress(localProxyHost, localProxyPort), connectionTimeout);
			} catch (Exception e) {
				Log.e(TAG, String.format("Failed to start connection %d to local proxy %s:%d", index, localProxyHost, localProxyPort), e);
				Statistics.i().increaseConnectionsFailed("local proxy");
				throw new TunnelConnectionException(TunnelConnectionException.Target.LocalProxy, e);
			}

			if (outProxyHost != null) {
				try {
					// Opens a plain tunnel through the outgoing proxy; TLS is layered on it next.
					outProxySocket = TunnelProxy.connectThroughHTTPProxy(outProxyHost, outProxyPort, remoteServer, sslPort, connectionTimeout);
				} catch (IOException e) {
					Log.e(TAG, String.format("Failed to start connection %d to outgoing proxy %s:%d", index, outProxyHost, outProxyPort), e);
					Statistics.i().increaseConnectionsFailed("outgoing proxy");
					throw new TunnelConnectionException(TunnelConnectionException.Target.OutgoingProxy, e);
				}

				try {
					// autoClose is true, so closing the TLS socket also closes the tunnel socket
					// underneath it.
					remoteSslSocket = (SSLSocket) sslSocketFactory.createSocket(outProxySocket, remoteServer, sslPort, true);
					remoteSslSocket.startHandshake();
				} catch (IOException e) {
					Log.e(TAG, String.format("Failed to start connection %d to server %s:%d", index, remoteServer, sslPort), e);
					Statistics.i().increaseConnectionsFailed("tunnel server");
					throw new TunnelConnectionException(TunnelConnectionException.Target.RemoteServer, e);
				}
			} else {
				try {
					// The socket is created unconnected so the connect call below can apply the
					// timeout.
					remoteSslSocket = (SSLSocket) sslSocketFactory.createSocket();
					remoteSslSocket.connect(new InetSocketAddress(remoteServer, sslPort), connectionTimeout);
					remoteSslSocket.startHandshake();
				} catch (IOException e) {
					Log.e(TAG, String.format("Failed to start connection %d to server %s:%d", index, remoteServer, sslPort), e);
					Statistics.i().increaseConnectionsFailed("tunnel server");
					throw new TunnelConnectionException(TunnelConnectionException.Target.RemoteServer, e);
				}
			}

			try {
				// The first byte sent and received confirms that the server at the other end
				// answers, before any proxy data flows.
				verifyConnection(remoteSslSocket);
			} catch (IOException e) {
				Log.e(TAG, String.format("Failed to send/receive data on connection %d to server %s:%d", index, remoteServer, sslPort), e);
				Statistics.i().increaseConnectionsFailed("send/receive");
				throw new TunnelConnectionException(TunnelConnectionException.Target.RemoteServer, e);
			}

			// Joins the local proxy socket and the remote TLS socket under this connection's
			// index.
			SocketForwarder socketForwarder = new SocketForwarder(localProxySocket, remoteSslSocket, index, "Proxy", "RemoteClient");
			socketForwarder.setEventHandler(eventHandler);
			try {
				socketForwarder.start();
			} catch (IOException e) {
				Log.e(TAG, String.format("Failed to setup forwarding %d to server %s:%d", index, remoteServer, sslPort), e);
				Statistics.i().increaseConnectionsFailed("setup forwarding");
				// The target is null here, so callers reading getTarget must allow for null.
				throw new TunnelConnectionException(null, e);
			}

			// A connection is counted only after forwarding has started.
			Statistics.i().increaseTotalConnectionCount();

			return socketForwarder;
		} catch (TunnelConnectionException e) {
			if (localProxySocket != null) {
				try {
					localProxySocket.close();
				} catch (IOException closeException) {
					Log.e(TAG, "Error closing local proxy socket", closeException);
				}
			}
			if (outProxySocket != null) {
				try {
					outProxySocket.close();
				} catch (IOException closeException) {
					Log.e(TAG, "Error closing outgoing proxy socket", closeException);
				}
			}
			if (remoteSslSocket != null) {
				try {
					remoteSslSocket.close();
				} catch (IOException closeException) {
					Log.e(TAG, "Error closing ssl socket", closeException);
				}
			}
			throw e;
		}
	}

	/**
	 * Writes a single zero byte and expects a zero byte back within VERIFY_CONNECTION_TIMEOUT
	 * seconds. A timeout throws IOException, and end of stream reads -1, which fails the check
	 * below.
	 */
	private void verifyConnection(Socket socket) throws TunnelConnectionException, IOException {
		socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(VERIFY_CONNECTION_TIMEOUT));
		socket.getOutputStream().write(0);
		int read = socket.getInputStream().read();
		if (read != 0) {
			Log.e(TAG, "Unexpected input from remote SSL socket. Expected 0, received " + read);
			throw new TunnelConnectionException(TunnelConnectionException.Target.RemoteServer, "Unexpected data from server");
		}
		// A timeout of 0 means no limit, so reads made while forwarding don't time out on idle
		// connections.
		socket.setSoTimeout(0);
	}

	private HttpProxyServer startProxy(int port) {
		File log4jConfigurationFile = new File("log4j.xml");
		// The log4j file is optional; when it exists in the working directory it is loaded and
		// watched for changes.
		if (log4jConfigurationFile.exists()) {
			DOMConfigurator.configureAndWatch(log4jConfigurationFile.getAbsolutePath(), 15L);
		}

		Log.i(TAG, "Start embedded proxy server on port: " + port);

		// withAllowLocalOnly(true) binds the proxy to loopback, where the tunnel connections reach
		// it, so other hosts can't use it.
		HttpProxyServerBootstrap bootstrap = DefaultHttpProxyServer.bootstrapFromFile("./littleproxy.properties").withPort(port).withAllowLocalOnly(true).withServerResolver(new LoggingHostResolver());

		// start binds the port; the returned server is kept so shutdown can stop it.
		HttpProxyServer proxyServer = bootstrap.start();

		Log.i(TAG, "Embedded proxy server started");

		return proxyServer;
	}

	/**
	 * Synchronized, so the hook, the stdin thread and main can't tear down at the same time.
	 * Connections stop first, then the proxy, then the stats monitor.
	 */
	public synchronized void shutdown() {
		if (stopped) {
			return;
		}
		// The flag is set before teardown, so any later call, including a nested one during
		// teardown, returns at once.
		stopped = true;

		if (connectionManager != null) {
			connectionManager.stop();
			// The connection loop closes the forwarders first, so the statistics below count them.
			connectionManager.awaitClosed();
		}
		if (localProxyServer != null) {
			localProxyServer.stop();
		}
		statsMonitor.stop();

		// Log handlers are cleared last so the steps above can still log.
		Log.clearHandlers();
	}
}
