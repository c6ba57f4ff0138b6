/*
 * Static facade over the log binding. Level, directory, file-name and retention settings are
 * forwarded to LogWrapper, while the v, i, d, e and exceptionLog calls go straight to
 * LogWrapperBinding. It also formats message payloads for logging, turning bytes into a string and
 * non-printable characters into bracketed hex. One of the oneTimeInit methods has to run before
 * file settings such as getLogPath have a configuration to read.
 */
package com.pax.poscomm.utils;

import android.content.Context;
import android.support.annotation.Keep;

import com.pax.log.LogWrapperBinding;
import com.pax.poscomm.aidl.StringBuilderUtil;
import com.pax.poscomm.constant.CommConst;

@Keep
public class CommLog {

    /**
     * Both levels start at 8 and change only through setLogLevel; the two getters report these
     * copies, not values read back from the binding.
     */
    private static int print_level = 8;

    private static int write_level = 8;

    // register CommLog with the log binding
    static {
        // Runs once, the first time the class is used, so the binding knows this class before any
        // logging call goes through it.
        LogWrapperBinding.registerLog(CommLog.class);
    }

    public static void setLogLevel(int printLevel, int writeLevel) {
        print_level = printLevel;
        write_level = writeLevel;
        // A print level below 8 prints a warning stack trace to standard error; nothing is thrown,
        // and the levels still take effect.
        if (printLevel < 8) {
            new Exception("Warning! You should close console log in release mode").printStackTrace();
        }
        LogWrapper.initLogLevel(print_level, write_level);
    }

    public static int getLogPrintLevel() {
        return print_level;
    }

    public static int getLogWriteLevel() {
        return write_level;
    }

    public static void setLogDir(String logDirPath) {
        LogWrapper.setLogDir(logDirPath);
    }

    public static String getLogPath() {
        return LogWrapper.getLogFileParentPath();
    }

    public static void setLogName(String logFileName) {
        LogWrapper.setLogName(logFileName);
    }

    public static String getLogStartName() {
        return LogWrapper.getLogStartName();
    }

    public static void setLogMaxDay(int maxDays) {
        LogWrapper.setLogMaxDay(maxDays);
    }

    public static void setLogMaxSize(int maxSize) {
        LogWrapper.setLogMaxSize(maxSize);
    }

    public static boolean isLoggable() {
        // True when either console printing or file writing is enabled; getHexString uses it to
        // skip formatting when nothing would be logged.
        return LogWrapperBinding.isPrintable() || LogWrapperBinding.isWritable();
    }

    /**
     * Call this on Android when starting POS-Comm to enable writing files
     * @param context Context of current app (e.g. Activity)
     */
    public static void oneTimeInitAndroid(Context context) {
        LogWrapper.oneTimeInitAndroid(context);
    }

    public static void oneTimeInitJava() {
        LogWrapper.oneTimeInitJava();
    }

    public static void print(String text) {
    }

    public static void v(String text) {
        LogWrapperBinding.vtf(text);
    }

    public static void i(String text) {
        LogWrapperBinding.itf(text);
    }

    public static void d(String text) {
        LogWrapperBinding.dtf(text);
    }

    public static void e(String text) {
        LogWrapperBinding.etf(text);
    }

    public static void exceptionLog(Throwable e) {
        LogWrapperBinding.ttf(e);
    }


    public static String convert2Hex(String prompt, int type) {

        String retStr = "";
        // Type 0 labels the text as sent; every other value, not just 1, labels it as received.
        if (type == 0) {
            retStr = StringBuilderUtil.create("Send Message =")
                    .append(getHexString(prompt))
                    .toString();
        } else {
            retStr = StringBuilderUtil.create("Receive Message =")
                    .append(getHexString(prompt))
                    .toString();
        }
        return retStr;
    }

    public static String getHexString(String prompt) {
        // Returns an empty string when nothing is loggable, so convert2Hex then yields just its
        // label.
        if (!isLoggable()) return "";
        StringBuilder logStr = new StringBuilder();
        char tmpChar;

        for (int i = 0; i < prompt.length(); i++) {
            tmpChar = prompt.charAt(i);
            // Characters from 0x20 to 0x7F are kept. Others become two hex digits of their low
            // eight bits, so a newline (0x0A) becomes [0a].
            if ((tmpChar >= 0x20) && (tmpChar <= 0x7F)) {
                logStr.append(prompt.charAt(i));
            } else {
                logStr.append("[");
                logStr.append(Integer.toHexString((prompt.charAt(i) >> 4) & 0xF));
                logStr.append(Integer.toHexString(prompt.charAt(i) & 0xF));
                logStr.append("]");
            }
        }
        return logStr.toString();
    }

    public static String convert2Hex(byte[] src, int offset, int length, int type) {

        return convert2Hex("", src, offset, length, type);
    }

    public static String convert2Hex(String prompt, byte[] src, int offset, int length, int type) {
        // The bytes from offset for length are decoded with CommConst.BYTE_TO_STRING_CHARSET and
        // appended to the prompt before labelling. The range must lie within src, or the String
        // constructor throws.
        return convert2Hex(StringBuilderUtil.create(prompt)
                .append(new String(src, offset, length, CommConst.BYTE_TO_STRING_CHARSET))
                .toString(), type);
    }
}
