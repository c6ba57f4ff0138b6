/*
 * Waits on STATE_PROCESSING: each new processing text goes to messageUpdateCallback, and how the
 * state ends goes to stepCallback.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.handler;

import com.pax.posproto.aidl.poslink.callback.inputaccount.ProcessingMessageUpdateCallback;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

public interface HandleProcessing {
    void handleProcessing(ProcessingMessageUpdateCallback messageUpdateCallback, CurrentStepCallback stepCallback);
}
