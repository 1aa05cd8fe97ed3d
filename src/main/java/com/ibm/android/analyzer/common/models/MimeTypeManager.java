package com.ibm.android.analyzer.common.models;

import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * Resolves file extensions to Mime Types through the JDK's file name map.
 */
public class MimeTypeManager {
    /**
     * There is one shared instance, built when the class loads.
     */
    private static final MimeTypeManager manager = new MimeTypeManager();

    private final FileNameMap fileNameMap = URLConnection.getFileNameMap();

    public static MimeTypeManager getManager() {
        return manager;
    }

    /**
     * @return the Mime Type of files with this extension, or null when it is unknown
     */
    public MimeType resolve(String extension) {
        // The map matches only on the extension, so any base name will do. For example, "png"
        // looks up "file.png".
        String contentType = fileNameMap.getContentTypeFor("file." + extension);
        return contentType == null ? null : new MimeType(contentType);
    }

    public static class MimeType {
        private final String mimeType;

        private MimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        /**
         * The top-level type, such as "image" for image/png.
         */
        public String getType() {
            // A type with no '/' makes indexOf give -1, and substring then throws
            // StringIndexOutOfBoundsException.
            return mimeType.substring(0, mimeType.indexOf('/'));
        }

        @Override
        public String toString() {
            return mimeType;
        }
    }
}
