/*
 * Filters each log call by two thresholds and forwards it to an IPaxLog: print methods go to the
 * console variants with a tag built from the configured prefix and the caller's stack frame, while
 * the ...tf methods first write to file with the raw tag and then print. The backing IPaxLog
 * starts as an AndroidLog or JavaLog depending on the platform, and setLogConfig replaces it with
 * a fresh one that inherits the stored hierarchy, pool and limits. A null backing log makes every
 * level check fail, silencing all output.
 */
package com.pax.log;

import android.util.Log;

import com.pax.log.android.AndroidLog;
import com.pax.log.android.AndroidLogConfig;
import com.pax.log.config.LogConfig;
import com.pax.log.java.JavaLog;
import com.pax.log.java.JavaLogConfig;

public class PaxLogWrapper {

    /**
     * The default of 8 is above Log.ERROR (6), so until setLogLevel is called nothing is printed
     * or written.
     */
    @LogLevel
    private int printLevel = 8;
    @LogLevel
    private int writeLevel = 8;

    private String tag;

    private int callerHierarchy;
    private IPaxLog log;
    private LogPool logPool = new LogPool();

    /**
     * -1 marks a limit that was never set; setLogConfig copies only values of zero or more onto a
     * replacement log.
     */
    private int maxDay = -1;
    private int maxSize = -1;

    PaxLogWrapper() {
        this(0);
    }

    PaxLogWrapper(int callerHierarchy) {
        this(callerHierarchy,LogUtils.isAndroid());
    }

    private PaxLogWrapper(int callerHierarchy, boolean isAndroid) {
        this.callerHierarchy = callerHierarchy;
        BaseFileLog bfl;
        if (isAndroid) {
            bfl = new AndroidLog();
        } else {
            bfl = new JavaLog();
        }
        // The depth is pushed down at construction so file entries use it even if setLogConfig is
        // never called.
        bfl.setCallerStackTraceHierarchy(callerHierarchy);
        log = bfl;
    }

    void setMaxDay(int maxDay) {
        // Only a BaseFileLog accepts limits; the value is remembered so setLogConfig can reapply
        // it to a replacement, and a custom implementation set through setLogImpl ignores the call
        // entirely.
        if (log instanceof BaseFileLog) {
            ((BaseFileLog) log).setMaxDay(maxDay);
            this.maxDay = maxDay;
        }
    }

    void setMaxSize(int maxSize) {
        if (log instanceof BaseFileLog) {
            ((BaseFileLog) log).setMaxSize(maxSize);
            this.maxSize = maxSize;
        }
    }

    void registerLog(String classCanonicalName) {
        // Same rule as LogPool: empty names and duplicates are skipped. The list is shared with
        // the backing log once setLogConfig attaches the pool.
        if (!LogUtils.isEmpty(classCanonicalName) && !logPool.registeredClassNames.contains(classCanonicalName)) {
            logPool.registeredClassNames.add(classCanonicalName);
        }
    }

    void setLogConfig(LogConfig logConfig) {
        if (log instanceof BaseFileLog) {//如果没有手动自定义过日志实现者
            BaseFileLog newLog;
            // The config's type picks the replacement: AndroidLogConfig gives an AndroidLog,
            // JavaLogConfig gives a JavaLog with its loggerName, and anything else, including a
            // null config, gives null.
            if (logConfig instanceof AndroidLogConfig){
                newLog = new AndroidLog();
            } else if (logConfig instanceof JavaLogConfig) {
                newLog = new JavaLog(((JavaLogConfig)logConfig).loggerName);
            } else {
                newLog = null;
            }

            if (newLog != null) {
                // A fresh instance starts with FileLogger defaults, so hierarchy, pool and any
                // limits set earlier are copied across; for example setMaxDay(7) called before
                // setLogConfig still applies.
                newLog.setCallerStackTraceHierarchy(callerHierarchy);
                newLog.setLogPool(logPool);
                if (maxDay >= 0) {
                    newLog.setMaxDay(maxDay);
                }
                if (maxSize >= 0) {
                    newLog.setMaxSize(maxSize);
                }
            }
            log = newLog;//如果是未支持的平台下则log为null
        }
        if (log != null) {//非null才配置日志文件信息
            // A custom implementation from setLogImpl is kept and only has its file settings
            // updated.
            log.initFileLog(logConfig.fileLogPath, logConfig.fileNamePrefix, logConfig.singleFile);
        }
    }

