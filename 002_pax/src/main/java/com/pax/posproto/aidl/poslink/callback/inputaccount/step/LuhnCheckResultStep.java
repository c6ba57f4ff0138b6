package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputCardNumCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * STATE_INPUT_LUHN_CHECK_OK / _ERROR: a one-off event, the payment app's Luhn check of the card
 * number; the callback gets the state.
 */
public class LuhnCheckResultStep implements IOneStep {
    private final InputCardNumCallback inputCardNumCallback;

    public LuhnCheckResultStep(InputCardNumCallback inputCardNumCallback) {
        this.inputCardNumCallback = inputCardNumCallback;
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        inputCardNumCallback.onLuhnCheckResults(state);
    }
}
