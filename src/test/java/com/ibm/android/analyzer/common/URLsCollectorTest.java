/*
 * Checks that URLsCollector keeps web URLs and their domains, drops file URLs and text that is not
 * a URL, and exports both sets sorted, one per line.
 */
package com.ibm.android.analyzer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class URLsCollectorTest {

    @Test
    void collectsWebUrlsAndExportsThemSorted(@TempDir File dir) throws Exception {
        Set<String> domains = new HashSet<>();
        Set<String> urls = new HashSet<>();
        URLsCollector collector = new URLsCollector(domains, urls);
        for (String url : new String[] { "https://z.com/", "http://b.a.com/x", "file:/etc/hosts", "not a url", "http://a.b.com/",
                "http://a.com/b", "http://a.com/a", "mailto:me@a.com" }) {
            collector.addURLs(url);
        }

        File domainsFile = new File(dir, "domains.txt");
        File urlsFile = new File(dir, "urls.txt");
        collector.exportToFile(domainsFile, urlsFile);
        // Domains sort by their labels from the top level down (com.a, com.a.b, com.b.a, com.z).
        // The mailto URL adds no domain but stays in the URL list, which sorts as plain text, so
        // "http:" comes before "https".
        assertEquals(Arrays.asList("a.com", "b.a.com", "a.b.com", "z.com"), Files.readAllLines(domainsFile.toPath()));
        assertEquals(Arrays.asList("http://a.b.com/", "http://a.com/a", "http://a.com/b", "http://b.a.com/x", "https://z.com/", "mailto:me@a.com"),
                Files.readAllLines(urlsFile.toPath()));
    }
}
