/*
 * Single-method callback handed a PosLinkDetectCardResponse; PosLinkDetectCardHandler.detectCard
 * takes it as finishAdapter.
 */
package io.mpos.accessories.pax.poslink.api.finishadapter

import io.mpos.accessories.pax.poslink.api.model.PosLinkDetectCardResponse

interface PosLinkDetectCardFinishAdapter {
    fun onFinish(response: PosLinkDetectCardResponse)
}
