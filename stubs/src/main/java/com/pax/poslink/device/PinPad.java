/*
 * Stand-in for the terminal's PIN pad: the key map it was given (key name "0".."9", "CANCEL",
 * "CLEAR", "ENTER" to its place on the screen) and whether that map outlives the session.
 */
package com.pax.poslink.device;

import android.graphics.Rect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PinPad {

    private Map<String, Rect> layout = Collections.emptyMap();
    private boolean persistent;

    public PinPad(Terminal terminal) {
    }

    public synchronized void setLayout(Map<String, Rect> keys, boolean persistent) {
        this.layout = Collections.unmodifiableMap(new LinkedHashMap<>(keys));
        this.persistent = persistent;
    }

    public synchronized Map<String, Rect> layout() {
        return layout;
    }

    public synchronized boolean persistent() {
        return persistent;
    }
}
