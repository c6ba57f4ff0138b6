/*
 * Turns a one-off PIN-pad touch event into a call on the TouchPinCallback given at construction.
 * The handler's callback and the message data play no part.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * RNIB_TOUCH: a one-off event, the PIN pad was touched.
 */
public class TouchPinStep implements IOneStep {

    /**
     * Defined here so whoever drives PIN entry can listen for touches without implementing a wider
     * callback.
     */
    public interface TouchPinCallback {
        void onTouched();
    }

    private final TouchPinCallback touchPinCallback;

    public TouchPinStep(TouchPinCallback touchPinCallback) {
        this.touchPinCallback = touchPinCallback;
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        // onTouched carries no data, and a null touchPinCallback would throw here.
        touchPinCallback.onTouched();
    }
}
