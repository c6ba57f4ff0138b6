/*
 * Passes a one-off clear-PIN event to the EnterPinCallBack given at construction, ignoring the
 * state, data and handler callback; it keeps the default null state info, so no state is pushed.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBack;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * CLEAR_PIN: a one-off event, the typed PIN was cleared.
 */
public class ClearPinStep implements IOneStep {
    private final EnterPinCallBack callBack;

    public ClearPinStep(EnterPinCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        // Only the constructor's callback is told, so it must be non-null or this throws.
        callBack.onClearPin();
    }
}
