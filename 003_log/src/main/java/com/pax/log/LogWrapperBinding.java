package com.pax.log;

import com.pax.log.config.LogConfig;

/**
 * Static logging facade for a library's own log class, written as the class that
 * {@code @BindLog("LogWrapper")} names (value plus "Binding"): like PaxLog it forwards every call to
 * one PaxLogWrapper with a caller level of 1, but keeps its own levels, config, tag and registered
 * wrappers, apart from PaxLog's. Non-final so the annotated class can extend it.
 */
public class LogWrapperBinding {

    private static final int DEFAULT_HIERARCHY = 1;

    private static final PaxLogWrapper logWrapper = new PaxLogWrapper(DEFAULT_HIERARCHY);

    public static void registerLog(Class classOfLog) {
        logWrapper.registerLog(classOfLog.getCanonicalName());
    }

    public static void setLogConfig(LogConfig config) {
        logWrapper.setLogConfig(config);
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

    public static boolean isWritable() {
        return logWrapper.isWriteable();
    }

    public static boolean isPrintable() {
        return logWrapper.isPrintable();
    }

    public static void vtf(String content) {
        logWrapper.vtf(content);
    }

    public static void dtf(String content) {
        logWrapper.dtf(content);
    }

    public static void itf(String content) {
        logWrapper.itf(content);
    }

    public static void etf(String content) {
        logWrapper.etf(content);
    }

    public static void ttf(Throwable t) {
        logWrapper.ttf(t);
    }
}
