/*
 * Checks two proxy selectors: one installed as the JVM default, which sends chosen hosts to a
 * fixed HTTP proxy and passes every other host on, and a standalone one that proxies any URI it is
 * given.
 */
package com.ibm.android.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProxySelectorsTest {

    @Test
    void customSelectorRoutesChosenHostsAndLeavesOthersToTheDefault() {
        URI other = URI.create("http://other.example/");
        // The default answer for a host with no route is recorded before any route is added, so
        // later checks compare against it.
        java.util.List<Proxy> before = ProxySelector.getDefault().select(other);
        CustomProxySelector.setProxyForHost("Site.Example", "127.0.0.1", 3128);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128));

        // Host matching ignores case, since the route was set for "Site.Example" and the lookup
        // uses "SITE.example" over https.
        assertEquals(Arrays.asList(proxy), ProxySelector.getDefault().select(URI.create("https://SITE.example/a")));
        assertEquals(before, ProxySelector.getDefault().select(other));
        // After clear, the chosen host gets the recorded default answer again.
        CustomProxySelector.clear();
        assertEquals(before, ProxySelector.getDefault().select(URI.create("https://site.example/a")));
    }

    @Test
    void simpleSelectorRoutesEverythingThroughItsProxy() {
        assertEquals(Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 8888))),
                new SimpleProxySelector("127.0.0.1", 8888).select(URI.create("ftp://anything/")));
    }
}
