package com.pax.poscomm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** CommLog's settings reach 003's logcat output and daily log files. */
@RunWith(RobolectricTestRunner.class)
public class CommLogTest {

    private static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static File dated(File dir, long daysAgo) {
        return new File(dir, "pc_" + new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(new Date(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000)) + ".log");
    }

    @Test
    public void levelsDirectoryAndDaysReachLogcatAndFiles() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "commlog");
            File expired = dated(dir, 5);
            dir.mkdirs();
            Files.write(expired.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));

            CommLog.oneTimeInitAndroid(RuntimeEnvironment.getApplication());
            CommLog.setLogDir(dir.getPath());
            CommLog.setLogName("pc_");
            CommLog.setLogMaxDay(3);
            CommLog.setLogLevel(3, 3);
            assertEquals(dir.getPath(), CommLog.getLogPath());
            assertTrue(CommLog.isLoggable());

            CommLog.v("below the level");
            CommLog.d("shown");
            File today = dated(dir, 0);
            for (long end = System.currentTimeMillis() + 10_000; !read(today).contains("shown") || expired.exists(); Thread.sleep(10)) {
                if (System.currentTimeMillis() > end) {
                    fail("not written: " + read(today));
                }
            }
            assertFalse(read(today).contains("below the level"));
            boolean inLogcat = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                inLogcat |= item.msg.equals("shown") && item.type == Log.DEBUG && item.tag.startsWith("POSComm");
                assertFalse(item.msg.equals("below the level"));
            }
            assertTrue(inLogcat);
            assertEquals("Send Message =A[02]", CommLog.convert2Hex("A\u0002", 0));
        } finally {
            CommLog.setLogLevel(8, 8);
            TimeZone.setDefault(saved);
        }
    }
}
