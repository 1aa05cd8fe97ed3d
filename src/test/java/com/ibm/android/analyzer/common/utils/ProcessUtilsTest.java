/*
 * Runs real shell commands through ProcessUtils. It checks exit values, merged output, failures,
 * working folder and environment, timeouts, reading until a pattern, pid lookup and the kill
 * variants, plus line delivery in ProcessListenerRunnable. The tests need sh, head and sleep on a
 * Unix system, and each wait is bounded, so a stuck process fails the test instead of hanging it.
 */
package com.ibm.android.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class ProcessUtilsTest {

    /**
     * Wraps a script as sh -c so that it can use redirection, exit codes and several commands.
     */
    private static List<String> sh(String script) {
        return Arrays.asList("sh", "-c", script);
    }

    @Test
    void runsProcessesAndReadsOutputAndExitValues() throws Exception {
        // runProcessSync returns the exit value. The next 200000-byte case passes only if the
        // child's output is drained, so it cannot block on a full pipe.
        assertEquals(3, ProcessUtils.runProcessSync(sh("exit 3"), 5000));
        assertEquals(0, ProcessUtils.runProcessSync("true", "", 5000));
        // more output than a pipe holds, which nobody reads
        assertEquals(0, ProcessUtils.runProcessSync(sh("head -c 200000 /dev/zero"), 5000));
        // Arguments are passed as given, so "a b" stays one argument and echo prints it with a
        // newline.
        assertEquals("a b\n", ProcessUtils.readProcessOutput(ProcessUtils.startProcess("echo", "a b"), 5000));

        // Standard error is joined to the output, so both lines come back along with the exit
        // value 2.
        ProcessUtils.ProcessResult result = ProcessUtils.runAndReturnOutputAndExitValue(sh("echo out; echo err >&2; exit 2"), 5000);
        assertEquals("out\nerr\n", result.output);
        assertEquals(2, result.exitValue);
        assertEquals("ok\n", ProcessUtils.runAndCheckExitValue(sh("echo ok"), 5000));
        // A non-zero exit makes runAndCheckExitValue throw, with the exit value and the output in
        // the message.
        ProcessUtils.ProcessException failed = assertThrows(ProcessUtils.ProcessException.class,
                () -> ProcessUtils.runAndCheckExitValue(sh("echo no; exit 1"), 5000));
        assertEquals("Process failed with error: 1 and output: no\n", failed.getMessage());

        // The canonical path is used so that the expected text matches the folder that pwd prints.
        File dir = Files.createTempDirectory("process").toFile().getCanonicalFile();
        Process process = ProcessUtils.startProcess(sh("pwd; echo $GREETING"), dir, Collections.singletonMap("GREETING", "hi"));
        assertEquals(dir + "\nhi\n", ProcessUtils.readProcessOutput(process, 5000));
        // With the true flag both streams are discarded, so the read gets an empty string even
        // though the script writes to each.
        assertEquals("", ProcessUtils.readProcessOutput(ProcessUtils.startProcess(sh("echo lost; echo lost >&2"), true, dir), 5000));
    }

    @Test
    void waitsAndReadsGiveUpAtTheirTimeouts() throws Exception {
        // A 1 s sleep outlasts the 200 ms limit, both when waiting for the exit and when reading
        // output.
        assertThrows(TimeoutException.class, () -> ProcessUtils.runProcessSync(sh("sleep 1"), 200));
        assertThrows(TimeoutException.class, () -> ProcessUtils.readProcessOutput(ProcessUtils.startProcess(sh("sleep 1")), 200));

        Process process = ProcessUtils.startProcess(sh("echo starting; echo ready on 8080; sleep 1; echo late"));
        // The read stops at the first line matching the regex and returns the lines so far, each
        // ending in the platform line separator, without waiting for "late".
        String output = ProcessUtils.readProcessOutputUntil(process, "ready on \\d+", 5, TimeUnit.SECONDS);
        assertEquals("starting" + System.lineSeparator() + "ready on 8080" + System.lineSeparator(), output);
        process.destroy();
        // the reading threads end with the call
        for (int i = 0; i < 40 && readingThreadsAlive(); i++) {
            Thread.sleep(50);
        }
        // Polls for up to 40 × 50 ms = 2 s for the reading threads to go.
        assertFalse(readingThreadsAlive());

        // a silent process does not hold the call past its timeout
        Process silent = ProcessUtils.startProcess(sh("exec sleep 30"));
        // With exec, sleep replaces the shell and writes nothing. The call must still throw within
        // 5 s, because its 300 ms limit passes with no line to check.
        long start = System.nanoTime();
        assertThrows(TimeoutException.class, () -> ProcessUtils.readProcessOutputUntil(silent, "ready", 300, TimeUnit.MILLISECONDS));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        silent.destroy();

        // a line that comes after a timed-out read goes to the next read
        Process slow = ProcessUtils.startProcess(sh("sleep 1; echo one; echo two"));
        // The first read times out before "one" arrives at 1 s. That line is not lost, so the
        // second read returns both "one" and "two". The reader is closed by try-with-resources.
        try (ProcessOutputReader reader = new ProcessOutputReader(slow)) {
            assertThrows(TimeoutException.class, () -> reader.readProcessOutputUntil("two", 300, TimeUnit.MILLISECONDS));
            assertEquals("one" + System.lineSeparator() + "two" + System.lineSeparator(), reader.readProcessOutputUntil("two", 5, TimeUnit.SECONDS));
        }
    }

    @Test
    void findsPidsAndKillsProcesses() throws Exception {
        // Four sleepers cover each kill call, graceful and forced, both on a Process and on a pid.
        List<Process> processes = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            processes.add(ProcessUtils.startProcess(sh("sleep 30")));
        }
        Process first = processes.get(0);
        assertEquals(first.pid(), ProcessUtils.getPid(first));
        assertTrue(ProcessUtils.isAlive(first));

        ProcessUtils.killGracefully(first, 5000);
        ProcessUtils.killGracefully(ProcessUtils.getPid(processes.get(1)), 5000);
        ProcessUtils.forceKillProcess(processes.get(2), 5000);
        ProcessUtils.forceKillProcess(ProcessUtils.getPid(processes.get(3)), 5000);
        for (Process process : processes) {
            assertTrue(process.waitFor(5, TimeUnit.SECONDS));
            assertFalse(ProcessUtils.isAlive(process));
        }
        // The shell reports a death by signal as 128 plus the signal number: 143 = 128 + 15 and
        // 137 = 128 + 9.
        assertEquals(143, processes.get(1).exitValue()); // SIGTERM
        assertEquals(137, processes.get(3).exitValue()); // SIGKILL

        // by name, a process gets time to exit on the polite signal before the force kill
        File shell = new File(Files.createTempDirectory("kill").toFile(), "graceful" + ProcessHandle.current().pid());
        // The copied shell's name includes this JVM's pid, so killing by name reaches only this
        // process. The 300 ms sleep lets the TERM trap be installed first, and exit value 7 shows
        // that the trap ran instead of a forced kill.
        Files.copy(new File("/bin/sh").toPath(), shell.toPath());
        Process graceful = ProcessUtils.startProcess(Arrays.asList(shell.getPath(), "-c", "trap 'sleep 0.3; exit 7' TERM; while :; do sleep 0.1; done"));
        Thread.sleep(300);
        ProcessUtils.killGracefully(shell.getName(), 5000);
        assertTrue(graceful.waitFor(5, TimeUnit.SECONDS));
        assertEquals(7, graceful.exitValue());
    }

    /**
     * True while any thread whose name starts with ReadProcess exists.
     */
    private static boolean readingThreadsAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("ReadProcess"));
    }

    @Test
    void listenerRunnableDeliversEachCrLfLine() throws Exception {
        // Synchronized because the listener adds from the runnable's thread while the test reads
        // the list.
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        ProcessListenerRunnable.ProcessOutputListener<String> listener = new ProcessListenerRunnable.ProcessOutputListener<String>() {
            @Override
            public void onDataReceived(String data) {
                lines.add(data);
            }

            @Override
            public void clear() {
            }
        };
        // The process writes "one", then "tw", and 0.3 s later "o", a line of one space, and an
        // unterminated "three" before sleeping. The mapper upper-cases each line.
        ProcessListenerRunnable<String> runnable = new ProcessListenerRunnable<>(() -> {
            try {
                return ProcessUtils.startProcess(sh("printf 'one\\r\\ntw'; sleep 0.3; printf 'o\\r\\n \\r\\nthree'; sleep 5"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }, String::toUpperCase, Collections.singletonList(listener), true);
        Thread thread = new Thread(runnable);
        thread.start();
        // Waits for the init event, then up to 50 × 50 ms = 2.5 s for two lines.
        assertTrue(runnable.getInitEvent().waitOne(5000));
        for (int i = 0; i < 50 && lines.size() < 2; i++) {
            Thread.sleep(50);
        }
        runnable.stop();
        thread.join(5000);
        // "TWO" shows that a line split across writes is joined. The line of one space is not
        // delivered, and "three", with no CR LF before stop, never arrives.
        assertEquals(Arrays.asList("ONE", "TWO"), lines);
    }
}
