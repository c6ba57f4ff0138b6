/*
 * Answers the CVV state with a typed value or by skipping; the outcome reaches the
 * CurrentStepCallback.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

public interface HandleInputCVV {
    void handleInputCVV(String cvv, CurrentStepCallback stepCallback);

    boolean skipInputCVV(CurrentStepCallback stepCallback);

    boolean isSupportSkipInputCVV();
}
