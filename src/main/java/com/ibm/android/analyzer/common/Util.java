/*
 * Collects static helpers the analyzer calls for temp file paths, exception text, jar manifest
 * times, indented printing, lenient int parsing, byte size display and diagnostic logging. No
 * mutable state is shared. The links between methods are few: println builds its prefix with
 * getIndent, and logSystemInformation formats memory with byteCountToDisplaySize and dumps the
 * sorted system properties.
 */
package com.ibm.android.analyzer.common;

import com.ibm.android.analyzer.common.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

// Utility class
public class Util {
    private static final String TAG = Util.class.getSimpleName();
    static final String INDENT = "    ";

    public static File getTempFile() {
        return getTempFile("");
    }

    /**
     * Only builds a path under java.io.tmpdir, named by a random UUID; nothing is created on disk.
     * The extension is appended as given, so ".json" yields "<uuid>.json" while "json" yields no
     * dot.
     */
    public static File getTempFile(String fileExtension) {
        String tempDir = System.getProperty("java.io.tmpdir");
        UUID uuid = UUID.randomUUID();
        return new File(tempDir, uuid.toString() + fileExtension);
    }

    public static String ValueOrNullStr(Object o) {
        return (null == o) ? "$null" : o.toString();
    }

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Builds one line per throwable in the cause chain from toString alone, with no stack frames:
     * an exception wrapping an IOException gives two lines, the second starting "Caused by: ".
     */
    public static String getFullExceptionDetails(Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e);
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            sb.append(System.lineSeparator());
            sb.append("Caused by: ");
            sb.append(cause.toString());
        }
        return sb.toString();
    }

    public static Throwable getDeepestCause(Throwable t) {
        if (t.getCause() == null) {
            return t;
        }
        return getDeepestCause(t.getCause());
    }

    public static java.sql.Timestamp getJarTime(File file) throws IOException {
        try (JarFile jar = new JarFile(file)) {
            // The jar must contain the manifest entry. That entry's stored modification time
            // becomes the timestamp, and try-with-resources closes the jar even on failure.
            JarEntry manifest = jar.getJarEntry("META-INF/MANIFEST.MF");
            return new java.sql.Timestamp(manifest.getTime());
        }
    }

    public static String getIndent(int level) {
        StringBuilder out = new StringBuilder();
        // Post-decrement runs the loop exactly level times: 2 gives eight spaces, while zero or a
        // negative level gives an empty string.
        while (level-- > 0) {
            out.append(INDENT);
        }
        return out.toString();
    }

    public static void println(PrintWriter out, int level, String what) {
        // Indents continuation lines too: at level 1, "a\nb" prints as "    a" then "    b". The
        // writer is flushed after every call.
        String data = what.replace("\n", "\n" + getIndent(level));
        out.println(getIndent(level) + data);
        out.flush();
    }

    public static int parseIntNoException(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            Log.w(TAG, "parseIntNoException: Integer.parseInt(" + str + ") failed!", ex);
        }
        // Any unparseable or null input logs a warning and yields -1. A real "-1" parses to the
        // same value.
        return -1;
    }

    public static String byteCountToDisplaySize(long size) {
        String displaySize;

        long ONE_GiB = 1024 * 1024 * 1024L;
        long ONE_MiB = 1024 * 1024L;
        long ONE_KiB = 1024L;

        // GiB uses >= but MiB and KiB use >, so exactly 1048576 shows "1024 KB" and exactly 1024
        // shows "1024 B". Values are divided by powers of 1024, and "#.##" keeps at most two
        // decimals: 1536 gives "1.5 KB".
        if (size >= ONE_GiB) {
            DecimalFormat df = new DecimalFormat("#.##");
            displaySize = df.format((double) size / ONE_GiB) + " GB";
        } else if (size > ONE_MiB) {
            DecimalFormat df = new DecimalFormat("#.##");
            displaySize = df.format((double) size / ONE_MiB) + " MB";
        } else if (size > ONE_KiB) {
            DecimalFormat df = new DecimalFormat("#.##");
            displaySize = df.format((double) size / ONE_KiB) + " KB";
        } else {
            DecimalFormat df = new DecimalFormat("#.##");
            displaySize = df.format(size) + " B";
        }
        return displaySize;
    }

    public static void logSystemInformation(String logtag, String implementationVersion) {
        Log.i(logtag, "Implementation version is: " + implementationVersion);
        try {
            // Both lookups share one try, so if the address lookup fails the name line is skipped
            // and the fallback reports the name as unknown.
            Log.i(logtag, "Current machine IP: " + InetAddress.getLocalHost().getHostAddress());
            Log.i(logtag, "Current machine name: " + InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            Log.i(logtag, "Current machine name: unknown");
        }

        Runtime runtime = Runtime.getRuntime();
        List<String> arguments = java.lang.management.ManagementFactory
                .getRuntimeMXBean().getInputArguments();
        Log.i(logtag, "JVM input arguments: " + StringUtils.join(arguments, " "));
        Log.i(logtag, "Max VM memory: " + byteCountToDisplaySize(runtime.maxMemory()));
        Log.i(logtag, "Available processors: " + runtime.availableProcessors());
        Log.i(logtag, "System properties: " + getSystemProperties());
    }

    private static String getSystemProperties() {
        List<String> p = new ArrayList<>();
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            p.add(e.getKey() + ": " + e.getValue());
        }
        Collections.sort(p);
        return StringUtils.join(p, "\n");
    }

    public static String getAllThreadStackTraces() {
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        List<String> result = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
            Thread thread = entry.getKey();

            String stackTrace = StringUtils.join(Arrays.asList(entry.getValue()), "\n\t");
            if (StringUtils.isNullOrWhitespace(stackTrace)) {
                stackTrace = "No stack trace";
            }

            // %04x prints the id in hex padded to four digits, so id 26 gives "001a". Sorting the
            // finished strings then orders threads by this hex text.
            result.add(String.format("Thread %04x (%s):\n\t%s",
                    thread.getId(),
                    thread.getName(),
                    stackTrace));
        }
        Collections.sort(result);
        return StringUtils.join(result, "\n");
    }
}
