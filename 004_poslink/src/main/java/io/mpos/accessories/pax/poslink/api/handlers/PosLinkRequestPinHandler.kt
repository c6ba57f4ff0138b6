package io.mpos.accessories.pax.poslink.api.handlers

import io.mpos.accessories.pax.poslink.api.PosLinkEnterPinCallback
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkRequestPinFinishAdapter

/**
 * Handler wrapping getPinBlock finish adapter and enter pin callback.
 */
interface PosLinkRequestPinHandler {

    /**
     * Invoked on success/error of getting pin block
     */
    fun getPinBlock(
        maskedAccountNumber: String?,
        allowBypass: Boolean,
        isAccessibilityModeEnabled: Boolean,
        finishAdapter: PosLinkRequestPinFinishAdapter,
        enterPinCallback: PosLinkEnterPinCallback)
}
