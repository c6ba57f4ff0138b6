/*
 * Stand-in for the terminal library's log settings (replacement): output path, level, days kept
 * and whether the library writes its log at all.
 */
package com.pax.poslink;

public class LogSetting {

    public enum LOGLEVEL { DEBUG }

    private static String outputPath;
    private static LOGLEVEL level = LOGLEVEL.DEBUG;
    private static int logDays;
    private static boolean logMode;

    public static synchronized void setOutputPath(String path) {
        outputPath = path;
    }

    public static synchronized void setLevel(LOGLEVEL logLevel) {
        level = logLevel;
    }

    public static synchronized void setLogDays(String days) {
        logDays = Integer.parseInt(days.trim());
    }

    public static synchronized void setLogMode(boolean on) {
        logMode = on;
    }
}
