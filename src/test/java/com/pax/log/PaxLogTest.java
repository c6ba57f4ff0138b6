/*
 * Tests PaxLog and LogWrapperBinding under Robolectric, reading printed lines back from ShadowLog
 * or from a java.util.logging handler, and written lines from the dated files in the config's
 * directory. setUp pins the default zone to UTC and clears the tag, size cap and day limit, and
 * tearDown sets level 8 and restores the zone, so each test starts from the same static state.
 * File contents are checked through await, which polls for up to 10 s, rather than read right
 * after logging. line() captures the source line of a call placed on the same line, and that
 * number appears in the expected tags and file lines.
 */
package com.pax.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.pax.log.android.AndroidLogConfig;
import com.pax.log.java.JavaLogConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** PaxLog and LogWrapperBinding through PaxLogWrapper, AndroidLog/JavaLog and FileLogger. */
@RunWith(RobolectricTestRunner.class)
public class PaxLogTest {

    /**
     * Milliseconds in a day, which dated uses to step back whole days.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        // daysBetween divides local-midnight differences by 24 h; UTC keeps the day counts exact.
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        PaxLog.setTag(null);
        PaxLog.setMaxSize(0);
        PaxLog.setMaxDay(0);
    }

    @After
    public void tearDown() {
        // Level 8 turns both printing and writing off, so the next test inherits no output.
        PaxLog.setLogLevel(8);
        TimeZone.setDefault(savedZone);
    }

    /** The line of the call that follows on the same source line. */
    private static int line() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 10 ms and fails once 10 s have passed.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    private static String read(File f) {
        try {
            // A missing or unreadable file reads as empty, so await conditions can poll before the
            // file exists.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static File dated(File dir, String prefix, int daysAgo) {
        // For example, daysAgo 30 gives the UTC date 30 days back, and the file is named prefix,
        // then yyyyMMdd, then ".log".
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() - daysAgo * DAY));
        return new File(dir, prefix + day + ".log");
    }

    private static File touch(File f) throws Exception {
        f.getParentFile().mkdirs();
        // The file's modification time is now, so its removal in the tests can only follow from
        // the date in its name.
        Files.write(f.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static AndroidLogConfig androidConfig(String subDir, String prefix) {
        // The log directory is derived from subDir; tests read it back from fileLogPath.
        AndroidLogConfig config = new AndroidLogConfig(RuntimeEnvironment.getApplication(), subDir);
        config.fileNamePrefix = prefix;
        return config;
    }

    /**
     * Matches the exact message; the entry written by t is found with an empty message.
     */
    private static List<ShadowLog.LogItem> logcat(String msg) {
        List<ShadowLog.LogItem> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (msg.equals(item.msg)) {
                found.add(item);
            }
        }
        return found;
    }

    @Test
    public void logcatGetsTagAndCallerAndDropsLinesBelowLevel() {
        PaxLog.setLogConfig(androidConfig("logcat", "cat"));
        PaxLog.setTag("APP");
        // Level 3 drops verbose and keeps debug and above, as the Log constants rank them.
        PaxLog.setLogLevel(3);

        PaxLog.v("verbose");
        int line = line(); PaxLog.d("mt", "debug");
        PaxLog.i("info");
        PaxLog.w("warn");
        PaxLog.e("error");
        RuntimeException boom = new RuntimeException("boom");
        PaxLog.t(boom);

        assertTrue(logcat("verbose").isEmpty());
        ShadowLog.LogItem d = logcat("debug").get(0);
        assertEquals(Log.DEBUG, d.type);
        // The tag joins the set tag, the explicit tag and the caller's class, method and line,
        // separated by spaces.
        assertEquals("APP mt PaxLogTest.logcatGetsTagAndCallerAndDropsLinesBelowLevel(L:" + line + ")", d.tag);
        assertEquals(Log.INFO, logcat("info").get(0).type);
        assertEquals(Log.WARN, logcat("warn").get(0).type);
        assertEquals(Log.ERROR, logcat("error").get(0).type);
        // t logs at ERROR with an empty message and the throwable attached.
        ShadowLog.LogItem t = logcat("").get(0);
        assertEquals(Log.ERROR, t.type);
        assertSame(boom, t.throwable);
    }

    @Test
    public void dailyFileWithExpiryAndSizeCap() throws Exception {
        AndroidLogConfig config = androidConfig("daily", "app_");
        File dir = new File(config.fileLogPath);
        File expired = touch(dated(dir, "app_", 30));
        File kept = touch(dated(dir, "app_", 29));
        PaxLog.setLogConfig(config);
        PaxLog.setMaxDay(30);
        PaxLog.setMaxSize(300);
        // The 30-day limit removes the 30-day-old file but keeps the 29-day one; level 8 turns
        // printing off while level 3 writes debug and above.
        PaxLog.setLogLevel(8, 3);
        assertFalse(PaxLog.isPrintable());
        assertTrue(PaxLog.isWriteable());
        File today = dated(dir, "app_", 0);

        int line = line(); PaxLog.dtf("first");
        await(() -> !expired.exists());
        assertTrue(kept.exists());
        // File lines hold a bracketed timestamp, the level letter, the file name with line, the
        // method, the thread id and the message.
        assertTrue(read(today), read(today).matches("\\[\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}] D PaxLogTest\\.java\\["
                + line + "]\\(dailyFileWithExpiryAndSizeCap\\)\\[" + Thread.currentThread().getId() + "] first\n"));
        assertTrue(logcat("first").isEmpty());

        // The 300 'x' characters push today's file past the 300-byte cap.
        PaxLog.etf("big", new String(new char[300]).replace('\0', 'x'));
        await(() -> today.length() > 300);
        // A 40-day-old file is past the 30-day limit, so its removal shows that the next write was
        // handled.
        File signal = touch(dated(dir, "app_", 40));
        PaxLog.itf("dropped");
        // The over-size branch still runs the expiry scan, so the signal file going marks the drop.
        await(() -> !signal.exists());
        assertFalse(read(today).contains("dropped"));
    }

    @Test
    public void javaLogPrintsThroughItsLoggerAndWritesFiles() throws Exception {
        File dir = Files.createTempDirectory("javalog").toFile();
        JavaLogConfig config = new JavaLogConfig();
        config.loggerName = "PaxLogTestLogger";
        config.fileLogPath = dir.getPath();
        config.fileNamePrefix = "java";
        List<LogRecord> records = new ArrayList<>();
        // Collects every record logged under the named logger, so printed lines can be checked
        // without a console.
        Handler capture = new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger("PaxLogTestLogger").addHandler(capture);
        try {
            PaxLog.setLogConfig(config);
            PaxLog.setLogLevel(3);
            IllegalStateException boom = new IllegalStateException("boom");

            int line = line(); PaxLog.itf("tag", "hello");
            PaxLog.etf("failed", boom);

            // itf prints at INFO with the tag, caller and message joined by spaces; etf with a
            // throwable prints at SEVERE with the throwable attached.
            assertEquals(Level.INFO, records.get(0).getLevel());
            assertEquals("tag PaxLogTest.javaLogPrintsThroughItsLoggerAndWritesFiles(L:" + line + ") hello",
                    records.get(0).getMessage());
            assertEquals(Level.SEVERE, records.get(1).getLevel());
            assertSame(boom, records.get(1).getThrown());
            File today = dated(dir, "java", 0);
            // The file is awaited on the text of the later exception before the earlier info line
            // is checked.
            await(() -> read(today).contains("IllegalStateException: boom"));
            assertTrue(read(today).contains("] I PaxLogTest.java[" + line + "]"));
            assertTrue(read(today).contains("]tag hello\n"));
        } finally {
            Logger.getLogger("PaxLogTestLogger").removeHandler(capture);
        }
    }

    @Test
    public void levelsGatePrintAndWriteSeparatelyAndEightTurnsBothOff() throws Exception {
        AndroidLogConfig config = androidConfig("levels", "lv");
        File today = dated(new File(config.fileLogPath), "lv", 0);
        PaxLog.setLogConfig(config);

        // Printing at 5 and writing at 3: the verbose line goes nowhere, the debug line is only
        // written, and the warn line is printed once and also written.
        PaxLog.setLogLevel(5, 3);
        PaxLog.vtf("v-line");
        PaxLog.dtf("d-line");
        PaxLog.wtf("w-line");
        await(() -> read(today).contains("w-line"));
        assertFalse(read(today).contains("v-line"));
        assertTrue(read(today).contains("d-line"));
        assertTrue(logcat("d-line").isEmpty());
        assertEquals(1, logcat("w-line").size());

        PaxLog.setLogLevel(8);
        PaxLog.etf("off-line");
        // At level 8 the first etf is dropped; at 6 ERROR passes again, and awaiting "on-line"
        // shows that "off-line" never reached the file.
        PaxLog.setLogLevel(6);
        PaxLog.etf("on-line");
        await(() -> read(today).contains("on-line"));
        assertFalse(read(today).contains("off-line"));
        assertTrue(logcat("off-line").isEmpty());
    }

    @Test
    public void registeredWrappersAreSkippedWhenFindingTheCaller() throws Exception {
        AndroidLogConfig config = androidConfig("wrapped", "wr");
        File today = dated(new File(config.fileLogPath), "wr", 0);
        // With the wrapper class registered, its frame is skipped and the caller found is the test
        // method that called TestLogWrapper.d.
        LogWrapperBinding.registerLog(TestLogWrapper.class);
        LogWrapperBinding.setLogConfig(config);
        LogWrapperBinding.setTag("LIB");
        LogWrapperBinding.setLogLevel(3, 3);
        assertTrue(LogWrapperBinding.isWritable());

        int line = line(); TestLogWrapper.d("wrapped");
        assertEquals("LIB PaxLogTest.registeredWrappersAreSkippedWhenFindingTheCaller(L:" + line + ")",
                logcat("wrapped").get(0).tag);
        await(() -> read(today).contains("wrapped"));
        assertTrue(read(today), read(today).contains(" D PaxLogTest.java[" + line + "](registeredWrappersAreSkippedWhenFindingTheCaller)"));

        // A direct call, with no registered frame on the stack, still names its caller.
        PaxLog.registerLog(TestLogWrapper.class);
        PaxLog.setLogConfig(androidConfig("wrapped", "direct"));
        PaxLog.setLogLevel(3);
        // setUp cleared PaxLog's tag, so this tag holds only the caller.
        line = line(); PaxLog.d("direct");
        assertEquals("PaxLogTest.registeredWrappersAreSkippedWhenFindingTheCaller(L:" + line + ")", logcat("direct").get(0).tag);
        // Turns the binding's output off for later tests.
        LogWrapperBinding.setLogLevel(8, 8);
    }

    @Test
    public void singleFileAndMaxDayZeroAreNeverExpired() throws Exception {
        AndroidLogConfig config = androidConfig("single", "one");
        // A single file is named prefix plus ".log", with no date.
        config.singleFile = true;
        File dir = new File(config.fileLogPath);
        File ancient = touch(dated(dir, "one", 400));
        File single = new File(dir, "one.log");
        PaxLog.setLogConfig(config);
        PaxLog.setLogLevel(8, 4);

        // A day limit of 0 disables expiry, so the 400-day-old file survives; "sync" is awaited so
        // that both lines are on disk before the check.
        PaxLog.setMaxDay(0);
        PaxLog.itf("first");
        PaxLog.itf("sync");
        await(() -> read(single).contains("sync"));
        assertTrue(ancient.exists());

        // With a limit of 1 day, the next write removes the old dated file, while the single file
        // keeps both lines.
        PaxLog.setMaxDay(1);
        PaxLog.itf("second");
        await(() -> !ancient.exists());
        assertTrue(read(single).contains("first"));
        assertTrue(read(single).contains("second"));
    }
}

/** A log class of its own, registered like 002's CommLog; top level, as registration matches its canonical name. */
class TestLogWrapper {
    /**
     * Logs through LogWrapperBinding, so this class's frame sits between the caller and the
     * binding.
     */
    static void d(String text) {
        LogWrapperBinding.dtf(text);
    }
}
