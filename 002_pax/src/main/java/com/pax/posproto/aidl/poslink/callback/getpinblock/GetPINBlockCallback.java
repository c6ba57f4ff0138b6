package com.pax.posproto.aidl.poslink.callback.getpinblock;

import com.pax.posproto.aidl.poslink.callback.BaseAIDLCallback;

/**
 * Told when the payment app starts taking the PIN (ENTER_PIN); the caller then calls
 * GetPinBlockHandler.handleInputPinStart.
 */
public interface GetPINBlockCallback extends BaseAIDLCallback {
    void onEnterPinStart();
}
