package com.ibm.android.analyzer.common.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class StringUtils {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * True for null, empty, or only whitespace.
     */
    public static boolean isNullOrWhitespace(String string) {
        return org.apache.commons.lang3.StringUtils.isBlank(string);
    }

    /**
     * Joins the items' toString() values with the separator; a null item gives an empty string.
     */
    public static String join(List<?> items, String separator) {
        // A null list gives null, not an empty string.
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }
}
