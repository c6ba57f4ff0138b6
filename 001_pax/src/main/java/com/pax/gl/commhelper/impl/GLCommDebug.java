package com.pax.gl.commhelper.impl;

import android.util.Log;

/**
 * Debug log of the comm helper. Lines go to android.util.Log; where that is not available (a
 * plain JVM, whose android.util.Log is native) they go to standard error instead.
 */
class GLCommDebug {

    private static volatile boolean hasAndroidLog = true;

    private GLCommDebug() {
    }

    static void d(String tag, String msg) {
        print(Log.DEBUG, "D", tag, msg);
    }

    static void w(String tag, String msg) {
        print(Log.WARN, "W", tag, msg);
    }

    static void e(String tag, String msg) {
        print(Log.ERROR, "E", tag, msg);
    }

    private static void print(int priority, String level, String tag, String msg) {
        if (hasAndroidLog) {
            try {
                Log.println(priority, tag, String.valueOf(msg));
                return;
            } catch (Throwable t) {
                hasAndroidLog = false;
            }
        }
        System.err.println(level + "/" + tag + ": " + msg);
    }
}
