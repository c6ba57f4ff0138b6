/*
 * Logs whether the remove-card warning step succeeded or failed. The code and message given to
 * onFail are not logged.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.FullIntegrationBase;

public final class RemoveCardStepCallback implements FullIntegrationBase.CurrentStepCallback {
    public final void onFail(final String code, final String message) {
        AppLogger.log("RemoveCardStageManager", "onWarnRemoveCard:onFail");
    }

    public final void onSuccess() {
        AppLogger.log("RemoveCardStageManager", "onWarnRemoveCard:onSuccess");
    }
}
