package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.CardEventListener;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * STATE_INPUT_FORMAT_ERROR: a one-off event, the typed account is not well formed; the listener
 * gets the state as the event.
 */
public class InputFormatStep implements IOneStep {
    private final CardEventListener cardEventListener;

    public InputFormatStep(CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        cardEventListener.onEvent(state);
    }
}
