/*
 * Answers each PosLinkInputAccountCallback stage by forwarding it to the SDK input account held by
 * one PosLinkProxy, tagging each SDK callback with the matching PaymentStage and logging every
 * step. Subclasses supply fallbackToSwipe, selectEMVApp and onCardEvent. An EMV application choice
 * is sent back through onAppSelected after selectEMVApp has asked for it, and onAborted cancels
 * account input.
 */
package io.mpos.accessories.pax.poslink.api

import io.mpos.accessories.pax.poslink.api.model.PosLinkContactlessIndicatorState
import io.mpos.accessories.pax.poslink.obfuscated.PaymentStage
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkProxy
import io.mpos.accessories.pax.poslink.obfuscated.StageCallbackAdapter
import io.mpos.accessories.pax.poslink.obfuscated.logTrace

/**
 *
 * Purpose: Implement this abstract class when using [PosLinkInputAccountCallback]
 *
 */
abstract class PosLinkInputAccountStageManager : PosLinkInputAccountCallback {
    /**
     * One proxy per manager instance, shared by every stage handler below.
     */
    private val pax: PosLinkProxy = PosLinkProxy()

    protected abstract fun fallbackToSwipe()

    protected abstract fun selectEMVApp(list: List<String>)

    /**
     * @param contactlessIndicatorState contactless indicator state derived from a card event
     */
    protected abstract fun onCardEvent(contactlessIndicatorState: PosLinkContactlessIndicatorState?)

    override fun onInputAccountStart() {
        logTrace(TAG, "Stage!onInputAccountStart")
        pax.inputAccount.handleInputAccount(
            StageCallbackAdapter(PaymentStage.Start),
            {
                logTrace(TAG, "onInputAccountStart:onEvent($it)")
                // Only the exact event string "FALLBACK_SWIPE" triggers swipe fallback. Every
                // other event is converted with toContactlessIndicator and passed on, and
                // onCardEvent accepts the result as nullable.
                if (it == "FALLBACK_SWIPE") {
                    fallbackToSwipe()
                } else {
                    onCardEvent(it.toContactlessIndicator())
                }
            })
    }

    override fun onSelectEMVApp(list: List<String>) {
        logTrace(TAG, "Stage!onSelectEMVApp($list)")
        // This only notifies the subclass, and the SDK is not answered until onAppSelected is
        // called with the chosen entry.
        selectEMVApp(list)
    }

    override fun onProcessing(code: String?, msg: String?) {
        logTrace(TAG, "Stage!onProcessing($code,$msg)")
        // The incoming code and message and each progress update are only logged, never passed to
        // the subclass.
        pax.inputAccount.handleProcessing(
            { updateCode, updateMsg -> logTrace(TAG, "onProcessing:onUpdate($updateCode,$updateMsg)") },
            StageCallbackAdapter(PaymentStage.Processing))
    }

    override fun onEnterExpiryDate() {
        logTrace(TAG, "Stage!onEnterExpiryDate")
        pax.inputAccount.handleInputExpiry("", StageCallbackAdapter(PaymentStage.EnterExpiryDate))
    }

    override fun onEnterZip() {
        logTrace(TAG, "Stage!onEnterZip")
        pax.inputAccount.handleInputZip("", StageCallbackAdapter(PaymentStage.EnterZip))
    }

    override fun onEnterCVV() {
        logTrace(TAG, "Stage!onEnterCVV")
        pax.inputAccount.handleInputCVV("", StageCallbackAdapter(PaymentStage.EnterCVV))
    }

    override fun onWarnRemoveCard() {
        logTrace(TAG, "Stage!onWarnRemoveCard")
        pax.inputAccount.handleWarnRemoveCard(StageCallbackAdapter(PaymentStage.WarnRemoveCard))
    }

    fun onAppSelected(app: String) {
        pax.inputAccount.handleSelectEMVApp(app, StageCallbackAdapter(PaymentStage.SelectEMVApp))
    }

    fun onAborted(reason: String) {
        // The Boolean result only decides the log text and is not returned to the caller.
        val aborted = pax.inputAccount.abort()
        logTrace(TAG, "Abort($reason) ${if (aborted) "succeeded" else "FAILED"}")
    }

    companion object {
        private const val TAG = "PosLinkInputAccountStageManager"
    }
}
