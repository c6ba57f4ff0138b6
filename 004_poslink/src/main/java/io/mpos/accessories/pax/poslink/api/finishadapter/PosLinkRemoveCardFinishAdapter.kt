/*
 * Single-method callback handed a PosLinkRemoveCardResponse; PosLinkRemoveCardHandler.removeCard
 * takes it as finishAdapter.
 */
package io.mpos.accessories.pax.poslink.api.finishadapter

import io.mpos.accessories.pax.poslink.api.model.PosLinkRemoveCardResponse

interface PosLinkRemoveCardFinishAdapter {
    fun onFinish(response: PosLinkRemoveCardResponse)
}
