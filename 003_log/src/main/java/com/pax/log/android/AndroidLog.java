/*
 * Routes the console variants to android.util.Log, replacing a null message with an empty string,
 * while file variants stay with the inherited FileLogger.
 */
package com.pax.log.android;

import android.util.Log;

import com.pax.log.BaseFileLog;

public final class AndroidLog extends BaseFileLog {

    private static String nullToEmpty(String string) {
        if (string == null) {
            return "";
        }
        return string;
    }

    @Override
    public final void v(String tag, String msg) {
        Log.v(tag, nullToEmpty(msg));
    }

    @Override
    public final void d(String tag, String msg) {
        Log.d(tag, nullToEmpty(msg));
    }

    @Override
    public final void i(String tag, String msg) {
        Log.i(tag, nullToEmpty(msg));
    }

    @Override
    public final void w(String tag, String msg) {
        Log.w(tag, nullToEmpty(msg));
    }

    @Override
    public final void e(String tag, String msg) {
        Log.e(tag, nullToEmpty(msg));
    }

    @Override
    public final void e(String tag, String msg, Throwable tr) {
        Log.e(tag, nullToEmpty(msg), tr);
    }

    @Override
    public final void etf(String tag, Throwable tr) {
        // Uses Android's own stack-trace formatting instead of the LogUtils version used by the
        // base class; only the trace text reaches the file.
        fileLogger.e(tag, Log.getStackTraceString(tr));
    }
}
