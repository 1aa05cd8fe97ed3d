/*
 * Tests the URL helpers: which URLs count as secure, adding a second slash after an http or https
 * scheme, and whether a URL's file extension names media.
 */
package com.ibm.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.junit.jupiter.api.Test;

class URLUtilsTest {

    @Test
    void onlyPlainHttpAndFtpToOtherHostsAreInsecure() throws Exception {
        assertFalse(URLUtils.isUrlSecure(new URL("http://example.com/a")));
        assertFalse(URLUtils.isUrlSecure(new URL("FTP://example.com/a")));
        assertTrue(URLUtils.isUrlSecure(new URL("https://example.com/a")));
        assertTrue(URLUtils.isUrlSecure(new URL("http://LocalHost:8080/")));
        assertTrue(URLUtils.isUrlSecure(new URL("http://127.0.0.1/")));
        assertTrue(URLUtils.isUrlSecure(new URL("http://[::1]/")));
        assertTrue(URLUtils.isUrlSecure(new URL("file:/tmp/a")));
        assertFalse(URLUtils.isLocalHost("127.0.0.2"));
    }

    @Test
    void fixesASingleSlashAfterTheScheme() {
        // Only http and https get the second slash. A correct URL passes unchanged, and ftp:/ is
        // left as it is.
        assertEquals("http://example.com/a", URLUtils.fixIncorrectURL("http:/example.com/a"));
        assertEquals("https://example.com/", URLUtils.fixIncorrectURL("https:/example.com/"));
        assertEquals("http://example.com/a", URLUtils.fixIncorrectURL("http://example.com/a"));
        assertEquals("ftp:/example.com", URLUtils.fixIncorrectURL("ftp:/example.com"));
    }

    @Test
    void mediaIsAnImageAudioOrVideoExtension() throws Exception {
        // The extension matches in any case and ignores the query. A dot in a folder name gives no
        // extension, and an extension with no known Mime Type is not media.
        assertTrue(URLUtils.isMediaContentType(new URL("http://example.com/logo.PNG")));
        assertTrue(URLUtils.isMediaContentType(new URL("http://example.com/v/clip.mp4?x=1")));
        assertTrue(URLUtils.isMediaContentType(new URL("http://example.com/a.b/song.mp3")));
        assertFalse(URLUtils.isMediaContentType(new URL("http://example.com/notes.txt")));
        assertFalse(URLUtils.isMediaContentType(new URL("http://example.com/data.unknownext")));
        assertFalse(URLUtils.isMediaContentType(new URL("http://example.com/images.d/readme")));
    }
}
