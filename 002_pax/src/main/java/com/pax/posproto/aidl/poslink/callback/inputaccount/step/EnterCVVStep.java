package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * VCODE: stays open until the payment app has the CVV; asks the caller for it, which may be
 * typed in an input area.
 */
public class EnterCVVStep implements IOneStep {

    @Override
    public CurrentStateInfo getStateInfo(String state) {
        return new CurrentStateInfo(state, true);
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        if (callback instanceof InputAccountCallback) {
            ((InputAccountCallback) callback).onEnterCVV();
        }
    }
}
