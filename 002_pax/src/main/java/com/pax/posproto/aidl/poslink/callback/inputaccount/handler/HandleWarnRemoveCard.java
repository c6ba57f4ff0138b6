/*
 * Answers WARN_REMOVE_CARD after the warning; stepCallback learns how the state ended.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

public interface HandleWarnRemoveCard {
    void handleWarnRemoveCard(CurrentStepCallback stepCallback);
}
