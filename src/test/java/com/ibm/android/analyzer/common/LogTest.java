/*
 * Drives the log end to end. It starts the log with a file name the folder cannot hold, then
 * writes at each level with tag and console settings. It captures records from another logger and
 * from standard error, then reads back the log file and the out and err files. The order of calls
 * matters, because each setting changes the format of later entries and clearHandlers restores
 * System.out.
 */
package com.ibm.android.analyzer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {

    /**
     * Reads a whole file as UTF-8 lines.
     */
    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void logsToAFileAndTheConsole(@TempDir File dir) throws IOException {
        PrintStream console = System.out;
        // Set before init; the test later expects standard output and error in out.txt and err.txt
        // in the log folder.
        Log.setRedirectStandardOutput(true);
        // a name the folder cannot hold
        Log.init(dir.getPath(), StringUtils.repeat('x', 300) + ".log", true);
        // Because the 300-character name cannot be created, the log falls back to a file named
        // Crawler followed by one to three digits, and exactly one such file is expected.
        File[] logs = dir.listFiles((folder, name) -> name.matches("Crawler\\.\\d{1,3}\\.log"));
        assertEquals(1, logs.length);

        Log.i("Tag", "info");
        Log.o("Tag", "with time and tag");
        // From here the console lines drop the time and tag, as the plain "without" in out.txt
        // shows.
        Log.setPrintTagToConsole(false);
        Log.out("Tag", "without");
        // With one line per entry, the CR LF is written as the escaped text, so the entry stays on
        // one line.
        Log.d("Tag", "line\r\none");
        Log.flushLogs(); // waits for the queued lines; later ones are written at once
        // From here a multi-line message continues on lines starting with a tab, and stack frames
        // get two tabs.
        Log.setSingleLinePerEntry(false);
        Log.w("Tag", "two\nlines");
        Log.e("Tag", "failed", new IOException("disk"));
        // A record from another library's logger appears under the tag (External), with its level
        // and message on a tab-indented line.
        java.util.logging.Logger.getLogger("other.library").warning("from elsewhere");
        System.err.println("to err");
        Log.clearHandlers();
        assertEquals(console, System.out);

        List<String> log = lines(logs[0]);
        String prefix = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d +";
        String thread = " \\[[0-9a-f]{4,}:main\\] ";
        assertTrue(log.get(0).matches(prefix + "INFO \\[[0-9a-f]{4,}:main\\] Log: Logs started"), log.get(0));
        assertTrue(log.get(1).matches(prefix + "INFO" + thread + "Tag: info"), log.get(1));
        // Log.o entries appear at level OFF in the file.
        assertTrue(log.get(2).matches(prefix + "OFF" + thread + "Tag: with time and tag"), log.get(2));
        assertTrue(log.get(3).matches(prefix + "INFO" + thread + "Tag: without"), log.get(3));
        assertTrue(log.get(4).matches(prefix + "FINE" + thread + "Tag: line\\\\r\\\\none"), log.get(4));
        assertTrue(log.get(5).matches(prefix + "WARNING" + thread + "Tag: two"), log.get(5));
        assertEquals("\tlines", log.get(6));
        assertTrue(log.get(7).matches(prefix + "SEVERE" + thread + "Tag: failed. Exception: java.io.IOException: disk"), log.get(7));
        assertTrue(log.get(8).matches("\t\tat com.ibm.android.analyzer.common.LogTest.logsToAFileAndTheConsole\\(LogTest.java:\\d+\\)"), log.get(8));
        assertTrue(String.join("\n", log).matches("(?s).*INFO" + thread + "\\(External\\): .*\n\tWARNING: from elsewhere\n.*"), String.join("\n", log));

        List<String> out = lines(new File(dir, "out.txt"));
        assertTrue(out.get(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\tTag: with time and tag"), out.get(0));
        assertEquals("without", out.get(1));
        assertEquals("to err", lines(new File(dir, "err.txt")).get(0));
    }
}
