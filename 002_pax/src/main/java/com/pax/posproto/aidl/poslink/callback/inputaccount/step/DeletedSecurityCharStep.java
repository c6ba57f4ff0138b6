/*
 * Passes each one-off delete-character event from the input area to the EnterSecurityCallback
 * fixed at construction, ignoring the state, data and handler callback. No state is opened.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.EnterSecurityCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * STATE_DELETE_SECURITY_CHAR: a one-off event, a character was deleted from the input area.
 */
public class DeletedSecurityCharStep implements IOneStep {
    private final EnterSecurityCallback enterSecurityCallback;

    public DeletedSecurityCharStep(EnterSecurityCallback enterSecurityCallback) {
        this.enterSecurityCallback = enterSecurityCallback;
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        // The callback must be non-null. The deleted character is not passed, so a listener tracks
        // length only, for example three adds and one delete leave two.
        enterSecurityCallback.onDeletedSecurityCharacter();
    }
}
