/*
 * Serves as the base IPaxLog implementation: the file variants (vtf, dtf, itf, wtf, etf) hand
 * messages to a shared FileLogger, while the plain console variants do nothing here and are left
 * for subclasses to override. Package-level setters let the wrapper tune that FileLogger before
 * use.
 */
package com.pax.log;

public class BaseFileLog implements IPaxLog {

    protected FileLogger fileLogger = new FileLogger();

    protected BaseFileLog() {
    }

    final void setCallerStackTraceHierarchy(int callerHierarchy) {
        // Stores the requested depth plus two, so a hierarchy of 0 becomes 2 inside the
        // FileLogger.
        fileLogger.callerHierarchy = callerHierarchy + 2;
    }

    final void setMaxDay(int maxDay) {
        // Negative values are ignored, leaving the previous limit in place.
        if (maxDay >= 0) {
            fileLogger.maxDay = maxDay;
        }
    }

    final void setMaxSize(int byteSize) {
        if (byteSize >= 0) {
            fileLogger.maxSize = byteSize;
        }
    }

    final void setLogPool(LogPool logPool) {
        fileLogger.pool = logPool;
    }

    @Override
    public void v(String tag, String msg) {
    }

    @Override
    public void vtf(String tag, String msg) {
        fileLogger.v(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
    }

    @Override
    public void dtf(String tag, String msg) {
        fileLogger.d(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
    }

    @Override
    public void itf(String tag, String msg) {
        fileLogger.i(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
    }

    @Override
    public void wtf(String tag, String msg) {
        fileLogger.w(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
    }

    @Override
    public void etf(String tag, String msg) {
        fileLogger.e(tag, msg);
    }

    @Override
    public void etf(String tag, Throwable tr) {
        fileLogger.e(tag, LogUtils.getStackTraceString(tr));
    }

    @Override
    public void initFileLog(String logPath, String filenamePrefix, boolean singleFile) {
        fileLogger.logPath = logPath;
        // A prefix that LogUtils.isEmpty reports as empty is stored as the empty string.
        fileLogger.filenamePrefix = LogUtils.isEmpty(filenamePrefix) ? "" : filenamePrefix;
        fileLogger.singleFile = singleFile;
    }
}