    /**
     * 设置日志打印和写入器的日志输出等级
     */
    void setLogLevel(@LogLevel int level) {
        setLogLevel(level, level);
    }

    /**
     * 设置日志打印和写入器的日志输出等级
     */
    void setLogLevel(@LogLevel int printLevel, @LogLevel int writeLevel) {
        // Lower values are more verbose: with Log.DEBUG (3), DEBUG through ERROR pass and VERBOSE
        // (2) is dropped.
        this.printLevel = printLevel;
        this.writeLevel = writeLevel;
    }

    /**
     * 设置TAG头，所有的日志均会在此头后面追加tag
     */
    void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * 设置调用者堆栈追踪的层次深度
     * @param hierarchy 0:在使用该框架方法的那层函数输出日志文件名和行号;
     *                  1:在调用使用该框架方法的函数的地方输出日志文件名和行号;
     *                  2:在调用调用使用该框架方法的函数的函数的地方输出日志文件名和行号;
     *                  以此类推
     */
    void setCallerStackTraceHierarchy(int hierarchy) {
        // The stored value also feeds generateTag and any log built later by setLogConfig.
        this.callerHierarchy = hierarchy;
        if (log instanceof BaseFileLog) {//如果没有手动自定义过日志实现者
            ((BaseFileLog) log).setCallerStackTraceHierarchy(callerHierarchy);
        }
    }

    void setLogImpl(IPaxLog log) {
        // setMaxDay, setMaxSize and setCallerStackTraceHierarchy reach this object, and
        // setLogConfig replaces it, only if it is a BaseFileLog; passing null silences all
        // logging.
        this.log = log;
    }

    boolean isWriteable() {
        // ERROR is the highest level checked, so this is true whenever any write can happen at
        // all; the same holds for isPrintable below.
        return isWritable(Log.ERROR);
    }

    boolean isPrintable() {
        return isPrintable(Log.ERROR);
    }

    private boolean isWritable(@LogLevel int logLevel) {
        // A level passes when it is at or above the threshold and a backing log exists.
        return writeLevel <= logLevel && log != null;
    }

    private boolean isPrintable(@LogLevel int logLevel) {
        return printLevel <= logLevel && log != null;
    }

    private String generateTag(String tag) {
        // Frame depth is 3 plus callerHierarchy, so hierarchy 0 looks 3 frames up and 1 looks 4;
        // calling this through an extra helper would shift which caller is reported.
        return LogUtils.generateTag(
                this.tag,
                tag,
                LogUtils.getCallerStackTraceElement(3 + callerHierarchy, logPool)
        );
    }

    public void v(String msg) {
        if (isPrintable(Log.VERBOSE)) {
            log.v(generateTag(""), msg);
        }
    }

    public void v(String tag, String msg) {
        if (isPrintable(Log.VERBOSE)) {
            log.v(generateTag(tag), msg);
        }
    }

    public void vtf(String msg) {
        // The file copy is written before console output and receives the caller's tag unchanged,
        // without the prefix or stack-frame details.
        if (isWritable(Log.VERBOSE)) {
            log.vtf("", msg);
        }
        if (isPrintable(Log.VERBOSE)) {
            log.v(generateTag(""), msg);
        }
    }

    public void vtf(String tag, String msg) {
        if (isWritable(Log.VERBOSE)) {
            log.vtf(tag, msg);
        }
        if (isPrintable(Log.VERBOSE)) {
            log.v(generateTag(tag), msg);
        }
    }

