/*
 * Takes the backend's authorization response, the online dialog outcome, a transaction status and
 * tdol, and returns a completion result.
 */
package io.mpos.accessories.pax.poslink.api.handlers

import io.mpos.accessories.pax.poslink.api.model.PosLinkAuthorizationResponse
import io.mpos.accessories.pax.poslink.api.model.PosLinkCompleteOnlineEMVResponse
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionStatus

interface PosLinkOnlineAuthorizedHandler {
    /**
     * Unlike the other handlers, it returns its result directly instead of passing it to a finish
     * adapter.
     */
    fun completeOnline(
        authorizationResponse: PosLinkAuthorizationResponse,
        onlineDialogSuccessful: Boolean,
        transactionStatus: PosLinkTransactionStatus,
        tdol: String
    ): PosLinkCompleteOnlineEMVResponse
}
