/*
 * Covers the Util helpers: size display, indents and indented printing, tolerant integer parsing,
 * temp file names, exception cause chains and stack traces, thread dumps, system information
 * logging and a jar's time.
 */
package com.ibm.android.analyzer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    @Test
    void sizesAndIndents() {
        // A larger unit is used only above 1024 of the smaller one, so 1024 gives 1024 B and 1025
        // gives 1 KB. One decimal shows only when it is not zero, as in 1536 = 1.5 × 1024, which
        // gives 1.5 KB.
        assertEquals("1024 B", Util.byteCountToDisplaySize(1024));
        assertEquals("1 KB", Util.byteCountToDisplaySize(1025));
        assertEquals("1.5 KB", Util.byteCountToDisplaySize(1536));
        assertEquals("1024 KB", Util.byteCountToDisplaySize(1024 * 1024));
        assertEquals("1.5 MB", Util.byteCountToDisplaySize(1024 * 1536));
        assertEquals("1 GB", Util.byteCountToDisplaySize(1024 * 1024 * 1024));
        assertEquals("2.5 GB", Util.byteCountToDisplaySize(1024L * 1024 * 1024 * 5 / 2));

        // Each level indents four spaces and a negative level gives none. println indents every
        // line of a multi-line text.
        assertEquals("        ", Util.getIndent(2));
        assertEquals("", Util.getIndent(-1));
        StringWriter out = new StringWriter();
        Util.println(new PrintWriter(out), 1, "a\nb");
        assertEquals("    a\n    b" + System.lineSeparator(), out.toString());
        // A string that is not a whole integer parses as -1.
        assertEquals(42, Util.parseIntNoException("42"));
        assertEquals(-1, Util.parseIntNoException("4 2"));

        // getTempFile names a file in java.io.tmpdir ending in the suffix but does not create it.
        File temp = Util.getTempFile(".txt");
        assertEquals(new File(System.getProperty("java.io.tmpdir")), temp.getParentFile());
        assertTrue(temp.getName().endsWith(".txt"));
        assertFalse(temp.exists());
    }

    @Test
    void exceptionDetails() {
        IOException root = new IOException("root");
        RuntimeException top = new RuntimeException("top", new IllegalStateException("middle", root));
        // getDeepestCause follows the causes to the last one. getFullExceptionDetails gives each
        // exception's class and message, one per line, with Caused by before each cause and no
        // stack frames.
        assertEquals(root, Util.getDeepestCause(top));
        assertEquals(String.join(System.lineSeparator(), "java.lang.RuntimeException: top", "Caused by: java.lang.IllegalStateException: middle",
                "Caused by: java.io.IOException: root"), Util.getFullExceptionDetails(top));
        assertTrue(Util.getStackTrace(top).startsWith("java.lang.RuntimeException: top" + System.lineSeparator() + "\tat com.ibm.android.analyzer.common.UtilTest.exceptionDetails"));
    }

    @Test
    void systemInformationThreadDumpAndJarTime(@TempDir File dir) throws Exception {
        // The dump heads each thread with its id in at least four hex digits and its name, with
        // frames on tab-indented lines. The app// prefix is how the JDK prints frames of classes
        // from the application class loader.
        String dump = Util.getAllThreadStackTraces();
        assertTrue(dump.contains(String.format("Thread %04x (main):\n\t", Thread.currentThread().getId())), dump);
        assertTrue(dump.contains(")\n\tapp//com.ibm.android.analyzer.common.UtilTest."), dump);

        // Logging to this folder writes log.txt, which is read after clearHandlers. The arguments
        // checked are the ones this test JVM runs with, and the system properties appear with
        // their line breaks escaped as \n.
        Log.init(dir.getPath(), false);
        Util.logSystemInformation("Info", "1.2.3");
        Log.clearHandlers();
        String log = new String(Files.readAllBytes(new File(dir, "log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Info: Implementation version is: 1.2.3"), log);
        assertTrue(log.contains("Info: JVM input arguments: --patch-module=java.base="), log);
        assertTrue(log.contains("=ALL-UNNAMED --add-exports=java.base/sun.net.www.http=ALL-UNNAMED"), log);
        assertTrue(log.contains("\\njava.io.tmpdir: "), log);

        File jar = new File(dir, "a.jar");
        new JarOutputStream(new FileOutputStream(jar), new Manifest()).close();
        // A jar written just now must report a time within 10 s of the clock.
        long time = Util.getJarTime(jar).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 10000, "jar time " + time);
    }
}
