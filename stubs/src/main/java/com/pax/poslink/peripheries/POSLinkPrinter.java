/*
 * Stand-in for the terminal library's receipt printer (replacement). Prints text (in the format
 * PrintDataFormatter builds) and bitmaps on the terminal stand-in's printer, on the caller's
 * thread when the first flag asks for a synchronous print and on a background thread otherwise,
 * and reports the result to the PrintListener.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;

import com.pax.poscomm.utils.CommLog;
import com.pax.poslink.device.ReceiptPrinter;
import com.pax.poslink.device.ResultCode;
import com.pax.poslink.device.Terminal;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class POSLinkPrinter {

    private static POSLinkPrinter instance;

    public static synchronized POSLinkPrinter getInstance(Context context) {
        if (instance == null) {
            CommLog.oneTimeInitAndroid(context);
            instance = new POSLinkPrinter();
        }
        return instance;
    }

    private static ReceiptPrinter printer() {
        return Terminal.current().part(ReceiptPrinter.class);
    }

    public void print(Bitmap bitmap, PrintListener listener, boolean[] flags) {
        LogStaticWrapper.d("print bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        run(() -> printer().printBitmap(bitmap.getWidth(), bitmap.getHeight()), listener, flags);
    }

    public void print(String content, PrintListener listener, boolean[] flags) {
        LogStaticWrapper.d("print " + content);
        run(() -> printer().printText(content), listener, flags);
    }

    private static void run(Callable<String> job, PrintListener listener, boolean[] flags) {
        Runnable print = () -> {
            String code;
            try {
                code = job.call();
            } catch (Exception e) {
                LogStaticWrapper.exceptionLog(e);
                code = e.getClass().getSimpleName();
            }
            if (ResultCode.OK.equals(code)) {
                listener.onSuccess();
            } else {
                LogStaticWrapper.e("print failed " + code);
                listener.onError(new ProcessResult(code, ResultCode.text(code)));
            }
        };
        if (flags != null && flags.length > 0 && flags[0]) {
            print.run();
        } else {
            Thread thread = new Thread(print, "printer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void setGray(int gray) {
        printer().setGray(gray);
    }

    public void setPrintWidth(int width) {
        printer().setWidth(width);
    }

    public interface PrintListener {
        void onSuccess();

        void onError(ProcessResult result);
    }

    public static class RecommendWidth {
        /** Models with a recommended print width: the A920's 404 dots, as the wrapper's API names it. */
        public static final Map<String, Integer> MODEL_MAP_RECOMMEND_WIDTH;

        static {
            Map<String, Integer> widths = new HashMap<>();
            widths.put("A920", 404);
            MODEL_MAP_RECOMMEND_WIDTH = Collections.unmodifiableMap(widths);
        }
    }

    /**
     * Builds the printer's text format: content with '\' and ';' escaped by a '\', directives
     * written as '\' name ';' (small, normal, big, invert, left, center, right), a barcode as
     * '\barcode:' type ',' size ',' content ';', and '\n' between lines.
     */
    public static class PrintDataFormatter {

        private final StringBuilder format = new StringBuilder();

        private static String escape(String text) {
            return text.replace("\\", "\\\\").replace(";", "\\;");
        }

        private void directive(String name) {
            format.append('\\').append(name).append(';');
        }

        public void addContent(String content) {
            format.append(escape(content));
        }

        public void addLineSeparator() {
            format.append('\n');
        }

        public void addSmallFont() {
            directive("small");
        }

        public void addNormalFont() {
            directive("normal");
        }

        public void addBigFont() {
            directive("big");
        }

        public void addInvert() {
            directive("invert");
        }

        public void addLeftAlign() {
            directive("left");
        }

        public void addCenterAlign() {
            directive("center");
        }

        public void addRightAlign() {
            directive("right");
        }

        public void addBarcode(int type, int size, String content) {
            directive("barcode:" + type + "," + size + "," + escape(content));
        }

        public String build() {
            return format.toString();
        }

        public void clear() {
            format.setLength(0);
        }
    }
}
