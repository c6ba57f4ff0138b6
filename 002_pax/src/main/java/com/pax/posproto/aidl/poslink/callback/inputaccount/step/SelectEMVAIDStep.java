package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * CHOOSE_EMV_APP: stays open until the payment app has the chosen EMV application; gives the
 * caller the names the message lists in "value" (a JSON array).
 */
public class SelectEMVAIDStep implements IOneStep {

    @Override
    public CurrentStateInfo getStateInfo(String state) {
        return new CurrentStateInfo(state, false);
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        List<String> apps = new ArrayList<>();
        JSONArray array = data.optJSONArray("value");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                apps.add(array.optString(i));
            }
        }
        if (callback instanceof InputAccountCallback) {
            ((InputAccountCallback) callback).onSelectEMVApp(apps);
        }
    }
}
