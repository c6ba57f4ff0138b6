/*
 * Passes each one-off add-character event from the input area to the EnterSecurityCallback fixed
 * at construction, ignoring the state, data and handler callback. No state is opened.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.EnterSecurityCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * STATE_ADD_SECURITY_CHAR: a one-off event, a character was typed into the input area.
 */
public class AddedSecurityCharStep implements IOneStep {
    private final EnterSecurityCallback enterSecurityCallback;

    public AddedSecurityCharStep(EnterSecurityCallback enterSecurityCallback) {
        this.enterSecurityCallback = enterSecurityCallback;
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        // The callback must be non-null. The typed character itself is not passed, so a listener
        // can only count additions against deletions.
        enterSecurityCallback.onAddedSecurityCharacter();
    }
}
