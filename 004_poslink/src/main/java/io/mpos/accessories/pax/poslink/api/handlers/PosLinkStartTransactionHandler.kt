package io.mpos.accessories.pax.poslink.api.handlers

import io.mpos.accessories.pax.poslink.api.PosLinkEnterPinCallback
import io.mpos.accessories.pax.poslink.api.PosLinkInputAccountCallback
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkAuthorizeFinishAdapter
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkStartTransactionFinishAdapter

/**
 * Handler wrapping startTransaction finish adapter, authorize finish adapter and input account and enter pin callbacks.
 */
interface PosLinkStartTransactionHandler {

    /**
     * Invoked on start of transaction
     */
    fun startTransaction(
        isAccessibilityModeEnabled: Boolean,
        finishAdapter: PosLinkStartTransactionFinishAdapter,
        inputAccountCallback: PosLinkInputAccountCallback)

    /**
     * Invoked after start of transaction to authorize the card
     */
    fun authorize(
        isAccessibilityModeEnabled: Boolean,
        finishAdapter: PosLinkAuthorizeFinishAdapter,
        enterPinCallback: PosLinkEnterPinCallback)

    /**
     * Abort the transaction
     */
    fun abort()
}
