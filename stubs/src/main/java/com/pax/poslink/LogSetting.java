/*
 * Stand-in for the terminal library's log settings (replacement): output path, level, days kept
 * and whether the library writes its log at all. They are handed on to the comm log (002's
 * CommLog, written through 003), which the library starts when it first makes a link, the
 * printer or a resource update.
 */
package com.pax.poslink;

import com.pax.poscomm.utils.CommLog;

public class LogSetting {

    public enum LOGLEVEL {
        DEBUG(3);

        /** The comm log's level for it. */
        final int commLogLevel;

        LOGLEVEL(int commLogLevel) {
            this.commLogLevel = commLogLevel;
        }
    }

    /** The comm log's level that writes nothing. */
    private static final int OFF = 8;

    private static LOGLEVEL level = LOGLEVEL.DEBUG;
    private static boolean logMode;

    public static synchronized void setOutputPath(String path) {
        CommLog.setLogDir(path);
    }

    public static synchronized void setLevel(LOGLEVEL logLevel) {
        level = logLevel;
        apply();
    }

    public static synchronized void setLogDays(String days) {
        CommLog.setLogMaxDay(Integer.parseInt(days.trim()));
    }

    public static synchronized void setLogMode(boolean on) {
        logMode = on;
        apply();
    }

    private static void apply() {
        CommLog.setLogLevel(OFF, logMode ? level.commLogLevel : OFF);
    }
}
