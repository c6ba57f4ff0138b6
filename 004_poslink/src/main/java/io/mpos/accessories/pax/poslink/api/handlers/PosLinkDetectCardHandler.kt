package io.mpos.accessories.pax.poslink.api.handlers

import io.mpos.accessories.pax.poslink.api.PosLinkInputAccountCallback
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkDetectCardFinishAdapter

/**
 * Handler wrapping detectCard finish adapter and input account callback.
 */
interface PosLinkDetectCardHandler {

    /**
     * Invoked on success/error of detecting card
     */
    fun detectCard(
        finishAdapter: PosLinkDetectCardFinishAdapter,
        inputAccountCallback: PosLinkInputAccountCallback)

    /**
     * Abort the detect card handler.
     */
    fun abort()
}
