/*
 * Single-method callback handed a PosLinkAuthorizeCardResponse;
 * PosLinkStartTransactionHandler.authorize takes it as finishAdapter.
 */
package io.mpos.accessories.pax.poslink.api.finishadapter

import io.mpos.accessories.pax.poslink.api.model.PosLinkAuthorizeCardResponse

interface PosLinkAuthorizeFinishAdapter {
    fun onFinish(response: PosLinkAuthorizeCardResponse)
}
