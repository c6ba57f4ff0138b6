/*
 * Lets the caller drive account entry: one method waits on the account state with an outcome
 * callback and a card event listener, the other submits a typed card number.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.inputaccount.CardEventListener;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputCardNumCallback;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

public interface HandleInputAccountStart {
    void handleInputAccount(CurrentStepCallback stepCallback, CardEventListener cardEventListener);

    void handleInputCardNum(String cardNo, InputCardNumCallback callback);
}
