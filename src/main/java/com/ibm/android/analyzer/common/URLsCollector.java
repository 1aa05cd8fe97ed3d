/*
 * Gathers host names and URL strings into two sets supplied by the caller, then writes each set to
 * its own file, one entry per line. Domains are ordered by their reversed labels so subdomains sit
 * next to their parent domain; URLs are sorted as plain strings.
 */
package com.ibm.android.analyzer.common;

import com.ibm.android.analyzer.common.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Helper class to collect domains and urls and export them to files
 */
public class URLsCollector {
    private static final String TAG = URLsCollector.class.getSimpleName();

    private Set<String> domainSet;
    private Set<String> urlSet;

    /**
     * The sets are stored by reference, so additions show up in the caller's sets.
     */
    public URLsCollector(Set<String> domainSet, Set<String> urlSet) {

        this.domainSet = domainSet;
        this.urlSet = urlSet;
    }

    /**
     * Malformed strings and file URLs are dropped silently. A URL whose host is blank still goes
     * into the URL set but adds no domain.
     */
    public void addURLs(String urlString) {
        try {
            URL url = new URL(urlString);
            if ("file".equalsIgnoreCase(url.getProtocol())) {
                return;
            }

            String host = url.getHost();
            if (!StringUtils.isNullOrWhitespace(host)) {
                domainSet.add(host);
            }

            urlSet.add(urlString);
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Example: "b.example.com", "a.other.org", "example.com" become "com.example.b",
     * "org.other.a", "com.example". These sort to "com.example", "com.example.b", "org.other.a"
     * and are restored to their normal form in that order.
     */
    public static void reverseSortDomainList(List<String> domains) {
        for (int i = 0; i < domains.size(); i++) {
            domains.set(i, reverseDomain(domains.get(i)));
        }
        Collections.sort(domains);

        for (int i = 0; i < domains.size(); i++) {
            domains.set(i, reverseDomain(domains.get(i)));
        }
    }

    private static String reverseDomain(String domain) {
        List<String> components = new ArrayList<>(Arrays.asList(domain.split("\\.")));
        Collections.reverse(components);

        return String.join(".", components);
    }

    /**
     * Each file is written in its own try block, so a failure on the domains file is logged and
     * the URLs file is still written.
     */
    public void exportToFile(File domainsFile, File urlsFile) {
        // Save domain list to the domains file
        try {
            List<String> domainList = new ArrayList<>(domainSet);
            reverseSortDomainList(domainList);

            FileUtils.writeLines(domainsFile, domainList);
        } catch (IOException e) {
            Log.e(TAG, "Failed writing domains file", e);
        }

        // Save url list to the urls file
        try {
            List<String> urlList = new ArrayList<>(urlSet);
            Collections.sort(urlList);

            FileUtils.writeLines(urlsFile, urlList);
        } catch (IOException e) {
            Log.e(TAG, "Failed writing urls file", e);
        }
    }
}
