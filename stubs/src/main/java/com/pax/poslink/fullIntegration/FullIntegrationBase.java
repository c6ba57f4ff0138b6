/*
 * Stand-in for the terminal library's full-integration base (replacement): the step result
 * callback the card sessions answer through. It is the project's own step callback (002), so the
 * caller's callback goes to the step handlers as it is.
 */
package com.pax.poslink.fullIntegration;

public class FullIntegrationBase {

    public interface CurrentStepCallback extends com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback {
    }
}
