/*
 * Single-method callback handed a PosLinkTransactionResponse;
 * PosLinkStartTransactionHandler.startTransaction takes it as finishAdapter.
 */
package io.mpos.accessories.pax.poslink.api.finishadapter

import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionResponse

interface PosLinkStartTransactionFinishAdapter {
    fun onFinish(response: PosLinkTransactionResponse)
}
