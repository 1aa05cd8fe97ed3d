/*
 * Starts external processes, waits for them under time limits, reads their output, lists running
 * processes and stops processes by PID, by Process object or by name, picking Windows or other
 * commands through Environment.isWindows(). Every startProcess overload ends in the four-argument
 * list version, whose stream setup is what runProcessSync and readProcessOutput rely on when they
 * drain or read output. runProcessSync starts a process and passes it to waitForProcess, which
 * waits on a separate thread so the wait can be bounded. The kill helpers ask the process to stop,
 * poll up to KILL_WAIT_ITERATIONS times one second apart, and then force kill. PIDs come from
 * reflection on the Process object or from native calls made through JNA.
 */
package com.ibm.android.analyzer.common.utils;

import com.ibm.android.analyzer.common.Log;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class ProcessUtils {
    /**
     * Regular expressions applied to each line of the process listing; the capture group numbers
     * used with them are set per platform in getRunningProcesses.
     */
    private static final String RUNNING_PROC_PATTERN_WINDOWS="";
    private static final String RUNNING_PROC_PATTERN_MAC="";


    /**
     * Number of polls made while waiting for processes to exit after a polite kill; with
     * PROCESS_KILL_WAIT_TIME of 1000 ms, this allows about 10 seconds of sleeping, plus the time
     * each poll takes, before a force kill.
     */
    private static final int KILL_WAIT_ITERATIONS = 10;
    private static final int PROCESS_KILL_WAIT_TIME = 1000;
    private static String TAG = ProcessUtils.class.getSimpleName();

    /**
     * Checked exception thrown by runAndCheckExitValue when a process ends with a non-zero exit
     * code.
     */
    public static class ProcessException extends Exception {
        private static final long serialVersionUID = 7800924402441289072L;

        public ProcessException(String message) {
            super(message);
        }
    }

    /**
     * JNA binding to the Windows kernel32 library. INSTANCE is loaded when the interface is first
     * initialized, which happens only on the Windows branches of getPid and getCurrentPid.
     */
    interface Kernel32 extends Library {
        Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);

        int GetProcessId(Long hProcess);
        int GetCurrentProcessId();
        boolean ProcessIdToSessionId(int dwProcessId, IntByReference sessionId);
        int WTSGetActiveConsoleSessionId();
    }

    /**
     * JNA binding that supplies getpid on non-Windows systems, used by getCurrentPid.
     */
    interface CLibrary extends Library {
        CLibrary INSTANCE = Native.loadLibrary("", CLibrary.class);

        int getpid();
    }

    /**
     * Reads the PID of a started process by reflection: outside Windows from the Process
     * implementation's private pid field, on Windows from its native handle, which is passed to
     * GetProcessId. Any Exception, such as a missing field or denied reflective access, gives 0,
     * and the kill helpers treat 0 as a PID they cannot use.
     */
    public static int getPid(Process p)
    {
        try
        {
            int pid;
            if (!Environment.isWindows())
            {
                Field f = p.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                pid = f.getInt(p);
            }
            else
            {
                Field f = p.getClass().getDeclaredField("handle");
                f.setAccessible(true);
                // The handle field holds a long, so the boxed value returned by get is cast to
                // Long before the native call.
                pid = Kernel32.INSTANCE.GetProcessId((Long) f.get(p));
            }
            return pid;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Returns this JVM's own PID through the native call for the platform; an Exception thrown by
     * that call gives 0.
     */
    public static int getCurrentPid()
    {
        try
        {
            int pid;
            if (Environment.isWindows())
            {
                pid = Kernel32.INSTANCE.GetCurrentProcessId();
            }
            else
            {
                pid = CLibrary.INSTANCE.getpid();
            }
            return pid;
        }
        catch (Exception e)
        {
            return 0;
        }

    }

    /**
     * Takes the arguments as one string that is split on single spaces, runs with the default
     * working directory, and returns the exit code or throws TimeoutException after timeout
     * milliseconds.
     */
    public static Integer runProcessSync(String executable, String args, int timeout) throws IOException, InterruptedException,
    TimeoutException {
        return runProcessSync(executable, args, timeout, null, true);
    }

    public static Integer runProcessSync(String executable, String args, int timeout, File workingDir, boolean splitArgs)
            throws IOException, InterruptedException, TimeoutException {
        Process process = startProcess(executable, args, workingDir, splitArgs);
        // The joined command text is used only in the log messages written by ProcessRunnable.
        return waitForProcess(executable + " " + args, timeout, process);
    }

    public static Integer runProcessSync(List<String> args, int timeout) throws IOException, TimeoutException, InterruptedException {
        return runProcessSync(args, timeout, null);
    }

    /**
     * The list form passes each element as one argument, so arguments containing spaces stay
     * intact.
     */
    public static Integer runProcessSync(List<String> args, int timeout, File workingDir) throws IOException, TimeoutException,
            InterruptedException {
        Process process = startProcess(args, workingDir);
        return waitForProcess(StringUtils.join(args, " "), timeout, process);
    }

    /**
     * Waits up to timeout milliseconds for the process to exit. The blocking waitFor runs on its
     * own thread so the wait can be limited with join; a timeout of 0 makes join wait without
     * limit. The process is destroyed on every path, including after a normal exit.
     */
    private static Integer waitForProcess(String command, int timeout, Process process) throws TimeoutException, InterruptedException {
        ProcessRunnable processRunnable = new ProcessRunnable(process, command);
        Thread processThread = new Thread(processRunnable);
        processThread.start();
        // Nobody reads the output here, so it is drained, else the process blocks on a full pipe
        Thread drainThread = new Thread(() -> {
            try {
                IOUtils.consume(process.getInputStream());
            } catch (IOException e) {
                // the stream is closed when the process is destroyed
            }
        });
        drainThread.setDaemon(true);
        drainThread.start();

        try {
            processThread.join(timeout);

            // exitCode stays null both when the waiter thread is still blocked and when its
            // waitFor threw, so both cases are reported as a timeout.
            if (processRunnable.getExitCode() == null) {
                throw new TimeoutException();
            }
        } catch (InterruptedException ex) {
            // The waiter thread is interrupted so it stops waiting, and this thread's interrupt
            // flag, cleared by the catch, is set again before rethrowing.
            processThread.interrupt();
            Thread.currentThread().interrupt();
            throw ex;
        } finally {
            process.destroy();
        }
        return processRunnable.getExitCode();
    }

    /**
     * Calls waitFor on its own thread and records the exit code, which waitForProcess reads after
     * its bounded join.
     */
    private static class ProcessRunnable implements Runnable {
        private final Process process;
        /**
         * Null until waitFor returns; stays null if the wait throws.
         */
        private Integer exitCode = null;
        private String command = null;

        private ProcessRunnable(Process process, String command) {
            this.process = process;
            this.command = command;
        }

        public Integer getExitCode() {
            return exitCode;
        }

        @Override
        public void run() {
            try {
                exitCode = process.waitFor();
                Log.t(TAG, String.format("Process '%s' exited with exit code: %d", command, exitCode));
            } catch (Exception ex) {
                Log.w(TAG, String.format("Got exception while waiting for procese '%s':", command), ex);
            }
        }
    }

    public static Map<Integer, String> getRunningProcesses()
    {
        return getRunningProcesses("");
    }
    /**
     * Runs the platform's process listing command and parses each output line with the platform
     * pattern into a map from PID to trimmed command text. Lines are skipped if they are blank,
     * lack filter when filter has text, do not match, or have a PID group that is not an integer.
     * If starting or reading the command fails, the failure is logged and the entries collected so
     * far are returned, possibly none; the map is never null.
     */
    public static Map<Integer, String> getRunningProcesses(String filter)
    {
        final Map<Integer, String> processes = new HashMap<Integer, String>();
        List<String> args;

        final Pattern runningProcessesPattern;
        final int pidGroup;
        final int commandGroup;
        if (Environment.isWindows())
        {
            args = Arrays.asList("WMIC", "PROCESS", "get", "Caption,Processid,Commandline");
            runningProcessesPattern = Pattern.compile(RUNNING_PROC_PATTERN_WINDOWS);
            // On Windows group 2 of the pattern captures the PID and group 1 the command text; on
            // other systems the order is reversed.
            pidGroup = 2;
            commandGroup = 1;
        }

        else
        {
            args = Arrays.asList("","", "");
            runningProcessesPattern = Pattern.compile(RUNNING_PROC_PATTERN_MAC);
            pidGroup = 1;
            commandGroup = 2;
        }
        try
        {
            Process process = startProcess(args);
            // Lines reach the listener as they are read. After one minute readProcessOutput
            // destroys the listing process and throws TimeoutException, which the catch below
            // logs; the returned output string is not used.
            readProcessOutput(process, TimeUnit.MINUTES.toMillis(1), new ProcessOutputListener()
            {
                @Override
                public void onOutput(String output)
                {
                    if (StringUtils.isNullOrWhitespace(output))
                    {
                        return;
                    }

                    // Optional filtering
                    if (!StringUtils.isNullOrWhitespace(filter))
                    {
                        if (!output.contains(filter))
                        {
                            return;
                        }
                    }

                    try
                    {
                        Matcher matcher = runningProcessesPattern.matcher(output);
                        if (matcher.find())
                        {
                            String processNameAndLine = matcher.group(commandGroup).trim();
                            String pid = matcher.group(pidGroup);
                            // A later line with the same PID replaces the earlier entry. A PID
                            // that is not numeric throws NumberFormatException, which the catch
                            // below swallows.
                            processes.put(Integer.parseInt(pid), processNameAndLine);
                        }
                    }
                    catch (Exception e)
                    {
                        // Ignore any exceptions related to non process output while parsing output
                    }
                };
            });
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Failed getting running processes", ex);
        }
        return processes;
    }

    /**
     * Force kills by name, with killall -9 outside Windows and taskkill on Windows, each bounded
     * by timeout milliseconds. The exit code is not checked, so a name with no running process is
     * not reported, and any exception, including a timeout, is only logged.
     */
    public static void forceKillProcess(String name, int timeout)
    {
        try
        {
            if (!Environment.isWindows())
            {
                runProcessSync(Arrays.asList("killall", "-9", name), timeout);
            }
            else
            {
                Log.t(TAG, String.format("Force killing process %s", name));
                runProcessSync("taskkill", String.format("",
                        name), timeout);
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, String.format("Failed killing process '%s' by name: ", name), ex);
        }

    }

    /**
     * Stops processes by name in three stages: a polite termination request, up to
     * KILL_WAIT_ITERATIONS polls one second apart, then a force kill. Outside Windows,
     * forceKillProcess runs after the loop every time, even if the processes have already exited.
     * On Windows it returns early once no matching process is left.
     */
    public static void killGracefully(String name, int timeout)
    {
        try
        {
            if (!Environment.isWindows())
            {
                // Signal 15 (SIGTERM) lets the processes run their own shutdown handling before
                // the force kill.
                runProcessSync(Arrays.asList("killall", "-15", name), timeout);
                // Gives the processes time to exit; killall -0 fails once none of them is left
                for (int i = 0; i < KILL_WAIT_ITERATIONS && runProcessSync(Arrays.asList("killall", "-0", name), timeout) == 0; i++)
                {
                    Thread.sleep(PROCESS_KILL_WAIT_TIME);
                }
                forceKillProcess(name, timeout);
            }
            else
            {
                String taskKillArguments = String.format("",
                        name);
                runProcessSync("taskkill", taskKillArguments, timeout);
                // Lists the running processes once per second, up to KILL_WAIT_ITERATIONS times.
                for (int i = 0; i < KILL_WAIT_ITERATIONS; i++)
                {
                    // Check if need to wait
                    Map<Integer, String> processes = getRunningProcesses();
                    boolean hasMatchingProcesses = false;

                    for (String processLine : processes.values())
                    {
                        // A line counts only if it contains name and does not also contain the
                        // taskkill arguments, so the taskkill command's own entry is not waited
                        // for.
                        hasMatchingProcesses = processLine.contains(name) && !processLine.contains(taskKillArguments);
                        if (hasMatchingProcesses)
                        {
                            break;
                        }
                    }

                    if (!hasMatchingProcesses)
                    {
                        // Didn't get any process ids for the requested name, or didn't find any that aren't the task kill process. No need to wait anymore
                        Log.t(TAG, String.format("Finished waiting for process %s to exit", name));
                        return;
                    }

                    Thread.sleep(PROCESS_KILL_WAIT_TIME);
                }

                // Force kill if needed
                forceKillProcess(name, timeout);
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, String.format("Failed killing process '%s' by name: ", name), ex);
        }
    }

    /**
     * Passes the Process along with its PID so that, when the PID can't be read and is 0, the
     * Process is destroyed through the JDK instead.
     */
    public static void killGracefully(Process proc, int timeout)
    {
        int pid = getPid(proc);
        killGracefully(pid, proc, timeout);
    }

    public static Process startProcess(String executable, String commandArgs) throws IOException
    {
        return startProcess(executable, commandArgs, null, true, null);
    }

    public static Process startProcess(String executable, String commandArgs, Map<String, String> environment) throws IOException
    {
        return startProcess(executable, commandArgs, null, true, environment);
    }

    public static Process startProcess(String executable, String commandArgs, File workingDir, boolean splitArgs) throws IOException
    {
        return startProcess(executable, commandArgs, workingDir, splitArgs, null);
    }

    /**
     * Builds the argument list from executable followed by commandArgs. With splitArgs, each
     * single space separates arguments: "-x  y" becomes "-x", "", "y", and quoted text is not kept
     * together. Without splitArgs, commandArgs is passed as one argument. commandArgs must not be
     * null when splitArgs is true.
     */
    public static Process startProcess(String executable, String commandArgs, File workingDir, boolean splitArgs, Map<String, String> environment)
            throws IOException
    {
        List<String> argsList = new ArrayList<String>();
        argsList.add(executable);
        if (splitArgs)
        {
            String[] argsArray = commandArgs.split(" ");
            for (String arg : argsArray)
            {
                argsList.add(arg);
            }
        }
        else
        {
            argsList.add(commandArgs);
        }

        return startProcess(argsList, workingDir, environment);
    }

    public static String readProcessOutput(Process process, long timeout) throws TimeoutException, IOException, InterruptedException
    {
        return readProcessOutput(process, timeout, null);
    }

    /**
     * Reads the process's output to end of stream, waits for it to exit and returns the full text;
     * the process is destroyed on every path. With a listener, each line is passed to it as it is
     * read and written to the result with the platform line separator; without one, the bytes are
     * decoded as UTF-8 in bulk. If the timer fires first, TimeoutException is thrown instead of
     * returning partial output. IOException and InterruptedException are rethrown after the output
     * read so far is logged.
     */
    public static String readProcessOutput(Process process, long timeout, ProcessOutputListener processOutputListener) throws TimeoutException,
            IOException, InterruptedException
    {
        // A daemon timer so a pending task never keeps the JVM alive. It is cancelled in finally,
        // which discards the task if it has not yet run.
        Timer timer = new Timer(true);
        ProcessTimeoutTask task = new ProcessTimeoutTask(process);
        timer.schedule(task, timeout);
        Exception exception = null;
        StringWriter stringWriter = new StringWriter();

        try (InputStream in = process.getInputStream())
        {
            if (processOutputListener == null)
            {
                IOUtils.copy(in, stringWriter, StringUtils.UTF8);
            }
            else
            {
                PrintWriter outputWriter = new PrintWriter(stringWriter);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StringUtils.UTF8));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    processOutputListener.onOutput(line);
                    outputWriter.println(line);
                }
            }

            // Waiting here means the process has exited when this returns, so exitValue can be
            // called afterwards without throwing.
            process.waitFor();
        }
        catch (IOException | InterruptedException e)
        {
            exception = e;
        }
        finally
        {
            timer.cancel();
            process.destroy();
        }

        String output = stringWriter.toString();
        // A timeout is reported ahead of any exception caught while reading.
        if (task.isTimedout())
        {
            Log.w(TAG, "Process timed out with output: " + output);
            throw new TimeoutException(String.format("Reading process output timed out after %d milliseconds", timeout));
        }

        if (exception != null)
        {
            Log.e(TAG, "Exception while reading process output. Output read: " + output);

            if (exception instanceof IOException)
            {
                throw (IOException) exception;
            }
            else if (exception instanceof InterruptedException)
            {
                throw (InterruptedException) exception;
            }
        }

        return output;
    }

    /**
     * Receives each output line without its line terminator, on the thread that calls
     * readProcessOutput.
     */
    public interface ProcessOutputListener
    {
        void onOutput(String line);
    }

    /**
     * Timer task that sets the timed-out flag and destroys the process, which ends the blocked
     * read; readProcessOutput checks the flag after reading stops.
     */
    private final static class ProcessTimeoutTask extends TimerTask
    {
        private final Process process;
        private boolean timedout = false;

        private ProcessTimeoutTask(Process process)
        {
            this.process = process;
        }

        public boolean isTimedout()
        {
            return timedout;
        }

        @Override
        public void run()
        {
            timedout = true;
            if (process != null)
            {
                process.destroy();
            }
        }
    }

    public static void killGracefully(int pid, int timeout)
    {
        killGracefully(pid, null, timeout);
    }

    public static void forceKillProcess(int pid, int timeout)
    {
        forceKillProcess(pid, null, timeout);
    }

    /**
     * Passes the Process along so it is destroyed through the JDK even if its PID can't be read.
     */
    public static void forceKillProcess(Process process, int timeout)
    {
        int pid = getPid(process);
        forceKillProcess(pid, process, timeout);
    }

    /**
     * Runs kill -9 or taskkill /F for a positive PID. A PID of 0 or less is only logged, and only
     * when there is no Process to fall back on. Any given Process is destroyed at the end whatever
     * happened, which also covers a PID that could not be read.
     */
    private static void forceKillProcess(int pid, Process process, int timeout)
    {
        try
        {
            if (pid > 0)
            {
                Log.t(TAG, String.format("Force killing process %d", pid));
                if (!Environment.isWindows())
                {
                    runProcessSync(Arrays.asList("kill", "-9", String.valueOf(pid)), timeout);
                }
                else
                {
                    runProcessSync("taskkill", String.format("/PID %d /F", pid),
                            timeout);
                }
            }
            else if (process == null)
            {
                Log.w(TAG, "Invalid process id: " + pid);
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Failed force killing process:", ex);
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }
    }

    /**
     * Sends a polite termination by PID (kill with its default signal, or taskkill without /F), or
     * destroys the Process when the PID is 0. It then polls getRunningProcesses once a second, up
     * to KILL_WAIT_ITERATIONS times, until the PID is gone, and otherwise force kills. If the
     * first step throws, for example on a timeout, the polling and the force kill are skipped and
     * the exception is logged.
     */
    private static void killGracefully(int pid, Process process, int timeout)
    {
        try
        {
            if (pid == 0 && process != null)
            {
                process.destroy();
            }
            else
            {
                if (Environment.isWindows())
                {
                    runProcessSync(Arrays.asList("taskkill", "/PID", String.valueOf(pid)), timeout);
                }
                else
                {
                    runProcessSync(Arrays.asList("kill", String.valueOf(pid)), timeout);
                }
            }

            for (int i = 0; i < KILL_WAIT_ITERATIONS; i++)
            {
                // Check if need to wait
                Map<Integer, String> processes = getRunningProcesses();
                // An empty map, which getRunningProcesses also returns when the listing fails,
                // counts as the process having exited.
                if (!processes.containsKey(pid))
                {
                    Log.t(TAG, String.format("Finished waiting for process %d to exit", pid));
                    return;
                }

                Thread.sleep(PROCESS_KILL_WAIT_TIME);
            }

            // Force kill if need.
            forceKillProcess(pid, process, timeout);
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Failed killing process gracefully: ", ex);
        }
    }

    /**
     * Merges stderr into stdout and uses the inherited working directory and environment.
     */
    public static Process startProcess(List<String> args) throws IOException
    {
        return startProcess(args, null, false, null);
    }

    public static Process startProcess(List<String> args, Map<String, String> environment) throws IOException
    {
        return startProcess(args, null, false, environment);
    }

    public static Process startProcess(List<String> args, File workingDir) throws IOException
    {
        return startProcess(args, workingDir, false);
    }

    /**
     * Same as the overload below, with the working directory and discard flag given in the other
     * order.
     */
    public static Process startProcess(List<String> args, boolean discardOutput, File workingDir) throws IOException
    {
        return startProcess (args, workingDir,discardOutput);
    }

    public static Process startProcess(List<String> args, File workingDir , boolean discardOutput)
            throws IOException
    {
        return startProcess(args, workingDir, discardOutput, null);
    }

    public static Process startProcess(List<String> args, File workingDir, Map<String, String> environment)
            throws IOException
    {
        return startProcess(args, workingDir, false, environment);
    }

    /**
     * Every startProcess overload ends here. With discardOutput, stdout and stderr both go to
     * Environment.getNullFile(), so getInputStream yields nothing. Otherwise stderr is merged into
     * stdout, so the one stream that readProcessOutput or the drain thread reads carries all
     * output and neither pipe can fill up unread. Environment entries are added to or override the
     * inherited ones; null keeps the inherited environment unchanged.
     */
    public static Process startProcess(List<String> args, File workingDir, boolean discardOutput, Map<String, String> environment)
            throws IOException
    {
        Log.t(TAG, String.format("Starting process: '%s'", StringUtils.join(args, " ")));

        ProcessBuilder processBuilder = new ProcessBuilder(args);
        if (workingDir != null)
        {
            processBuilder.directory(workingDir);
        }

        if (discardOutput)
        {
            File nullFile = Environment.getNullFile();
            processBuilder.redirectOutput(nullFile);
            processBuilder.redirectError(nullFile);
        }
        else
        {
            processBuilder.redirectErrorStream(true);
        }

        if (environment != null)
        {
            for (Map.Entry<String, String> entry : environment.entrySet())
            {
                processBuilder.environment().put(entry.getKey(), entry.getValue());
            }
        }

        return processBuilder.start();
    }

    /**
     * Delegates to ProcessOutputReader; try-with-resources closes the reader whether the read
     * returns or throws.
     */
    public static String readProcessOutputUntil(Process process, String pattern, int timeout, TimeUnit timeUnit)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        try (ProcessOutputReader reader = new ProcessOutputReader(process))
        {
            return reader.readProcessOutputUntil(pattern, timeout, timeUnit);
        }
    }

    /**
     * Mutable pair of a process's captured output and its exit value.
     */
    public static class ProcessResult
    {
        public String output;
        public Integer exitValue;

        public ProcessResult(String output, Integer exitValue)
        {
            this.output = output;
            this.exitValue = exitValue;
        }
    }

    /**
     * exitValue does not throw here because readProcessOutput has already waited for the process
     * to exit; a timeout throws before this point.
     */
    public static ProcessResult runAndReturnOutputAndExitValue(List<String> args, long timeout)
            throws IOException, TimeoutException, InterruptedException, ProcessException
    {
        Process process = startProcess(args);
        String output = readProcessOutput(process, timeout);
        return new ProcessResult(output, process.exitValue());
    }

    /**
     * Returns the output only for exit code 0. Any other code throws ProcessException with both
     * the code and the output: exit code 2 with output "usage" gives "Process failed with error: 2
     * and output: usage".
     */
    public static String runAndCheckExitValue(List<String> args, long timeout)
            throws IOException, TimeoutException, InterruptedException,
            ProcessUtils.ProcessException
    {
        ProcessResult processOutput = runAndReturnOutputAndExitValue(args, timeout);
        if (processOutput.exitValue != 0)
        {
            throw new ProcessException("Process failed with error: " + processOutput.exitValue + " and output: " + processOutput.output);
        }

        return processOutput.output;
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so any
     * exception here is read as alive.
     */
    public static boolean isAlive(Process process)
    {
        try
        {
            process.exitValue();
            return false;
        }
        catch(Exception e)
        {
            return true;
        }
    }
}
