package sun.net;

import java.net.Socket;

/**
 * Gives access to the protected server socket of a {@link NetworkClient}.
 */
public class IBMInternalSiteScanningNetworkClient extends NetworkClient {

	/**
	 * Returns the server socket of the given client.
	 */
	public static Socket getServerSocket(NetworkClient networkClient) {
		// Lives in sun.net to read the protected field; works only where that package is not
		// sealed.
		return networkClient.serverSocket;
	}
}
