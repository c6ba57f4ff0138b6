package com.pax.posproto.aidl.poslink.callback.step;

import org.json.JSONObject;

/**
 * A CurrentStepCallback that wants the whole result of the payment app on success (for example the
 * masked card number in "value2"); it gets {@link #onSuccess(JSONObject)} in place of onSuccess().
 */
public interface FatCurrentStepCallback extends CurrentStepCallback {
    void onSuccess(JSONObject jsonObject);
}
