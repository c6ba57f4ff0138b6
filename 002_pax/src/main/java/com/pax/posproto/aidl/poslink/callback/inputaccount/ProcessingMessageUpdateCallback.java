package com.pax.posproto.aidl.poslink.callback.inputaccount;

/**
 * Told of each new processing text while STATE_PROCESSING stays open.
 */
public interface ProcessingMessageUpdateCallback {
    void onUpdate(String code, String message);
}
