package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * EXP_DATE: stays open until the payment app has the expiry; asks the caller for it.
 */
public class EnterExpiryStep implements IOneStep {

    @Override
    public CurrentStateInfo getStateInfo(String state) {
        return new CurrentStateInfo(state, false);
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        if (callback instanceof InputAccountCallback) {
            ((InputAccountCallback) callback).onEnterExpiryDate();
        }
    }
}
