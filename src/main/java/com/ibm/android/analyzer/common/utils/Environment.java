/*
 * Holds process-wide environment facts: OS and JVM vendor checks made by substring on system
 * properties, Java and null-device paths, and a working directory with "inputs" and "outputs"
 * children kept in static fields. One of the setupWorkingDirectory methods must run before the
 * directory getters, which otherwise return null. The property readers return the given default
 * when a system property is missing, blank or fails to parse.
 */
package com.ibm.android.analyzer.common.utils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Environment {

    private static File workingDir = null;
    private static File inputDir = null;
    private static File outputDir = null;

    public static final String osName = System.getProperty("os.name");
    public static final String vendorName = System.getProperty("java.vendor");

    /**
     * Read once when the class loads, so changing the TlsProtocolVersion property later has no
     * effect here.
     */
    public static final String TLS_PROTOCOL_VERSION = System.getProperty("TlsProtocolVersion", "TLSv1.2");

    public static boolean isWindows() {
        return osName.toLowerCase().contains("win");
    }

    public static boolean isMac() {
        return osName.toLowerCase().contains("mac");
    }

    public static boolean isLinux() {
        return osName.toLowerCase().contains("linux");
    }

    public static boolean isIBM() {
        return vendorName.contains("IBM");
    }

    public static boolean isOracle() {
        return vendorName.contains("Oracle");
    }

    public static File getJavaDirectory() {
        String javaHome = System.getProperty("java.home");
        return new File(javaHome, "bin");
    }

    public static String getJavaExecutable() {
        File javaDir = getJavaDirectory();
        return new File(javaDir, "java").getAbsolutePath();
    }

    public static File getNullFile() {
        if (isWindows()) {
            return new File("NUL");
        } else {
            return new File("/dev/null");
        }
    }

    private static String getDataDirectory() {
        final String baseDir;

        if (isWindows()) {
            baseDir = System.getenv("LOCALAPPDATA");
        } else {
            baseDir = System.getProperty("user.home");
        }

        return baseDir + File.separator + "IBM" + File.separator + "MobileAnalyzer";
    }

    public static void setupWorkingDirectory(String scanName) {
        // Only the first call chooses a directory and later calls keep it, though the File
        // overload below still replaces it.
        if (workingDir != null) {
            return;
        }

        workingDir = new File(getDataDirectory() + File.separator + "work", scanName);
        String workingDirPath = workingDir.getAbsolutePath();
        int c = 1;
        // Suffixes are added to the original path, not to the last try: if "work/scan" and
        // "work/scan 2" exist, the result is "work/scan 3". Only paths are computed; no directory
        // is created.
        while (workingDir.exists()) {
            c++;
            workingDir = new File(workingDirPath + " " + String.valueOf(c));
        }

        inputDir = new File(workingDir, "inputs");
        outputDir = new File(workingDir, "outputs");

        System.out.println("Working directory set to: " + workingDir);
    }

    public static void setupWorkingDirectory(File directory) {
        // Sets the directory unconditionally, overriding any earlier choice, and makes later
        // name-based calls no-ops.
        workingDir = directory;
        inputDir = new File(workingDir, "inputs");
        outputDir = new File(workingDir, "outputs");
    }

    public static File getWorkingDirectory() {
        return workingDir;
    }

    public static File getInputDirectory() {
        return inputDir;
    }

    public static File getOutputDirectory() {
        return outputDir;
    }

    public static String getNetworkIPAddress() throws UnknownHostException {
        InetAddress ip = InetAddress.getLocalHost();
        return ip.getHostAddress();
    }

    public static String readStringProperty(String propertyName, String defaultValue) {
        String v = System.getProperty(propertyName);
        if (StringUtils.isNullOrWhitespace(v)) {
            return defaultValue;
        }
        return v;
    }

    public interface Parser<T> {
        public T fromString(String value);
    }

    public static <T> T readProperty(String propertyName, T defaultValue, Parser<T> parser) {
        String v = System.getProperty(propertyName);
        T result = defaultValue;
        // The parser runs only on non-blank text, and any exception it throws yields the default,
        // so "12x" for an int property gives the default.
        if (!StringUtils.isNullOrWhitespace(v)) {
            try {
                result = parser.fromString(v);
            } catch (Exception ex) {
                result = defaultValue;
            }
        }
        return result;
    }

    public static int readIntProperty(String propertyName, int defaultValue) {
        return readProperty(propertyName, defaultValue, Integer::parseInt);
    }

    public static boolean readBooleanProperty(String propertyName, boolean defaultValue) {
        // Boolean.parseBoolean never throws: any text other than "true" in any case, such as
        // "yes", gives false rather than the default.
        return readProperty(propertyName, defaultValue, Boolean::parseBoolean);
    }

    public static double readDoubleProperty(String propertyName, double defaultValue) {
        return readProperty(propertyName, defaultValue, Double::parseDouble);
    }
}
