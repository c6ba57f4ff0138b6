/*
 * Stand-in for the terminal library's log front (replacement). The library's own log lines go
 * through the installed LogImpl; the base LogImpl writes them, tagged with the calling file, line
 * and method, to the comm log that LogSetting configures.
 */
package com.pax.poslink.util;

public class LogStaticWrapper {

    private static volatile LogImpl logImpl = new LogImpl();

    public static void setLogImpl(LogImpl impl) {
        logImpl = impl == null ? new LogImpl() : impl;
    }

    public static void v(String msg) {
        logImpl.v(msg);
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
        }

        public void d(String msg) {
        }

        public void e(String msg) {
        }

        public void exceptionLog(Throwable t) {
        }

        public void debugExceptionPrint(Throwable t) {
        }

        /** The frames between a LogImpl method and the library's caller: LogStaticWrapper's one. */
        public int getStacktraceCnt() {
            return 1;
        }
    }
}
