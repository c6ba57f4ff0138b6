/*
 * Stand-in for the terminal library's PIN pad manager (replacement): hands the on-screen key
 * layout (each key's place on the screen) to the terminal stand-in's PIN pad.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.pax.poslink.device.PinPad;
import com.pax.poslink.device.Terminal;

import java.util.LinkedHashMap;
import java.util.Map;

public class PedManager {

    public enum KeyCode {
        KEYCODE_0, KEYCODE_1, KEYCODE_2, KEYCODE_3, KEYCODE_4, KEYCODE_5, KEYCODE_6, KEYCODE_7, KEYCODE_8, KEYCODE_9,
        KEYCODE_CANCEL, KEYCODE_CLEAR, KEYCODE_ENTER
    }

    private final PinPad pinPad;

    private PedManager(PinPad pinPad) {
        this.pinPad = pinPad;
    }

    public static PedManager getInstance(Context context) {
        return new PedManager(Terminal.current().part(PinPad.class));
    }

    public void setPedKeyBoardLayout(boolean persistent, Map<KeyCode, View> keys) {
        Map<String, Rect> layout = new LinkedHashMap<>();
        for (Map.Entry<KeyCode, View> key : keys.entrySet()) {
            View view = key.getValue();
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            layout.put(key.getKey().name().substring("KEYCODE_".length()),
                    new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()));
        }
        pinPad.setLayout(layout, persistent);
    }
}
