/*
 * A single-method hook to begin PIN entry, given a listener for PIN pad events and a step
 * callback.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock.handler;

import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBack;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

public interface HandleInputPinStart {
    void handleInputPinStart(EnterPinCallBack enterPinCallBack, CurrentStepCallback stepCallback);
}
