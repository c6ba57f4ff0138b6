/*
 * Builds a log config whose file path is a subfolder of the app's external files directory,
 * defaulting to pax_log.
 */
package com.pax.log.android;

import android.content.Context;
import android.support.annotation.Nullable;

import com.pax.log.LogUtils;
import com.pax.log.config.LogConfig;

import java.io.File;

public class AndroidLogConfig extends LogConfig {

    public AndroidLogConfig() {
        super();
    }

    public AndroidLogConfig(Context context) {
        this(context,"pax_log");
    }

    @SuppressWarnings("ConstantConditions")
    public AndroidLogConfig(Context context, @Nullable String logPathAfterFilesDir) {
        super();
        File filesDir = context.getExternalFilesDir(null);
        logPathAfterFilesDir = LogUtils.getNonNullString(logPathAfterFilesDir);
        // If getExternalFilesDir returns null, this File constructor uses the subfolder alone,
        // giving a relative path.
        fileLogPath = new File(filesDir, logPathAfterFilesDir).getPath();
    }

}
