/*
 * Wraps one StringBuilder seeded with the start text; each append adds a String, or an int in
 * decimal, and returns this so calls chain before toString.
 */
package com.pax.poscomm.aidl;

import android.support.annotation.Keep;

/**
 * Chained text building for log lines and URLs.
 */
@Keep
public class TextBuilder {
    private final StringBuilder builder;

    private TextBuilder(String start) {
        builder = new StringBuilder(start);
    }

    public static TextBuilder newBuilder(String start) {
        return new TextBuilder(start);
    }

    public TextBuilder append(String text) {
        builder.append(text);
        return this;
    }

    public TextBuilder append(int value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
