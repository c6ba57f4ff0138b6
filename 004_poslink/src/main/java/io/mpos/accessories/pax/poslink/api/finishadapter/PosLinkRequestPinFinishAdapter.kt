/*
 * Single-method callback handed a PosLinkGetPinBlockResponse; PosLinkRequestPinHandler.getPinBlock
 * takes it as finishAdapter.
 */
package io.mpos.accessories.pax.poslink.api.finishadapter

import io.mpos.accessories.pax.poslink.api.model.PosLinkGetPinBlockResponse

interface PosLinkRequestPinFinishAdapter {
    fun onFinish(response: PosLinkGetPinBlockResponse)
}
