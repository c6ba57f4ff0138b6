/*
 * Static logging facade that forwards every call to one PaxLogWrapper built with a caller level of
 * 1, so configuration and logging share one instance for the whole process. Each level has a plain
 * form, a form with a method tag and a "tf" form, and the error level adds forms that take a
 * Throwable; t and ttf take a throwable with an optional tag. Whether a call prints, writes to a
 * file or does both, and how its caller is found, is left to the wrapper together with the levels,
 * config and IPaxLog set here.
 */
package com.pax.log;

import com.pax.log.config.LogConfig;

/**
 * 日志工具
 */
public final class PaxLog {

    /**
     * Assigned only once in the static initializer, so every setter affects all later calls from
     * any thread.
     */
    private static PaxLogWrapper logWrapper;
    /**
     * One frame for this facade, which is added to any level passed to
     * setCallerStackTraceHierarchy.
     */
    private static final int DEFAULT_HIERARCHY = 1;

    static {
        logWrapper = new PaxLogWrapper(DEFAULT_HIERARCHY);
    }

    public static void registerLog(Class classOfLog) {
        // Passes the class's canonical name to the wrapper; a null class throws
        // NullPointerException here, and an anonymous or local class passes null.
        logWrapper.registerLog(classOfLog.getCanonicalName());
    }

    public static void setLogConfig(LogConfig config) {
        logWrapper.setLogConfig(config);
    }

    public static void setLogLevel(@LogLevel int printAndWriteLevel) {
        // Single-level form; the two-argument overload passes the print and write levels
        // separately.
        logWrapper.setLogLevel(printAndWriteLevel);
    }

    public static void setLogLevel(@LogLevel int printLevel, @LogLevel int writeLevel) {
        logWrapper.setLogLevel(printLevel, writeLevel);
    }

    public static void setTag(String tag) {
        logWrapper.setTag(tag);
    }

    public static void setMaxDay(int maxDay) {
        logWrapper.setMaxDay(maxDay);
    }

    public static void setMaxSize(int maxSize) {
        logWrapper.setMaxSize(maxSize);
    }

    public static void setCallerStackTraceHierarchy(int hierarchy) {
        // Adds this facade's own frame, so passing 1 when calls go through one extra helper method
        // reports that helper's caller.
        logWrapper.setCallerStackTraceHierarchy(hierarchy + DEFAULT_HIERARCHY);
    }

    public static void setLogImpl(IPaxLog iPaxLog) {
        logWrapper.setLogImpl(iPaxLog);
    }

    /**
     * @return true if can be written to file
     */
    public static boolean isWriteable() {
        return logWrapper.isWriteable();
    }

    /**
     * @return true if can be printed
     */
    public static boolean isPrintable() {
        return logWrapper.isPrintable();
    }

    public static void v(String content) {
        // Every log method below is a one-line delegate, so the stack depth from the caller to the
        // wrapper is the same for all of them, which the fixed level of 1 relies on.
        logWrapper.v(content);
    }

    public static void v(String methodTag, String content) {
        logWrapper.v(methodTag, content);
    }

    public static void vtf(String content) {
        logWrapper.vtf(content);
    }

    public static void vtf(String methodTag, String content) {
        logWrapper.vtf(methodTag, content);
    }

    public static void d(String content) {
        logWrapper.d(content);
    }

    public static void d(String methodTag, String content) {
        logWrapper.d(methodTag, content);
    }

    public static void dtf(String content) {
        logWrapper.dtf(content);
    }

    public static void dtf(String methodTag, String content) {
        logWrapper.dtf(methodTag, content);
    }

    public static void i(String content) {
        logWrapper.i(content);
    }

    public static void i(String methodTag, String content) {
        logWrapper.i(methodTag, content);
    }

    public static void itf(String content) {
        logWrapper.itf(content);
    }

    public static void itf(String methodTag, String content) {
        logWrapper.itf(methodTag, content);
    }

    public static void w(String content) {
        logWrapper.w(content);
    }

    public static void w(String methodTag, String content) {
        logWrapper.w(methodTag, content);
    }

    public static void wtf(String content) {
        logWrapper.wtf(content);
    }

    public static void wtf(String methodTag, String content) {
        logWrapper.wtf(methodTag, content);
    }

    public static void e(String content) {
        logWrapper.e(content);
    }

    public static void e(String methodTag, String content) {
        logWrapper.e(methodTag, content);
    }

    public static void etf(String content) {
        logWrapper.etf(content);
    }

    public static void etf(String methodTag, String content) {
        logWrapper.etf(methodTag, content);
    }

    public static void e(String content, Throwable t) {
        logWrapper.e(content, t);
    }

    public static void e(String methodTag, String content, Throwable t) {
        logWrapper.e(methodTag, content, t);
    }

    public static void etf(String content, Throwable t) {
        logWrapper.etf(content, t);
    }

    public static void etf(String methodTag, String content, Throwable t) {
        logWrapper.etf(methodTag, content, t);
    }

    public static void t(Throwable t) {
        logWrapper.t(t);
    }

    public static void t(String tag, Throwable t) {
        logWrapper.t(tag, t);
    }

    public static void ttf(Throwable t) {
        logWrapper.ttf(t);
    }

    public static void ttf(String tag, Throwable t) {
        logWrapper.ttf(tag, t);
    }

}
