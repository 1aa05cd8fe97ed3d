package com.ibm.android.analyzer.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class Log {
    static Logger defaultLog;

    private static final String LOG_TXT = "log.txt";

    private static boolean redirectStandardOutput;


    private static PrintStream realOut;

    private static PrintStream realErr;

    private static boolean outputToConsole = true;


    private static boolean printTagToConsole = true;

    public static void t(String tag, String what) {
        if (defaultLog != null) defaultLog.t(tag, what);
    }

    /**
     * Write a line to the log and optionally to the console.
     */
    public static void o(String tag, String what) {
        if (outputToConsole) {
            print(tag, what);
        }
        if (defaultLog != null) {
            defaultLog.o(tag, what);
        }
    }

    /**
     * Goes to the console only when both this argument and the global outputToConsole flag are
     * true, because print checks the flag again.
     */
    public static void e(String tag, String what, boolean outputToConsole) {
        if (outputToConsole) print(tag, what);

        if (defaultLog != null) defaultLog.e(tag, what);
    }

    public static void e(String tag, String what) {
        e(tag, what, false);
    }

    public static void e(String tag, String what, Throwable t) {
        if (defaultLog != null)
            defaultLog.e(tag, what, t);
    }

    public static void d(String tag, String what) {
        if (defaultLog != null) defaultLog.d(tag, what);
    }

    public static void i(String tag, String what) {
        if (defaultLog != null) defaultLog.i(tag, what);
    }

    public static void w(String tag, String what) {
        if (defaultLog != null) defaultLog.w(tag, what);
    }

    public static void w(String tag, String what, Throwable throwable) {
        if (defaultLog != null) defaultLog.w(tag, what, throwable);
    }

    public static void out(String tag, String what) {
        // Always attempts console output, subject only to the global outputToConsole flag.
        Log.print(tag, what);
        if (defaultLog != null) defaultLog.i(tag, what);
    }

    private static void print(String tag, String what) {
        if (outputToConsole) {
            if (printTagToConsole) {
                OutputQueue.out(getTime() + "\t" + tag + ": " + what);
            } else {
                OutputQueue.out(what);
            }

        }
    }

    /**
     * SimpleDateFormat is not thread-safe, and getTime may be called from many logging threads at
     * once, so getTime is synchronized.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static synchronized String getTime() {
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    public static void setLevel(Level level) {
        // Throws NullPointerException if init has not run; the same applies to getLogPath and
        // setSingleLinePerEntry.
        defaultLog.setLevel(level);
    }

    public static String getLogPath() {
        return defaultLog.getLogPath();
    }

    /**
     * Set the location of log / crawler output. If this method is used, the
     * name of the log file will be "log.txt".
     *
     * @param logsDir the directory where the log file will live.
     * @param outputToConsole if true then logging and all other output will also be sent to the console
     */
    public static void init(String logsDir, boolean outputToConsole) {
        Log.init(logsDir, LOG_TXT, outputToConsole);
    }

    /**
     * Set the location of log / crawler output.
     *
     * @param logsDir            the directory where the log file will live.
     * @param logsFilename       the name of the log file.
     * @param outputToConsole if true then logging and all other output will also be sent to the console
     */
    public static void init(String logsDir, String logsFilename, boolean outputToConsole) {
        Log.init(logsDir, logsFilename, outputToConsole, 0, 0);
    }

    /**
     * Set the location of log / crawler output.
     *
     * @param logsDir the directory where the log file will live.
     * @param outputToConsole if true then all logged items will be sent to the console
     * @param fileSizeLimit max file size of this log
     * @param fileCount     number of log file
     */
    public static void init(String logsDir, boolean outputToConsole, int fileSizeLimit, int fileCount) {
        init(logsDir, LOG_TXT, outputToConsole, fileSizeLimit, fileCount);
    }

    /**
     * Set the location of log / crawler output.
     *
     * @param logsDir the directory where the log file will live.
     * @param logsFilename the name of the log file to use.
     * @param outputToConsole if true then all logged items will be sent to the console
     * @param fileSizeLimit max file size of this log
     * @param fileCount     number of log file
     */
    public static void init(String logsDir, String logsFilename, boolean outputToConsole, int fileSizeLimit, int fileCount) {
        // Only the first init takes effect; later calls, even with other paths, are ignored until
        // defaultLog is cleared.
        if (defaultLog != null)
            return;
        Log.outputToConsole = outputToConsole;

        File logpath;
        // Create a log file in the directory specified by logsDir.
        // If creating it fails, fall back to a randomly numbered
        // file name in the same directory.
        try {
            logpath = new File(logsDir, logsFilename);
            FileUtils.touch(logpath);
        } catch (Exception e) {
            Random rand = new Random();
            // The result is in 1..999. The fallback file is not touched, so if the directory is
            // unusable Logger may still fail and fall back to the console.
            int n = rand.nextInt(999) + 1;
            logsFilename = "Crawler." + n + ".log";
            logpath = new File(logsDir, logsFilename);
        }

        // Creates the directory for the fallback path, or for the primary path if touch failed.
        // getParentFile relies on logsDir being non-null here.
        logpath.getParentFile().mkdirs();


        // Sizes of 0 select an unbounded single file in Logger.
        defaultLog = new Logger(Log.class.getName(), logpath.getAbsolutePath(), fileSizeLimit, fileCount);

        defaultLog.i("Log", "Logs started");

        // The redirect flag must be set before init to have any effect.
        if (redirectStandardOutput) {
            redirectOutput(logsDir);
        }
    }

    public static void clearHandlers() {
        if (defaultLog != null) {
            defaultLog.clearHandlers();
        }
        resetOutputRedirection();
    }

    /**
     * Makes the caller wait until all of the output is flushed.  This is useful when you want to ensure
     * all of the output has been logged before exiting or some other cleanup operation.
     */
    public static void flushLogs() {
        if (defaultLog != null) {
            defaultLog.flushLogs();
        }
        OutputQueue.flush();
    }

    /**
     * Set this to true to redirect all output streams (out & err) to files (out.txt & err.txt).
     * These files are created in the logs directory passed to {@code init}.
     */
    public static void setRedirectStandardOutput(boolean redirectStandardOutput) {
        Log.redirectStandardOutput = redirectStandardOutput;
    }

    private static void redirectOutput(String workingDirectory) {
        File stdOut = new File(workingDirectory, "out.txt");
        File stdErr = new File(workingDirectory, "err.txt");

        // Redirect OUT
        try {
            PrintStream ps = new PrintStream(stdOut);
            // realOut is saved only after the file stream opens, so a failed redirect leaves
            // nothing to restore.
            realOut = System.out;
            System.setOut(ps);
        } catch (FileNotFoundException e) {
            System.out.println("Unable to redirect output stream to " + stdOut);
        }

        // Redirect ERROR
        try {
            PrintStream ps = new PrintStream(stdErr);
            realErr = System.err;
            System.setErr(ps);
        } catch (FileNotFoundException e) {
            System.out.println("Unable to redirect error stream to " + stdErr);
        }
    }

    private static void resetOutputRedirection() {
        // Restores only if the stream was actually replaced. The redirected file stream is closed
        // before the original is put back.
        if (null != realOut && realOut != System.out) {
            System.out.close();
            System.setOut(realOut);
        }

        if (null != realErr && realErr != System.err) {
            System.err.close();
            System.setErr(realErr);
        }
    }

    /**
     * Whether every log entry should be written in entirely on a single line with CR/LF replaced
     * with '\r' and '\n'.
     */
    public static void setSingleLinePerEntry(boolean singleLinePerEntry) {
        defaultLog.setSingleLinePerEntry(singleLinePerEntry);
    }

    public static void setPrintTagToConsole(boolean printTagToConsole) {
        Log.printTagToConsole = printTagToConsole;
    }

}
