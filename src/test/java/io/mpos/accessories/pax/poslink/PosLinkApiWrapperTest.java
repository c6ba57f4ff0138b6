/*
 * Runs each device-side job of PosLinkApiWrapper against a Terminal taken fresh from
 * Terminal.replace() before every test, then reads that terminal's parts back to check what the
 * wrapper did. Callbacks reach the test through the Results listener's queue or through
 * Robolectric's main looper, which the tests advance by hand to control time. Process-wide state
 * such as LoggerBase's instance and the comm log settings is changed inside a test, and the app
 * logger is put back in a finally block.
 */
package io.mpos.accessories.pax.poslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.pax.poscomm.utils.CommLog;
import com.pax.poslink.device.Card;
import com.pax.poslink.device.CardReader;
import com.pax.poslink.device.FileStore;
import com.pax.poslink.device.PaymentApp;
import com.pax.poslink.device.PinPad;
import com.pax.poslink.device.ReceiptPrinter;
import com.pax.poslink.device.SystemBars;
import com.pax.poslink.device.SystemInfo;
import com.pax.poslink.device.Terminal;
import com.visa.logger.LogEvent;
import com.visa.logger.LogLevel;

import io.mpos.accessories.pax.poslink.api.ChecksumResult;
import io.mpos.accessories.pax.poslink.api.PosLingConfigUpdateResponse;
import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.PosLinkKeyboardLayoutManager;
import io.mpos.accessories.pax.poslink.api.PosLinkPrintListener;
import io.mpos.accessories.pax.poslink.api.PosLinkPrinter;
import io.mpos.accessories.pax.poslink.api.PosLinkPrinterFormatter;
import io.mpos.accessories.pax.poslink.api.PosLinkVersionCollector;
import io.mpos.accessories.pax.poslink.api.SoftwareVersionResult;
import io.mpos.accessories.pax.poslink.api.model.PosLinkErrors;
import io.mpos.accessories.pax.poslink.api.model.PosLinkRemoveCardResponse;
import io.mpos.accessories.pax.poslink.obfuscated.LoggerBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/** The device-side jobs through PosLinkApiWrapper, against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PosLinkApiWrapperTest {

    /**
     * The wrapper's single instance is not recreated between tests, so setUp renews only the
     * context and the terminal.
     */
    private static final PosLinkApiWrapper W = PosLinkApiWrapper.INSTANCE;
    private Context context;
    private Terminal terminal;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Tests configure devices and read results through terminal.part(...), for example
        // part(ReceiptPrinter.class) for paper and printed lines.
        terminal = Terminal.replace();
    }

    /** Collects what the print listener is told. */
    private static final class Results extends PosLinkPrintListener {
        /**
         * Capacity 4 covers the at most three callbacks one test collects; add() throws
         * IllegalStateException if a fifth arrives while the queue is full.
         */
        final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);

        @Override
        public void onPrintSuccess() {
            results.add("OK");
        }

        @Override
        public void onPrintError(PosLinkErrors.PosLinkError error) {
            results.add(error);
        }

        Object next() throws InterruptedException {
            // Waits at most 5 seconds and returns null on timeout, so a missing callback fails the
            // assertEquals instead of hanging the test.
            return results.poll(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void installLoggerSetsLibraryLogAndMasksCardNumbersInAppLog() throws Exception {
        List<LogEvent> events = new ArrayList<>();
        // Built with LogLevel.TRACE; consume records each event it receives so the test can search
        // them afterwards.
        LoggerBase app = new LoggerBase(LogLevel.TRACE) {
            @Override
            public void consume(LogEvent event) {
                events.add(event);
            }
        };
        // The previous global logger is kept so the finally block can restore it for later tests.
        LoggerBase before = LoggerBase.Companion.getInstance();
        LoggerBase.Companion.setInstance(app);
        try {
            // With true the comm log writes into filesDir at level 3, the level LogSetting gives
            // DEBUG, and the library's log lines also reach the app logger.
            PosLinkApiWrapper.installLogger(context, true);
            PosLinkPrinter printer = W.createPrinter(context);
            // A 16-digit number that meets the masking rule; the print is only there to make the
            // library log a line containing it.
            printer.print("CARD 4111111111111111 OK", new Results(), true);

            assertEquals(context.getFilesDir().getAbsolutePath(), CommLog.getLogPath());
            assertEquals(3, CommLog.getLogWriteLevel());
            // get() throws NoSuchElementException if no event starts with "print CARD", which
            // fails the test.
            LogEvent line = events.stream().filter(e -> e.getMessage().startsWith("print CARD")).findFirst().get();
            // Each of the 16 digits becomes '#'; the text around them is unchanged.
            assertEquals("print CARD ################ OK", line.getMessage());
            // The source starts with the library name and the file that logged; the first argument
            // shows the actual source if the check fails.
            assertTrue(line.getSource(), line.getSource().startsWith("POSLink:POSLinkPrinter.java["));
            assertEquals(LogLevel.DEBUG, line.getLogLevel());
            // The file log keeps the number unmasked and prefixes the method name in parentheses,
            // so only the app logger's copy is masked.
            assertTrue(writtenToLogFile("(print) print CARD 4111111111111111 OK"));

            PosLinkApiWrapper.installLogger(context, false);
            // 8 is LogSetting's OFF level: with false the comm log writes nothing.
            assertEquals(8, CommLog.getLogWriteLevel());
        } finally {
            LoggerBase.Companion.setInstance(before);
        }
    }

    /** Waits (bounded) for the comm log's background writer to put the text in a log file of filesDir. */
    private boolean writtenToLogFile(String text) throws Exception {
        // Up to 50 tries 100 ms apart, about 5 seconds in all, because the writer runs on a
        // background thread.
        for (int i = 0; i < 50; i++) {
            File[] logs = context.getFilesDir().listFiles((dir, name) -> name.endsWith(".log"));
            // listFiles returns null when the directory cannot be listed; that counts as no log
            // file yet.
            for (File log : logs == null ? new File[0] : logs) {
                if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void requestsRunUnderTheCommSettingsTimeout() {
        terminal.part(CardReader.class).insert(new Card("4761739001010010", "2812"));
        // The timeout is given in milliseconds as a string: 5000 ms.
        PosLinkCommSettingsWrapper comm = W.createPosLinkCommSettingsWrapper("5000");
        List<Object> results = new ArrayList<>();
        W.createRemoveCardHandler(context, comm).removeCard(results::add);
        // Robolectric's main looper is paused, so its clock moves only when idled: at 4900 ms, 100
        // ms short of the timeout, no result may have arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(results.isEmpty());
        // Another 200 ms brings the clock to 5100 ms, past 5000, so the timeout response is
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals("TIMEOUT", ((PosLinkRemoveCardResponse) results.get(0)).getResultTxt());
    }

    @Test
    public void printerPrintsTextAndBitmapAndReportsErrors() throws Exception {
        ReceiptPrinter device = terminal.part(ReceiptPrinter.class);
        // Enough paper for the first two jobs but not the third, which must report OUT_OF_PAPER.
        device.loadPaper(130);
        PosLinkPrinter printer = W.createPrinter(context);
        printer.setGray(3);
        // The 480x200 bitmap is scaled to this width keeping its aspect ratio: 200 × 240 / 480 =
        // 100 rows, as the printed list shows.
        printer.setPrintWidth(240);
        Results results = new Results();

        printer.print("Thank you", results, true);
        // Each print reports exactly once, and next() takes the callbacks in arrival order.
        assertEquals("OK", results.next());
        printer.print(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888), results, false);
        assertEquals("OK", results.next());
        printer.print("no paper left", results, true);
        assertEquals(PosLinkErrors.PosLinkError.OUT_OF_PAPER, results.next());

        // Only the two successful jobs are recorded; the failed text never reaches the paper.
        assertEquals("[normal:Thank you, bitmap 240x100:]", device.printed().toString());
        assertEquals(3, device.gray());
        assertTrue(printer.recommendedWidthAvailableForModel("A920"));
        // An unknown model has no recommended width.
        assertFalse(printer.recommendedWidthAvailableForModel("Z1"));
    }

    @Test
    public void printerFormatterBuildsThePrintersFormat() {
        PosLinkPrinterFormatter formatter = W.createPrinterFormatter();
        formatter.addContent("gone");
        // clear() must drop the earlier content, so "gone" is absent from the output.
        formatter.clear();
        formatter.addBigFont();
        formatter.addCenterAlign();
        formatter.addContent("SHOP");
        formatter.addLineSeparator();
        formatter.addSmallFont();
        formatter.addRightAlign();
        formatter.addInvert();
        // The content a;b\c must come out as a\;b\\c: ';' and '\' are escaped so they are not read
        // as command syntax.
        formatter.addContent("a;b\\c");
        formatter.addLineSeparator();
        formatter.addLeftAlign();
        formatter.addNormalFont();
        // The barcode command lists the two numbers and then the data, whose ';' is escaped the
        // same way as in text.
        formatter.addBarcode(2, 3, "123;4");
        String format = formatter.build();
        // Each command is a backslash, its name and ';'; addLineSeparator adds '\n', and nothing
        // follows the last command.
        assertEquals("\\big;\\center;SHOP\n\\small;\\right;\\invert;a\\;b\\\\c\n\\left;\\normal;\\barcode:2,3,123\\;4;", format);
    }

    @Test
    public void keyboardLayoutGoesToThePinPad() {
        // A started activity supplies a window for the keyboard's views to be attached to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        PosLinkKeyboardLayoutManager keyboard = W.createKeyboardLayoutManager(context);
        keyboard.attachKeyboardViews(parent);
        View pad = parent.getChildAt(0);
        // The pad is added as the parent's first child and stays INVISIBLE until
        // showKeyboardViews.
        assertEquals(View.INVISIBLE, pad.getVisibility());
        // Runs the tasks posted to the main looper before the layout is handed to the PIN pad.
        shadowOf(Looper.getMainLooper()).idle();

        // With true the PIN pad keeps the layout, which pinPad.persistent() checks.
        keyboard.applyKeyboardLayout(true);
        PinPad pinPad = terminal.part(PinPad.class);
        // Thirteen keys are registered on the PIN pad by label.
        assertEquals(13, pinPad.layout().size());
        assertTrue(pinPad.persistent());
        Rect five = pinPad.layout().get("5");
        Rect enter = pinPad.layout().get("ENTER");
        int keyHeight = context.getResources().getDimensionPixelSize(R.dimen.poslink_a3700_keyboard_key_height);
        assertEquals(keyHeight, five.height());
        // ENTER spans the height of two keys.
        assertEquals(2 * keyHeight, enter.height());
        // The top of key 0 lies 2 × 4 = 8 pixels below the bottom of key 9.
        assertEquals(pinPad.layout().get("0").top, pinPad.layout().get("9").bottom + 2 * 4);

        keyboard.showKeyboardViews();
        assertEquals(View.VISIBLE, pad.getVisibility());
        keyboard.hideKeyboardViews();
        assertEquals(View.INVISIBLE, pad.getVisibility());
        keyboard.cleanupKeyboardLayout();
        // Cleanup removes the pad view, leaving the parent with no children.
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void configUpdaterHandsTheFileToTheTerminal() throws Exception {
        File file = new File(context.getCacheDir(), "emv.cfg");
        Files.write(file.toPath(), "TAC=1".getBytes(StandardCharsets.UTF_8));
        PosLinkCommSettingsWrapper cs = W.createPosLinkCommSettingsWrapper("30000");

        assertSame(PosLingConfigUpdateResponse.Success.INSTANCE, W.createConfigUpdater(context, cs).updateConfig(file));
        // A successful upload deletes the local file.
        assertFalse(file.exists());
        assertEquals("TAC=1", new String(terminal.part(FileStore.class).get("emv.cfg"), StandardCharsets.UTF_8));

        // A capacity of 8 is below the 14 bytes of "TAC=2 and more", so the next upload cannot be
        // stored.
        terminal.part(FileStore.class).setCapacity(8);
        Files.write(file.toPath(), "TAC=2 and more".getBytes(StandardCharsets.UTF_8));
        // The terminal's result code and text come back in a Failure, compared by value.
        assertEquals(new PosLingConfigUpdateResponse.Failure("000201", "STORAGE FULL"),
                W.createConfigUpdater(context, cs).updateConfig(file));
        // A failed upload leaves the local file in place.
        assertTrue(file.exists());
    }

    @Test
    public void versionCollectorReadsVersionsAndChecksums() {
        terminal.part(SystemInfo.class).setOsVersion("11.3");
        terminal.part(PaymentApp.class).install("Payments", "2.05.01");
        byte[] content = "<cfg/>".getBytes(StandardCharsets.UTF_8);
        terminal.part(FileStore.class).put("cfg.xml", content);
        // The expected checksum is the CRC-32 of the stored bytes, written as eight uppercase hex
        // digits with leading zeros.
        CRC32 crc = new CRC32();
        crc.update(content);
        PosLinkVersionCollector collector = W.createVersionCollector(context, W.createPosLinkCommSettingsWrapper("30000"));

        assertEquals(new SoftwareVersionResult.Success("11.3", "2.05.01"), collector.getSoftwareVersion());
        assertEquals(new ChecksumResult.Success(String.format("%08X", crc.getValue())), collector.checkChecksum("cfg.xml"));
        // A file the terminal does not have gives a Failure with ERROR and FILE NOT FOUND instead
        // of an exception.
        assertEquals(new ChecksumResult.Failure("ERROR", "FILE NOT FOUND"), collector.checkChecksum("other.xml"));
    }

    @Test
    public void serialNumberAndKioskMode() {
        terminal.part(SystemInfo.class).setSerialNumber("0821123456");
        assertEquals("0821123456", W.getSerialNumber(context));

        // Kiosk mode starts off on the fresh terminal.
        assertFalse(W.isKioskMode(context));
        W.setKioskMode(context, true);
        assertTrue(W.isKioskMode(context));
        SystemBars bars = terminal.part(SystemBars.class);
        // Kiosk mode must disable and hide both the navigation bar and the status bar.
        assertFalse(bars.navigationBarEnabled() || bars.navigationBarVisible() || bars.statusBarEnabled() || bars.statusBarVisible());
        W.setKioskMode(context, false);
        assertFalse(W.isKioskMode(context));
    }
}
