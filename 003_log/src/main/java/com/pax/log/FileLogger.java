/*
 * Appends formatted log lines to files through one background thread and deletes dated log files
 * once they pass a day limit. Each level method reads the caller's file, line and method and the
 * thread id on the calling thread, then queues the write, so the caller never waits on file I/O.
 * Because a single thread runs every write, lines keep their submission order and the two date
 * formats are only ever used by that thread. Files are named prefix plus yyyyMMdd plus .log inside
 * logPath, or prefix plus .log in single-file mode, and logPath must be set before the queued
 * write runs.
 */
package com.pax.log;

import android.support.annotation.RestrictTo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FileLogger {

    private static final String LEVEL_VERBOSE = "V";
    private static final String LEVEL_DEBUG = "D";
    private static final String LEVEL_INFO = "I";
    private static final String LEVEL_WARN = "W";
    private static final String ERROR = "E";
    private static final String LOG_SUFFIX = ".log";

    LogPool pool;
    /**
     * Extra frames between the level method and the reported caller; 0 reports the direct caller
     * of v, d and the others.
     */
    int callerHierarchy;
    /**
     * Size limit in bytes; 0 turns the check off, and setMaxSize ignores negative values.
     */
    int maxSize = 20 * 1024 * 1024; //20M
    String logPath = null;
    String filenamePrefix = "";
    boolean singleFile = false;
    /**
     * Age in whole days at which dated log files are deleted; 0 turns deletion off, and negative
     * values are ignored.
     */
    int maxDay = 30;

    private final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final SimpleDateFormat logTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private void setPool(LogPool pool) {
        this.pool = pool;
    }

    private void setFileConfig(String path, String filenamePrefix, boolean singleFile) {
        this.logPath = path;
        // Null and empty prefixes both become "", so a file name never starts with the text
        // "null".
        this.filenamePrefix = LogUtils.isEmpty(filenamePrefix) ? "" : filenamePrefix;
        this.singleFile = singleFile;
    }

    private void setCallerStackTraceHierarchy(int hierarchyLevel) {
        this.callerHierarchy = hierarchyLevel;
    }

    private void setMaxDay(int maxDay) {
        if (maxDay >= 0) {
            this.maxDay = maxDay;
        }
    }

    private void setMaxSize(int maxSize) {
        if (maxSize >= 0) {
            this.maxSize = maxSize;
        }
    }

    public void v(String tag, String msg) {
        writeLog(LEVEL_VERBOSE, tag, msg);
    }

    public void d(String tag, String msg) {
        writeLog(LEVEL_DEBUG, tag, msg);
    }

    public void i(String tag, String msg) {
        writeLog(LEVEL_INFO, tag, msg);
    }

    public void w(String tag, String msg) {
        writeLog(LEVEL_WARN, tag, msg);
    }

    public void e(String tag, String msg) {
        writeLog(ERROR, tag, msg);
    }

    public void exception(Throwable t) {
        final String msg = LogUtils.getStackTraceString(t);
        final String tag = "Exception:";
        writeLog(ERROR, tag, msg);
    }

    private void writeLog(final String type, final String tag, final String msg) {
        StackTraceElement caller;
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        int stacktraceCnt = callerHierarchy + 2; //0: writeLog, 1: v, d, etc., 2: caller
        // With no registered classes the fixed index is used; otherwise getCaller scans from that
        // index for the first frame after a registered class, which skips extra wrapper layers.
        if (pool == null || pool.registeredClassNames.isEmpty()) {
            caller = stackTrace[stacktraceCnt];
        } else {
            caller = LogUtils.getCaller(pool, stackTrace, stacktraceCnt);
        }

        final String codeFile = caller.getFileName();
        final int codeLineNum = caller.getLineNumber();
        final String codeMethod = caller.getMethodName();

        // The thread id is read here because run() executes on the executor thread, whose id would
        // differ.
        final long tid = Thread.currentThread().getId();

        executor.submit(new Runnable() {
            @Override
            public final void run() {
                writeLogToFile(type, tag, msg, codeFile, codeLineNum, codeMethod, tid);
            }
        });
    }

    private void writeLogToFile(String type, String tag, String msg, String codeFile, int codeLineNum, String codeMethod, long tid) {
        // This check runs on the worker thread, so a line queued before the path is set is dropped
        // rather than kept for later.
        if (LogUtils.isEmpty(logPath)) {
            System.err.println("logPath is empty，未初始化LogToFile");
            return;
        }

        String fileName;
        if (singleFile) {
            fileName = filenamePrefix + LOG_SUFFIX;
        } else {
            fileName = filenamePrefix + fileDateFormat.format(new Date()) + LOG_SUFFIX;
        }
        // Yields "[time] D Foo.java[42](run)[1]MyTag msg" plus a newline; there is no space
        // between the thread id bracket and the tag.
        final String log = String.format(Locale.ENGLISH, "[%s] %s %s[%d](%s)[%d]%s %s\n",
                logTimeFormat.format(new Date()), //MM-dd HH:mm:ss.SSS
                type,
                codeFile, //文件名
                codeLineNum, //行号
                codeMethod, //方法名
                tid, //线程id
                tag,
                msg);
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        File file;
        // The directory tree is created on the first write; if that fails, opening the file throws
        // FileNotFoundException, which is only printed.
        if (!(file = new File(logPath)).exists()) {
            file.mkdirs();
        }

        String fileFullName = logPath + File.separator + fileName;
        // Once the target file is over maxSize, each new line is discarded instead of starting a
        // new file. For example, with the 20 MiB default, a 21 MiB file rejects every further line
        // until daily mode moves on to the next day's file.
        if (maxSize > 0 && new File(fileFullName).length() > maxSize) {
            deleteExpiredLogs(logPath);
            return;
        }

        try {
            // Append mode keeps earlier lines; a new stream is opened and closed for every single
            // line.
            fos = new FileOutputStream(fileFullName, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(log);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    // Closing the writer flushes the buffered text; the stream is closed
                    // separately for the case where only it was opened.
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        deleteExpiredLogs(logPath);
    }

    private void deleteExpiredLogs(String filePath) {
        File logDir;
        if (!(logDir = new File(filePath)).isDirectory()) {
            return;
        }

        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        // A maxDay of 0 keeps every file, so the directory is not scanned.
        if (maxDay == 0) {
            return;
        }

        File[] files = logDir.listFiles();
        Pattern pattern = Pattern.compile("[^0-9]");
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                continue;
            }

            if (files[i].getName().endsWith(LOG_SUFFIX)) {
                // Removing every non-digit leaves just the eight yyyyMMdd digits of a dated name,
                // which simpleDateFormat then parses.
                String dateDigits = pattern.matcher(files[i].getName()).replaceAll("").trim();
                Date logDate = null;
                try {
                    logDate = simpleDateFormat.parse(dateDigits);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // file name carries no date, e.g. in single file mode
                if (logDate == null) {
                    continue;
                }
                // Days are counted between local midnights, so with maxDay 30 a file is deleted
                // from 30 calendar days after its date onward, whatever the hour.
                int daysBetween = daysBetween(logDate, now);
                if (daysBetween >= maxDay) {
                    files[i].delete();
                }
            }
        }
    }

    //[XXX,YYY]的时间间隔：[2016-11-1 22:00 － 2016-11-2 21:12] 得到的天数会是当做1天，丢弃小时分秒, 不足一天的不算
    private static int daysBetween(Date startDate, Date endDate) {
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(startDate);
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);

        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(endDate);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.MILLISECOND, 0);

        // Both times are first truncated to local midnight, then the difference is divided by
        // 86,400,000 ms; an end date before the start gives a negative count.
        return (int) ((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (1000 * 60 * 60 * 24));
    }
}
