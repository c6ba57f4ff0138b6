package com.pax.posproto.aidl.poslink.callback.inputaccount;

/**
 * Told of the card reader's events while the payment app waits for the account ("FALLBACK_SWIPE",
 * "CLSS_LIGHT_STATUS_*") and of format errors ("STATE_INPUT_FORMAT_ERROR").
 */
public interface CardEventListener {
    void onEvent(String event);
}
