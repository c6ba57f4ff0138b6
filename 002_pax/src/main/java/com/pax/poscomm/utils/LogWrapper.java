/*
 * Holds the file-logging configuration behind CommLog and pushes it into LogWrapperBinding. The
 * static config stays null until oneTimeInitAndroid or oneTimeInitJava creates an Android or
 * plain-Java configuration, and only the first such call has any effect. Directory and file-name
 * settings made earlier are kept in static fields and picked up at initialisation. Later settings
 * rewrite the existing config in place.
 */
package com.pax.poscomm.utils;

import android.content.Context;
import android.support.annotation.Keep;

import com.pax.log.LogWrapperBinding;
import com.pax.log.android.AndroidLogConfig;
import com.pax.log.annotation.BindLog;
import com.pax.log.config.LogConfig;
import com.pax.log.java.JavaLogConfig;

@BindLog("LogWrapper")
@Keep
class LogWrapper extends LogWrapperBinding {

    private static final String GLOBAL_TAG = "POSComm";
    private static LogConfig config = null;

    private static final String LOG_FILE_PREFIX = "POSComm";

    public static void initLogLevel(int printLevel, int writeLevel) {
        LogWrapperBinding.setLogLevel(printLevel, writeLevel);
    }


    /**
     * Installs the given config and tag directly in the binding without touching the static config
     * field that the other methods use.
     */
    public static void initLogConfig(String tag, LogConfig logConfig) {
        LogWrapperBinding.setLogConfig(logConfig);
        LogWrapperBinding.setTag(tag);
    }

    private static String logDirPath;
    private static String logFileName;
    private static String defaultPath;
    private static int maxDays;
    private static int maxSize;

    public static void setLogDir(String logDirPath) {
        // Passes the new directory straight through, since the field is assigned only afterwards;
        // before initialisation this call changes nothing in the binding.
        initLogConfig(logDirPath, logFileName);
        LogWrapper.logDirPath = logDirPath;
    }

    public static void setLogMaxDay(int maxDays) {
        LogWrapper.maxDays = maxDays;
        LogWrapperBinding.setMaxDay(maxDays);
    }

    public static void setLogMaxSize(int maxSize) {
        LogWrapper.maxSize = maxSize;
        LogWrapperBinding.setMaxSize(maxSize);
    }

    public static void setLogName(String logFileName) {
        initLogConfig(logDirPath, logFileName);
        LogWrapper.logFileName = logFileName;
    }

    /**
     * Does nothing until config exists. A null or empty directory falls back to defaultPath and a
     * null or empty prefix to POSComm, then the updated config and the stored day limit are sent
     * to the binding again.
     */
    public static void initLogConfig(String fileLogPath, String fileNamePrefix) {
        if (config != null) {
            if (fileLogPath == null || fileLogPath.isEmpty()) fileLogPath = defaultPath;
            if (fileNamePrefix == null || fileNamePrefix.isEmpty()) fileNamePrefix = LOG_FILE_PREFIX;
            config.fileLogPath = fileLogPath;
            config.fileNamePrefix = fileNamePrefix;
            LogWrapperBinding.setLogConfig(config);
            LogWrapperBinding.setMaxDay(maxDays);
        }
    }

    public static String getLogFileParentPath() {
        // config is null before a oneTimeInit call, so calling this first throws a
        // NullPointerException.
        return config.fileLogPath;
    }

    public static String getLogStartName() {
        return logFileName;
    }

    /**
     * Call this on Android when starting POS-Comm to enable writing files
     * @param context Context of current app (e.g. Activity)
     */
    public static void oneTimeInitAndroid(Context context) {
        if (config == null) {
            config = new AndroidLogConfig(context);
            // The default directory is the app-specific external files directory, used whenever no
            // directory was set beforehand.
            defaultPath = context.getExternalFilesDir(null).getAbsolutePath();
            config.fileLogPath = (logDirPath == null || logDirPath.isEmpty()) ? defaultPath : logDirPath;
            config.fileNamePrefix = (logFileName == null || logFileName.isEmpty()) ? LOG_FILE_PREFIX : logFileName;
            LogWrapperBinding.setLogConfig(config);
            LogWrapperBinding.setTag(GLOBAL_TAG);
            LogWrapperBinding.setMaxDay(maxDays);
        }
    }

    public static void oneTimeInitJava() {
        if (config == null) {
            config = new JavaLogConfig();
            String JAVA_LOG_NAME = "POSCommLogger";
            ((JavaLogConfig)config).loggerName = JAVA_LOG_NAME;
            String LOG_FILE_DIR = "poscomm_log";
            defaultPath = LOG_FILE_DIR;
            // Here only a null directory falls back to the relative poscomm_log directory; an
            // empty string set earlier is kept.
            config.fileLogPath = logDirPath != null ? logDirPath : LOG_FILE_DIR;
            config.fileNamePrefix = (logFileName == null || logFileName.isEmpty()) ? LOG_FILE_PREFIX : logFileName;
            LogWrapperBinding.setLogConfig(config);
            LogWrapperBinding.setTag(GLOBAL_TAG);
            LogWrapperBinding.setMaxDay(maxDays);
        }
    }
}
