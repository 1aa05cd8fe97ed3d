/*
 * Routes connections for chosen hosts through an HTTP proxy and leaves all other hosts to the
 * selector that was the JVM default before this one. getInstance creates the single instance on
 * first use and installs it as the default. The static setProxyForHost and clear both go through
 * getInstance, so either call also installs it. select checks the host map first, then the saved
 * default, then falls back to a direct connection.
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CustomProxySelector extends ProxySelector {
    private static final String TAG = CustomProxySelector.class.getSimpleName();
    private static CustomProxySelector instance = null;
    protected ProxySelector defaultProxySelector;
    /**
     * Host keys ignore case, as DNS names do. Synchronized, as select runs on the JVM's network
     * threads while the map changes.
     */
    protected Map<String, Proxy> hostToProxyMap = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));

    public synchronized static CustomProxySelector getInstance() {
        if (instance == null) {
            // The old default is read before setDefault replaces it, so select delegates to that
            // selector and not back to this instance.
            instance = new CustomProxySelector(ProxySelector.getDefault());
            ProxySelector.setDefault(instance);
        }
        return instance;
    }

    private CustomProxySelector(ProxySelector defaultProxySelector) {
        this.defaultProxySelector = defaultProxySelector;
    }

    public static void setProxyForHost(String targetHost, String proxyHost, int proxyPort) {
        // A repeated host, in any letter case, replaces its earlier proxy.
        getInstance().hostToProxyMap.put(targetHost, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
    }

    public static void clear() {
        getInstance().hostToProxyMap.clear();
    }

    @Override
    public List<Proxy> select(URI uri) {
        String host = uri.getHost();
        Proxy proxy = hostToProxyMap.get(host);

        if (proxy != null) {
            return Arrays.asList(proxy);
        }
        if (defaultProxySelector != null) {
            return defaultProxySelector.select(uri);
        }
        return Arrays.asList(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        Log.e(TAG, "Failed to connect to URI " + uri + " using proxy " + sa, ioe);
    }
}
