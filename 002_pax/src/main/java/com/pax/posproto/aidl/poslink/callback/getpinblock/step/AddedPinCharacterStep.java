/*
 * Forwards each ADD_PIN_CHAR state message to the EnterPinCallBack supplied at construction,
 * ignoring the state name and the JSON data.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBack;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * ADD_PIN_CHAR: a one-off event, a PIN digit was typed.
 */
public class AddedPinCharacterStep implements IOneStep {
    private final EnterPinCallBack callBack;

    public AddedPinCharacterStep(EnterPinCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        // A null callBack from the constructor makes this throw NullPointerException on the first
        // typed digit.
        callBack.onAddedPinCharacter();
    }
}
