/*
 * Forwards every InputAccount session event to the same-named method of a
 * PosLinkMotoInteractionCallback, holding no state and changing no arguments. The EMV application
 * list and the two processing strings pass through as received, so the caller sees exactly the
 * library's prompts for expiry, zip, CVV, application choice and card removal.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.fullIntegration.InputAccount
import io.mpos.accessories.pax.poslink.api.PosLinkMotoInteractionCallback

/**
 * Adapter that converts POSLink [InputAccountCallback] into [PosLinkMotoInteractionCallback].
 */
class InteractionCallbackAdapter(private val callback: PosLinkMotoInteractionCallback) :
    InputAccount.InputAccountCallback {

    override fun onInputAccountStart() {
        callback.onInputAccountStart()
    }

    override fun onEnterExpiryDate() {
        callback.onEnterExpiryDate()
    }

    override fun onEnterZip() {
        callback.onEnterZip()
    }

    override fun onEnterCVV() {
        callback.onEnterCVV()
    }

    override fun onSelectEMVApp(apps: List<String>) {
        callback.onSelectEMVApp(apps)
    }

    override fun onProcessing(code: String?, msg: String?) {
        callback.onProcessing(code, msg)
    }

    override fun onWarnRemoveCard() {
        callback.onWarnRemoveCard()
    }

}
