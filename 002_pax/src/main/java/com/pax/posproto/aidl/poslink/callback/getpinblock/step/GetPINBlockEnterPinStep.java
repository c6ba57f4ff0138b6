package com.pax.posproto.aidl.poslink.callback.getpinblock.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.getpinblock.GetPINBlockCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * ENTER_PIN: stays open until the payment app has the PIN; tells the caller it started.
 */
public class GetPINBlockEnterPinStep implements IOneStep {

    @Override
    public CurrentStateInfo getStateInfo(String state) {
        return new CurrentStateInfo(state, false);
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        if (callback instanceof GetPINBlockCallback) {
            ((GetPINBlockCallback) callback).onEnterPinStart();
        }
    }
}
