/*
 * Shared helpers that find the calling code in a stack trace, format it as Class.method(L:n) tags,
 * turn throwables into text, replace null strings with "" and detect an Android runtime through
 * reflection. Callers pass a stack depth and, optionally, a LogPool of registered class names, so
 * that frames belonging to logging wrappers are skipped.
 */
package com.pax.log;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

@Keep
public class LogUtils {

    static StackTraceElement getCallerStackTraceElement(int hierarchyLevel) {
        /*
            非混淆状态下有效
        */
        StackTraceElement[] stackTrace = new Throwable().getStackTrace(); //0, 1, 2, 3: hierarchyLevel
        // Clamps the index to the deepest frame, so a level that is too large returns the
        // outermost frame instead of throwing.
        int stackTraceCnt = hierarchyLevel < stackTrace.length ? hierarchyLevel : (stackTrace.length - 1);
        return stackTrace[stackTraceCnt];
    }

    static StackTraceElement getCallerStackTraceElement(int hierarchyLevel, LogPool pool) {
        if (pool.registeredClassNames.isEmpty()) {
            // Adds 1 for this overload's own frame before delegating.
            return getCallerStackTraceElement(hierarchyLevel + 1);
        }

        StackTraceElement[] stackTrace = new Throwable().getStackTrace(); //0, 1, 2, 3: hierarchyLevel
        int stackTraceCnt = hierarchyLevel < stackTrace.length ? hierarchyLevel : (stackTrace.length - 1);

        return getCaller(pool, stackTrace, stackTraceCnt);
    }

    /**
     * Returns the first frame, from stackTraceCnt on, that is not a registered class but directly
     * follows one; with X registered and frames [A, X, X, B] it returns B. Class names must match
     * getClassName exactly; when no such frame exists (no registered class on the stack) the frame
     * at stackTraceCnt is returned.
     */
    static StackTraceElement getCaller(LogPool pool, StackTraceElement[] stackTrace, int stackTraceCnt) {
        StackTraceElement targetStackTrace = null;
        boolean afterRegistered = false;
        for (int i = stackTraceCnt; i < stackTrace.length; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            boolean isRegistered = false;
            for (String cls : pool.registeredClassNames) {
                if (stackTraceElement.getClassName().equals(cls)) {
                    isRegistered = true;
                    break;
                }
            }

            if (afterRegistered && !isRegistered) {
                targetStackTrace = stackTraceElement;
                break;
            }

            afterRegistered = isRegistered;
        }
        return targetStackTrace != null ? targetStackTrace : stackTrace[stackTraceCnt];
    }

    static String formatCallerStackTrace(StackTraceElement caller) {
        String className = caller.getClassName();
        // Keeps only the simple name after the last dot; for a class in the default package
        // lastIndexOf gives -1, so the whole name is kept.
        String callerClazzName = className.substring(className.lastIndexOf(".") + 1);
        return String.format(Locale.ENGLISH,
                "%s.%s(L:%d)",
                callerClazzName,
                caller.getMethodName(),
                caller.getLineNumber());
    }

    static String generateTag(String tagPrefix, String customTag, StackTraceElement caller) {
        String tag = formatCallerStackTrace(caller);
        // Builds "prefix custom Class.method(L:n)" and leaves out empty parts; for example, prefix
        // "POS" and no custom tag give "POS Main.run(L:12)".
        tag = LogUtils.isEmpty(customTag) ? tag : customTag + " " + tag;
        tag = LogUtils.isEmpty(tagPrefix) ? tag : tagPrefix + " " + tag;
        return tag;
    }

    static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    /**
     * Returns null when the class cannot be loaded, and isAndroid then reports false.
     */
    private static <T> Class<T> getClass(String className) {
        Class<T> cls = null;
        try {
            cls = (Class<T>) Class.forName(className);
        } catch (Exception e) {
        }
        return cls;
    }

    public static boolean isEmpty(final CharSequence str) {
        return str == null || str.length() == 0;
    }

    @NonNull
    public static String getNonNullString(Object value) {
        // An empty CharSequence becomes "" and any other one its toString; other objects go
        // through String.valueOf, and null becomes "".
        return value instanceof CharSequence ?
                (isEmpty((CharSequence) value) ? "" : value.toString()) :
                value == null ? "" : String.valueOf(value);
    }

    public static boolean isAndroid() {
        Class clz = getClass("android.os.Build$VERSION");
        if (clz != null) {
            try {
                // SDK_INT is a static field, so getInt takes null; any non-zero value counts as
                // Android.
                return clz.getDeclaredField("SDK_INT").getInt(null) != 0;
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
