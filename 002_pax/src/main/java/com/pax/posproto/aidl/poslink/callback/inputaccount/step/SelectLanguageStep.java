package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * CHOOSE_LANGUAGE: stays open until answered. InputAccountCallback has no prompt for it, so nobody
 * is told; whoever drives the session answers with InputAccountHandler.handleSelectLanguage.
 */
public class SelectLanguageStep implements IOneStep {

    @Override
    public CurrentStateInfo getStateInfo(String state) {
        return new CurrentStateInfo(state, false);
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
    }
}
