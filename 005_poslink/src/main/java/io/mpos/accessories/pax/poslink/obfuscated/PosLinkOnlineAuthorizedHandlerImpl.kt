/*
 * Completes an EMV transaction after online authorization. The authorization response, online
 * flag, status and tdol are built into a request, which is sent through PosLinkProxy with the
 * stored comm settings. Four fields of the reply are then copied into a
 * PosLinkCompleteOnlineEMVResponse. The Context and comm settings given at construction are reused
 * for every call.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context
import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkOnlineAuthorizedHandler
import io.mpos.accessories.pax.poslink.api.model.PosLinkAuthorizationResponse
import io.mpos.accessories.pax.poslink.api.model.PosLinkCompleteOnlineEMVResponse
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionStatus

class PosLinkOnlineAuthorizedHandlerImpl(
    private val context: Context,
    private val commSettingsWrapper: PosLinkCommSettingsWrapper,
) : PosLinkOnlineAuthorizedHandler {

    private val posLinkProxy = PosLinkProxy()

    override fun completeOnline(
        authorizationResponse: PosLinkAuthorizationResponse,
        online: Boolean,
        transactionStatus: PosLinkTransactionStatus,
        tdol: String,
    ): PosLinkCompleteOnlineEMVResponse {
        val request = PaxPosLinkRequestBuilder.buildCompleteOnlineEmvRequest(
            authorizationResponse,
            online,
            transactionStatus,
            tdol
        )
        // The proxy's reply is needed to build the return value, so completeOnline returns only
        // after this call does.
        val response =
            posLinkProxy.completeOnlineEmv(context, request, commSettingsWrapper.commSetting)
        return PosLinkCompleteOnlineEMVResponse(
            emvData = response.emvData,
            authorizationResult = response.authorizationResult,
            resultCode = response.resultCode,
            resultTxt = response.resultTxt
        )
    }
}
