/*
 * Opens WARN_REMOVE_CARD as a held state and prompts the caller's InputAccountCallback to warn. A
 * handler callback of another type, or null, is skipped without notice.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * WARN_REMOVE_CARD: stays open until the card is removed; tells the caller to warn.
 */
public class InputAccountRemoveCardStep implements IOneStep {

    @Override
    public CurrentStateInfo getStateInfo(String state) {
        // false means no input area may be sent while this state is open.
        return new CurrentStateInfo(state, false);
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        // The type check keeps a foreign or null callback from causing a cast failure.
        if (callback instanceof InputAccountCallback) {
            ((InputAccountCallback) callback).onWarnRemoveCard();
        }
    }
}
