/*
 * Stand-in for the terminal library's log front (replacement). The library's own log lines go
 * through the installed LogImpl; the base LogImpl writes them, prefixed with the calling file,
 * line and method, to the comm log (002's CommLog) that LogSetting configures.
 */
package com.pax.poslink.util;

import com.pax.poscomm.utils.CommLog;

public class LogStaticWrapper {

    private static volatile LogImpl logImpl = new LogImpl();

    public static void setLogImpl(LogImpl impl) {
        logImpl = impl == null ? new LogImpl() : impl;
    }

    public static void d(String msg) {
        logImpl.d(msg);
    }

    public static void e(String msg) {
        logImpl.e(msg);
    }

    public static void exceptionLog(Throwable t) {
        logImpl.exceptionLog(t);
    }

    public static class LogImpl {

        public void v(String msg) {
            CommLog.v(caller() + msg);
        }

        public void d(String msg) {
            CommLog.d(caller() + msg);
        }

        public void e(String msg) {
            CommLog.e(caller() + msg);
        }

        public void exceptionLog(Throwable t) {
            CommLog.exceptionLog(t);
        }

        public void debugExceptionPrint(Throwable t) {
            CommLog.exceptionLog(t);
        }

        /** The frames between a LogImpl method and the library's caller: LogStaticWrapper's one. */
        public int getStacktraceCnt() {
            return 1;
        }

        /** "File[line](method) " of the library's caller; frames: caller(), the LogImpl method, then getStacktraceCnt() more. */
        private String caller() {
            StackTraceElement[] trace = new Throwable().getStackTrace();
            int at = getStacktraceCnt() + 2;
            if (at >= trace.length) {
                return "";
            }
            return trace[at].getFileName() + "[" + trace[at].getLineNumber() + "](" + trace[at].getMethodName() + ") ";
        }
    }
}
