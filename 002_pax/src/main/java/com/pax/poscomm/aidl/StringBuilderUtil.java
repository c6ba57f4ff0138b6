/*
 * Wraps one StringBuilder seeded with the start text; append adds to it and returns the same
 * object so calls chain, and toString gives the text so far.
 */
package com.pax.poscomm.aidl;

import android.support.annotation.Keep;

/**
 * Chained text building for class names and log lines.
 */
@Keep
public class StringBuilderUtil {
    private final StringBuilder builder;

    private StringBuilderUtil(String start) {
        builder = new StringBuilder(start);
    }

    public static StringBuilderUtil create(String start) {
        return new StringBuilderUtil(start);
    }

    public StringBuilderUtil append(String text) {
        builder.append(text);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
