/*
 * Sends the typed expiry to answer EXP_DATE; stepCallback gets the outcome.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

public interface HandleInputExpiry {
    void handleInputExpiry(String expiryNo, CurrentStepCallback stepCallback);
}
