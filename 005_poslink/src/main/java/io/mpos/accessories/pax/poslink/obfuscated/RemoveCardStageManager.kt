/*
 * Answers the terminal's remove-card warning by fetching the RemoveCard instance from the provider
 * and calling handleWarnRemoveCard on it. The step callback it passes only trace-logs success or
 * failure.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.fullIntegration.FullIntegrationBase
import com.pax.poslink.fullIntegration.RemoveCard

class RemoveCardStageManager(private val pax: RemoveCardProvider) : RemoveCard.RemoveCardCallback {

    override fun onWarnRemoveCard() {
        logDebug(TAG, "onWarnRemoveCard")
        // If the provider returns null, the warning is logged but left unanswered.
        pax.getRemoveCard()?.handleWarnRemoveCard(RemoveCardStepCallback())
    }

    class RemoveCardStepCallback : FullIntegrationBase.CurrentStepCallback {
        override fun onSuccess() { logTrace(TAG, "onWarnRemoveCard:onSuccess") }

        override fun onFail(errorCode: String?, errorMessage: String?) { logTrace(TAG, "onWarnRemoveCard:onFail") }
    }

    companion object {
        private const val TAG = "RemoveCardStageManager"
    }
}
