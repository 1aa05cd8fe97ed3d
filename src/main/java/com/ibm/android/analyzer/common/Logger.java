/*
 * Writes tagged log lines through a private java.util.logging logger with one handler. The handler
 * writes to a file, or to the console when no path is given or the file cannot be opened. Each
 * level method captures the caller's thread and time, then queues a task on a one-thread executor,
 * which passes those values as record parameters to a custom formatter, so output keeps submission
 * order. flushLogs shuts that executor down, after which messages are logged on the calling
 * thread. Every constructor also replaces the root logger's handlers so records from other
 * libraries are forwarded into Log.i.
 */
package com.ibm.android.analyzer.common;

import com.ibm.android.analyzer.common.utils.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class Logger {

    private final java.util.logging.Logger log;

    private static final String THREAD_NAME = "LoggerThread";

    private ExecutorService logMessageExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(THREAD_NAME, true));

    private static final int FLUSH_WAIT = 5000;

    private boolean singleLinePerEntry = true;

    protected String logPath;

    public Logger(String klass) {
        this(klass, null);
    }

    public Logger(String klass, String logPath) {
        this(klass, logPath, 0, 0);
    }

    /**
     * With both fileSizeLimit and fileCount positive, the file rotates over fileCount files in
     * append mode; otherwise a single file is used with FileHandler's own defaults.
     */
    public Logger(String klass, String logPath, int fileSizeLimit, int fileCount) {
        this.logPath = logPath;
        // Anonymous, so the JDK's LogManager does not close its handler at JVM exit while
        // shutdown hooks still log.
        log = java.util.logging.Logger.getAnonymousLogger();
        // This also keeps these records away from the root logger's forwarding handler installed
        // by redirectExternalLogs, which would otherwise log them a second time through Log.i.
        log.setUseParentHandlers(false); // Do not send to console

        Handler handler;
        if (logPath == null) {
            handler = new ConsoleHandler();
        } else {
            try {
                if (fileSizeLimit > 0 && fileCount > 0) {
                    handler = new FileHandler(logPath, fileSizeLimit, fileCount, true);
                } else {
                    handler = new FileHandler(logPath);
                }
            } catch (SecurityException | IOException e) {
                e.printStackTrace();
                handler = new ConsoleHandler();
            }
        }
        try {
            handler.setEncoding(StringUtils.UTF8.name());
        } catch (SecurityException | UnsupportedEncodingException e) { }
        handler.setLevel(Level.FINEST);
        handler.setFormatter(new Formatter() {
            public String format(LogRecord record) {
                Object[] params = record.getParameters();
                // Parameter positions must match the array built in log(): time, thread name,
                // thread id, tag, throwable.
                Date time = (Date) params[0];
                String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(time);
                String threadName = (String) params[1];
                long threadId = (Long) params[2];
                String tag = (String) params[3];
                Throwable thrown = (Throwable) params[4];

                // Example: a WARNING from thread id 26 named "main" with tag "Net" prints after
                // the date as " WARNING [001a:main] Net: msg". The level is padded to eight
                // characters and the id is shown in at least four hex digits.
                StringBuilder output = new StringBuilder(String.format(
                        "%s %8s [%04x:%s] %s: %s",
                        date,
                        record.getLevel(),
                        threadId,
                        threadName,
                        tag,
                        record.getMessage()));
                if (null != thrown) {
                    output.append(". Exception: ");

                    // if there's a Throwable, we'll put the stack trace on a
                    // single line to keep from spamming the log file if possible
                    StringWriter sw = new StringWriter();
                    thrown.printStackTrace(new PrintWriter(sw));
                    String stackTrace = sw.toString();
                    if (singleLinePerEntry) {
                        stackTrace = stackTrace.replace("\r", "\\r").replace("\n", "\\n");
                    } else {
                        // indent the stack trace to keep it from being confused with the next log entry
                        stackTrace = stackTrace.replace("\n", "\n\t");
                    }
                    output.append(stackTrace);
                }
                output.append(System.lineSeparator());
                return output.toString();
            }
        });
        log.addHandler(handler);
        log.setLevel(Level.FINEST);

        redirectExternalLogs();
    }

    public String getLogPath() {
        return logPath;
    }

    public void d(String tag, String what) {
        log(Level.FINE, tag, what);
    }

    public void i(String tag, String what) {
        log(Level.INFO, tag, what);
    }

    public void t(String tag, String what) {
        log(Level.FINEST, tag, what);
    }

    /**
     * Level.OFF is the highest level, so o() entries pass any level set through setLevel.
     */
    public void o(String tag, String what) {
        log(Level.OFF, tag, what);
    }

    public void e(String tag, String what) {
        log(Level.SEVERE, tag, what);
    }

    public void e(String tag, String what, Throwable throwable) {
        log(Level.SEVERE, tag, what, throwable);
    }

    public void w(String tag, String what) {
        log(Level.WARNING, tag, what);
    }

    public void w(String tag, String what, Throwable throwable) {
        log(Level.WARNING, tag, what, throwable);
    }

    private void log(Level level, String tag, String what) {
        log(level, tag, what, null);
    }

    private void log(Level level, String tag, String what, Throwable throwable) {
        // Thread name, id and time are read here on the caller's thread. The runnable runs on the
        // logger thread, where these values would describe that thread instead.
        String threadName = Thread.currentThread().getName();
        long threadId = Thread.currentThread().getId();
        Date time = new Date();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String message;
                if (singleLinePerEntry) {
                    message = what.replace("\r", "\\r").replace("\n", "\\n");
                } else {
                    // indent the message to keep it from being confused with the next log entry
                    message = what.replace("\n", "\n\t");
                }

                // The formatter reads record.getMessage(), the raw text, so braces in a message
                // are not treated as parameter placeholders.
                Object[] params = {time, threadName, threadId, tag, throwable};
                log.log(level, message, params);
            }
        };
        // This is null only after flushLogs; from then on each message is written synchronously
        // before the call returns.
        if (logMessageExecutor != null) {
            logMessageExecutor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    public void v(String tag, String what) {
        log(Level.FINER, tag, what);
    }

    public void setLevel(Level level) {
        log.setLevel(level);
    }

    public void setSingleLinePerEntry(boolean singleLinePerEntry) {
        this.singleLinePerEntry = singleLinePerEntry;
    }

    /**
     * Flushes first so queued messages reach the handlers before they are closed and removed.
     * Later messages go to a logger with no handlers.
     */
    public void clearHandlers() {
        flushLogs();
        Handler[] handlers = log.getHandlers();
        for (Handler handler : handlers) {
            handler.close();
            log.removeHandler(handler);
        }

    }

    public void flushLogs() {
        if (logMessageExecutor == null) return;

        try {
            logMessageExecutor.shutdown();
            // Waits at most five seconds; the field below is cleared even if tasks are still
            // running or the wait is interrupted.
            logMessageExecutor.awaitTermination(FLUSH_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // ignore: don't care
        }
        logMessageExecutor = null;
    }

    /**
     * Removes every handler from the root logger and installs one that formats each record with
     * SimpleFormatter and passes it to Log.i under the tag "(External)". That reaches Log's
     * default Logger if one exists. Because this runs on every construction, only one forwarding
     * handler stays installed.
     */
    public static void redirectExternalLogs() {

        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        for (Handler h : handlers) {
            rootLogger.removeHandler(h);
        }

        rootLogger.addHandler(new Handler() {
            SimpleFormatter simpleFormatter = new SimpleFormatter();
            @Override
            public void publish(LogRecord record) {
                Log.i("(External)", simpleFormatter.format(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() throws SecurityException {
            }
        });
    }

}