    public void d(String msg) {
        if (isPrintable(Log.DEBUG)) {
            log.d(generateTag(""), msg);
        }
    }

    public void d(String tag, String msg) {
        if (isPrintable(Log.DEBUG)) {
            log.d(generateTag(tag), msg);
        }
    }

    public void dtf(String msg) {
        if (isWritable(Log.DEBUG)) {
            log.dtf("", msg);
        }
        if (isPrintable(Log.DEBUG)) {
            log.d(generateTag(""), msg);
        }
    }

    public void dtf(String tag, String msg) {
        if (isWritable(Log.DEBUG)) {
            log.dtf(tag, msg);
        }
        if (isPrintable(Log.DEBUG)) {
            log.d(generateTag(tag), msg);
        }
    }

    public void i(String msg) {
        if (isPrintable(Log.INFO)) {
            log.i(generateTag(""), msg);
        }
    }

    public void i(String tag, String msg) {
        if (isPrintable(Log.INFO)) {
            log.i(generateTag(tag), msg);
        }
    }

    public void itf(String msg) {
        if (isWritable(Log.INFO)) {
            log.itf("", msg);
        }
        if (isPrintable(Log.INFO)) {
            log.i(generateTag(""), msg);
        }
    }

    public void itf(String tag, String msg) {
        if (isWritable(Log.INFO)) {
            log.itf(tag, msg);
        }
        if (isPrintable(Log.INFO)) {
            log.i(generateTag(tag), msg);
        }
    }

    public void w(String msg) {
        if (isPrintable(Log.WARN)) {
            log.w(generateTag(""), msg);
        }
    }

    public void w(String tag, String msg) {
        if (isPrintable(Log.WARN)) {
            log.w(generateTag(tag), msg);
        }
    }

    public void wtf(String msg) {
        if (isWritable(Log.WARN)) {
            log.wtf("", msg);
        }
        if (isPrintable(Log.WARN)) {
            log.w(generateTag(""), msg);
        }
    }

    public void wtf(String tag, String msg) {
        if (isWritable(Log.WARN)) {
            log.wtf(tag, msg);
        }
        if (isPrintable(Log.WARN)) {
            log.w(generateTag(tag), msg);
        }
    }

    public void e(String msg) {
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(""), msg);
        }
    }

    public void e(String tag, String msg) {
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(tag), msg);
        }
    }

    public void etf(String msg) {
        if (isWritable(Log.ERROR)) {
            log.etf("", msg);
        }
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(""), msg);
        }
    }

    public void etf(String tag, String msg) {
        if (isWritable(Log.ERROR)) {
            log.etf(tag, msg);
        }
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(tag), msg);
        }
    }

    public void e(String msg, Throwable tr) {
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(""), msg, tr);
        }
    }

    public void e(String tag, String msg, Throwable tr) {
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(tag), msg, tr);
        }
    }

    public void etf(String msg, Throwable tr) {
        if (isWritable(Log.ERROR)) {
            // Only the throwable reaches the file; msg is printed to the console but not written.
            log.etf("", tr);
        }
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(""), msg, tr);
        }
    }

    public void etf(String tag, String msg, Throwable tr) {
        if (isWritable(Log.ERROR)) {
            log.etf(tag, tr);
        }
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(tag), msg, tr);
        }
    }

    public void t(Throwable tr) {
        if (isPrintable(Log.ERROR)) {
            // The message is null here; AndroidLog turns it into an empty string before printing.
            log.e(generateTag(""), null, tr);
        }
    }

    public void t(String tag, Throwable tr) {
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(tag), null, tr);
        }
    }

    public void ttf(Throwable tr) {
        if (isWritable(Log.ERROR)) {
            log.etf("", tr);
        }
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(""), null, tr);
        }
    }

    public void ttf(String tag, Throwable tr) {
        if (isWritable(Log.ERROR)) {
            log.etf(tag, tr);
        }
        if (isPrintable(Log.ERROR)) {
            log.e(generateTag(tag), null, tr);
        }
    }
}
