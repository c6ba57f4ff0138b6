package io.mpos.accessories.pax.poslink.api.handlers

import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkRemoveCardFinishAdapter

/**
 * Handler wrapping removeCard finish adapter.
 */
interface PosLinkRemoveCardHandler {

    /**
     * Invoked on success/error of removing card
     */
    fun removeCard(finishAdapter: PosLinkRemoveCardFinishAdapter)
}
