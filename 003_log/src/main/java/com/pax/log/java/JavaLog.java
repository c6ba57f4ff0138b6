/*
 * Sends log calls to one named java.util.logging Logger whose console handler prints each record
 * as a single line, while BaseFileLog supplies the file side. The constructor configures the
 * shared logger once. Each of v, d, i, w and e maps to a java.util.logging level and goes through
 * log, which joins tag and message. LineFormatter turns that level back into one letter.
 */
package com.pax.log.java;

import com.pax.log.BaseFileLog;
import com.pax.log.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Prints through a java.util.logging Logger (to the console) and writes files through the base
 * class's fileLogger. Level gating is done by PaxLogWrapper, so the logger passes every level.
 */
public final class JavaLog extends BaseFileLog {

    private static final String DEFAULT_LOGGER_NAME = "PaxLog";

    private final Logger logger;

    public JavaLog() {
        this(DEFAULT_LOGGER_NAME);
    }

    public JavaLog(String loggerName) {
        // Logger.getLogger returns the same Logger for the same name, so a null or empty name
        // shares the default logger with every other JavaLog built on it.
        logger = Logger.getLogger(LogUtils.isEmpty(loggerName) ? DEFAULT_LOGGER_NAME : loggerName);
        // Locking the shared logger and using Level.ALL as the "already set up" mark stops a
        // second JavaLog on the same name from adding another console handler, which would print
        // each line twice. A logger that other code already set to ALL gets no handler here.
        synchronized (logger) {
            if (logger.getLevel() != Level.ALL) {
                logger.setLevel(Level.ALL);
                // Without this, records would also reach the root logger's handlers and print a
                // second time in their default format.
                logger.setUseParentHandlers(false);
                Handler handler = new ConsoleHandler();
                handler.setLevel(Level.ALL);
                handler.setFormatter(new LineFormatter());
                logger.addHandler(handler);
            }
        }
    }

    private void log(Level level, String tag, String msg, Throwable tr) {
        // Tag and message are joined by one space. The tag is not checked, so a null tag prints as
        // "null".
        logger.log(level, tag + " " + LogUtils.getNonNullString(msg), tr);
    }

    @Override
    public void v(String tag, String msg) {
        // FINEST comes back out of LineFormatter as "V", and FINE as "D".
        log(Level.FINEST, tag, msg, null);
    }

    @Override
    public void d(String tag, String msg) {
        log(Level.FINE, tag, msg, null);
    }

    @Override
    public void i(String tag, String msg) {
        log(Level.INFO, tag, msg, null);
    }

    @Override
    public void w(String tag, String msg) {
        log(Level.WARNING, tag, msg, null);
    }

    @Override
    public void e(String tag, String msg) {
        log(Level.SEVERE, tag, msg, null);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        log(Level.SEVERE, tag, msg, tr);
    }

    /**
     * One line per record, "[MM-dd HH:mm:ss.SSS] D tag msg", with the letters of FileLogger's
     * lines, then the stack trace if any.
     */
    private static final class LineFormatter extends Formatter {
        /**
         * SimpleDateFormat keeps mutable state, which is why format is synchronized around it.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

        @Override
        public synchronized String format(LogRecord record) {
            // The thresholds compare intValue: SEVERE 1000, WARNING 900, INFO 800, FINE 500. For
            // example, CONFIG (700) prints "D", and FINER (400) or FINEST (300) prints "V".
            int level = record.getLevel().intValue();
            String type = level >= Level.SEVERE.intValue() ? "E"
                    : level >= Level.WARNING.intValue() ? "W"
                    : level >= Level.INFO.intValue() ? "I"
                    : level >= Level.FINE.intValue() ? "D" : "V";
            // getMessage is used as is, so no {0}-style parameters are substituted. The newline
            // ends the line before any stack trace.
            return String.format(Locale.ENGLISH, "[%s] %s %s\n%s",
                    timeFormat.format(new Date(record.getMillis())), type, record.getMessage(),
                    record.getThrown() == null ? "" : stackTrace(record.getThrown()));
        }

        private static String stackTrace(Throwable tr) {
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
    }
}
