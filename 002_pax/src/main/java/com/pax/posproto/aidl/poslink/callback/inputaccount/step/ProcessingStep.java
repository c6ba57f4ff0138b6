/*
 * Holds STATE_PROCESSING open with no input area and sends its texts two ways. The opening message
 * goes through the handler's callback, and later messages go to the update callback given at
 * construction. That split means a caller sees the first text and the later ones through different
 * interfaces.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.ProcessingMessageUpdateCallback;
import com.pax.posproto.aidl.poslink.callback.step.IOneStep;

import org.json.JSONObject;

/**
 * STATE_PROCESSING: stays open while the payment app works; the first message's code/value go to
 * the caller's onProcessing, each further one to the update callback.
 */
public class ProcessingStep implements IOneStep {
    private final ProcessingMessageUpdateCallback updateCallback;

    public ProcessingStep(ProcessingMessageUpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    public CurrentStateInfo getStateInfo(String state) {
        return new CurrentStateInfo(state, false);
    }

    @Override
    public void onStart(String state, JSONObject data, BaseAIDLCallback callback) {
        // With a null or non-InputAccountCallback handler callback, the first text reaches nobody.
        // Missing "code" or "value" keys arrive as empty strings from optString.
        if (callback instanceof InputAccountCallback) {
            ((InputAccountCallback) callback).onProcessing(data.optString("code"), data.optString("value"));
        }
    }

    @Override
    public void onUpdate(String state, JSONObject data) {
        // Unlike onStart, this does not depend on the handler callback's type, so updates still
        // arrive even when onProcessing was skipped. For example, {"code":1,"value":"Reading"}
        // gives onUpdate("1", "Reading"). updateCallback must be non-null.
        updateCallback.onUpdate(data.optString("code"), data.optString("value"));
    }
}
