package com.pax.posproto.aidl.poslink.callback.step;

/**
 * Told how a state the caller answered ended: the payment app reported code 0 (success) or another
 * code with its message (failure).
 */
public interface CurrentStepCallback {
    void onSuccess();

    void onFail(String code, String msg);
}
