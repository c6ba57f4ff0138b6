/*
 * Reports whether strictly more than timeoutMs have elapsed since startTick.
 */
package com.pax.poscomm.utils;

import android.support.annotation.Keep;

@Keep
public class TimeUtils {
    public static boolean isTimeout(long startTick, int timeoutMs) {
        return (timeoutMs < (System.currentTimeMillis() - startTick));
    }
}
