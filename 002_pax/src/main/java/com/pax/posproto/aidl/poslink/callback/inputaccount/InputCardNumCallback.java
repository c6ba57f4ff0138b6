package com.pax.posproto.aidl.poslink.callback.inputaccount;

/**
 * Told how the card number the caller sent ended, and of the payment app's Luhn check.
 */
public interface InputCardNumCallback {
    void onSuccess(String maskedPan);

    void onFail(String code, String msg);

    /**
     * @param state "STATE_INPUT_LUHN_CHECK_OK" or "STATE_INPUT_LUHN_CHECK_ERROR"; callers that do
     *              not follow the check need not implement it
     */
    default void onLuhnCheckResults(String state) {
    }
}
