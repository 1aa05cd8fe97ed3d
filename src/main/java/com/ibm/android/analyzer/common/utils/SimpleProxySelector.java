/*
 * Proxy selector that sends every URI through one HTTP proxy given by host name and port, and logs
 * connection failures.
 */
package com.ibm.android.analyzer.common.utils;

import com.ibm.android.analyzer.common.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

public class SimpleProxySelector extends ProxySelector {
	
	private static final String TAG = SimpleProxySelector.class.getSimpleName();
	private String hostname;
	private int port;

    public SimpleProxySelector(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    @Override
    public List<Proxy> select(URI uri) {
        // Always route through the single configured HTTP proxy
        return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostname, port)));
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        Log.e(TAG, "Failed to connect to URI " + uri + " using proxy " + sa, ioe);
    }

}
