/*
 * Stand-in for the terminal library's full-integration base (replacement): the step result
 * callback the card sessions answer through.
 */
package com.pax.poslink.fullIntegration;

public class FullIntegrationBase {

    public interface CurrentStepCallback {
        void onSuccess();

        void onFail(String code, String message);
    }
}
