/*
 * Provides static URL helpers: deciding whether a URL uses an insecure scheme on a non-local host,
 * repairing an http or https URL written with a single slash after the colon, and reporting
 * whether a URL path's extension resolves through MimeTypeManager to an image, audio or video
 * type. The patterns and the media-type set are built once in the static initializer and only read
 * afterwards.
 */
package com.ibm.analyzer.common.utils;

import com.ibm.android.analyzer.common.Log;
import com.ibm.android.analyzer.common.models.MimeTypeManager;
import com.ibm.android.analyzer.common.utils.StringUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLUtils {

    private final static String TAG = URLUtils.class.getSimpleName();

    private final static String _127_0_0_1 = "127.0.0.1";
    private final static String LOCALHOST = "localhost";

    private final static String HTTP = "http";
    private final static String FTP = "ftp";

    private final static Pattern PATTERN_INCORRECT_URL;

    private static Pattern PATTERN_EXTENSION;

    private static String[] PHISHING_MIME_TYPES = {"image", "audio", "video"};

    private static Set<String> sPhishingMimeTypes;

    static {
        PATTERN_INCORRECT_URL = Pattern.compile("^(http|https):/[^/].*");

        // The leading .* is greedy, so group 1 is everything after the last dot of the path;
        // "/a/b.tar.gz" gives "gz", and a path with no dot does not match.
        PATTERN_EXTENSION = Pattern.compile(".*[.](.+)");

        sPhishingMimeTypes = new HashSet<>(Arrays.asList(PHISHING_MIME_TYPES));
    }

    /**
     * Returns false only when the scheme is http or ftp, in any case, and the host is not local.
     * https, other schemes, and a blank scheme or host all give true.
     */
    public static boolean isUrlSecure(URL url) {
        String protocol = url.getProtocol();
        String host = url.getHost();

        // it's not an url, don't check
        if (StringUtils.isNullOrWhitespace(protocol) || StringUtils.isNullOrWhitespace(host)) {
            return true;
        }

        // do not check localhost
        if (URLUtils.isLocalHost(host)) {
            return true;
        }

        if (protocol.equalsIgnoreCase(HTTP) || protocol.equalsIgnoreCase(FTP)) {
            return false;
        }

        return true;
    }

    public static boolean isLocalHost(String host) {
        if (host.equalsIgnoreCase(LOCALHOST) || host.equals(_127_0_0_1) || host.equals("[::1]")) {
            return true;
        }
        return false;
    }

    public static String fixIncorrectURL(String url) {
        Matcher mIncorrectURL = PATTERN_INCORRECT_URL.matcher(url);
        if (mIncorrectURL.matches()) {
            String scheme = mIncorrectURL.group(1);
            url = url.replaceFirst(String.format("%s:/", scheme), String.format("%s://", scheme));
        }
        return url;
    }

    /**
     * Checks if the extension of the URL path resolves, through MimeTypeManager, to an image,
     * audio or video Mime Type.
     *
     * @param url The URL including the path for the extension to be resolved
     * @return true if the resolved Mime Type is one of the media types
     */
    public static boolean isMediaContentType(URL url) {
        Matcher mExtension = PATTERN_EXTENSION.matcher(url.getPath());
        if (mExtension.matches()) {
            String extension = mExtension.group(1);
            MimeTypeManager.MimeType mimeType = MimeTypeManager.getManager().resolve(extension);
            if (null == mimeType) {
                Log.d(TAG, "Unable to resolve Mime Type for extension " + extension);
            } else if (sPhishingMimeTypes.contains(mimeType.getType())) {
                Log.d(TAG, "Downgrading to Phishing for mime type: " + mimeType);
                return true;
            }

        }
        return false;
    }
}
