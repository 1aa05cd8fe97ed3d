package tunnelserver;

import com.ibm.tunneling.portforwarding.TcpSocketForward;
import com.ibm.tunneling.utils.SSLUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the remote tunnel server, which is not part of this code.
 * <p>
 * It takes the client's TLS connections on one port, requiring the client's certificate; answers
 * each new connection's 0 byte with a 0 byte and keeps it in a pool. On a plain loopback port,
 * each accepted connection (the side that sends HTTP proxy requests) is joined to one pooled
 * tunnel connection that is still open, bytes copied both ways until either side closes.
 * <p>
 * Usage: TunnelServer sslPort plainPort keyStore trustStore [storePass]
 */
public class TunnelServer implements Closeable {
	private final SSLServerSocket sslServerSocket;
	private final ServerSocket plainServerSocket;
	private final BlockingQueue<Socket> pool = new LinkedBlockingQueue<>();
	private final AtomicInteger index = new AtomicInteger();

	public TunnelServer(int sslPort, int plainPort, File keyStore, File trustStore, String storePass) throws Exception {
		sslServerSocket = (SSLServerSocket) SSLUtils.createSSLContext(trustStore, keyStore, storePass).getServerSocketFactory().createServerSocket(sslPort);
		sslServerSocket.setNeedClientAuth(true);
		plainServerSocket = new ServerSocket(plainPort, 50, InetAddress.getLoopbackAddress());
		new Thread(this::acceptTunnels, "Tunnel acceptor").start();
		new Thread(this::acceptRequests, "Request acceptor").start();
	}

	public static void main(String[] args) throws Exception {
		TunnelServer server = new TunnelServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]), new File(args[3]), args.length > 4 ? args[4] : "changeit");
		System.out.println("Tunnel server stand-in: TLS on port " + server.getSslPort() + ", proxy requests on 127.0.0.1:" + server.getPlainPort());
	}

	private void acceptTunnels() {
		try {
			while (true) {
				Socket socket = sslServerSocket.accept();
				new Thread(() -> verify(socket), "Tunnel check").start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/**
	 * The handshake happens on the first read; a failed one, or any byte but 0, drops the socket.
	 */
	private void verify(Socket socket) {
		try {
			socket.setSoTimeout(10000);
			if (socket.getInputStream().read() != 0) {
				throw new IOException("Expected a 0 byte");
			}
			socket.getOutputStream().write(0);
			socket.setSoTimeout(0);
			pool.add(socket);
		} catch (IOException e) {
			System.err.println("Tunnel connection refused: " + e);
			close(socket);
		}
	}

	private void acceptRequests() {
		try {
			while (true) {
				Socket client = plainServerSocket.accept();
				Socket tunnel = takeOpenTunnel();
				new TcpSocketForward(client, tunnel, index.incrementAndGet(), "client", "tunnel").start();
			}
		} catch (IOException | InterruptedException e) {
			// closed
		}
	}

	/**
	 * Takes the next pooled connection that its client has not closed, closing those it has. The
	 * client writes nothing on a pooled connection until a request comes: a short read that times
	 * out means the connection is open; end of stream, or anything else, drops it.
	 */
	private Socket takeOpenTunnel() throws InterruptedException {
		while (true) {
			Socket tunnel = pool.take();
			try {
				tunnel.setSoTimeout(10);
				try {
					tunnel.getInputStream().read();
				} catch (SocketTimeoutException e) {
					tunnel.setSoTimeout(0);
					return tunnel;
				}
			} catch (IOException e) {
				// dropped below
			}
			close(tunnel);
		}
	}

	public int getSslPort() {
		return sslServerSocket.getLocalPort();
	}

	public int getPlainPort() {
		return plainServerSocket.getLocalPort();
	}

	/**
	 * The number of checked tunnel connections waiting for a request.
	 */
	public int getPoolSize() {
		return pool.size();
	}

	@Override
	public void close() {
		close(sslServerSocket);
		close(plainServerSocket);
		for (Socket socket : pool) {
			close(socket);
		}
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}
}
