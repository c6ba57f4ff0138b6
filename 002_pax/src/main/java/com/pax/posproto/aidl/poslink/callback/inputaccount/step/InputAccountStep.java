package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.CardEventListener;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * INPUT_ACCOUNT: stays open until the payment app has the account; tells the caller it started,
 * and hands each further message's "value" (a card event) to the listener. The card number may be
 * typed in an input area.
 */
public class InputAccountStep implements IOneStep {
    private final CardEventListener cardEventListener;

    public InputAccountStep(CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
    }

    @Override
    public CurrentStateInfo getStateInfo(String state) {
        return new CurrentStateInfo(state, true);
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        if (callback instanceof InputAccountCallback) {
            ((InputAccountCallback) callback).onInputAccountStart();
        }
    }

    @Override
    public void onUpdate(String state, JSONObject data) {
        cardEventListener.onEvent(data.optString("value"));
    }
}
