package com.pax.posproto.aidl.poslink.callback.getpinblock;

/**
 * Told of the PIN pad's events while the payment app takes the PIN.
 */
public interface EnterPinCallBack {
    void onAddedPinCharacter();

    void onClearPin();
}
