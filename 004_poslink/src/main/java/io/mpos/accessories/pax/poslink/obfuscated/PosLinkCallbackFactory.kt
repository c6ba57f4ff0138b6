/*
 * Turns listeners from this module into POSLink SDK callbacks and turns SDK responses back into
 * this module's model objects. startTransactionCallback and authorizeCardCallback return SDK
 * callbacks that, when a response arrives, call finishStartTransaction or finishAuthorizeCard.
 * Those methods copy the response fields into PosLinkTransactionResponse or
 * PosLinkAuthorizeCardResponse and hand the result to the finish adapter. enterPinCallback maps
 * the SDK's authorize callback onto onEnterPinStart. The object keeps no state, so its callbacks
 * can be built for any number of operations.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.aidl.BasePOSLinkCallback
import com.pax.poslink.fullIntegration.AuthorizeCard
import com.pax.poslink.fullIntegration.InputAccount
import io.mpos.accessories.pax.poslink.api.PosLinkEnterPinCallback
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkAuthorizeFinishAdapter
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkStartTransactionFinishAdapter
import io.mpos.accessories.pax.poslink.api.model.CardDetails
import io.mpos.accessories.pax.poslink.api.model.EmvDetails
import io.mpos.accessories.pax.poslink.api.model.PosLinkAuthorizeCardResponse
import io.mpos.accessories.pax.poslink.api.model.PosLinkEntryMode
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionResponse

/**
 * Convenience class for constructing and handling callbacks of the POSLink API.
 */
internal object PosLinkCallbackFactory {
    fun startTransactionCallback(
        finishAdapter: PosLinkStartTransactionFinishAdapter
    ): BasePOSLinkCallback<*> {
        // The type argument fixes the response type the lambda receives, while the return type is
        // star-projected so that callers need not name it.
        return BasePOSLinkCallback<InputAccount.InputAccountResponse> { response ->
            finishStartTransaction(
                finishAdapter, response
            )
        }
    }

    fun authorizeCardCallback(adapter: PosLinkAuthorizeFinishAdapter): BasePOSLinkCallback<*> {
        return BasePOSLinkCallback<AuthorizeCard.AuthorizeResponse> { response ->
            finishAuthorizeCard(
                adapter, response
            )
        }
    }

    fun enterPinCallback(enterPinCallback: PosLinkEnterPinCallback): AuthorizeCard.AuthorizeCallback {
        return AuthorizeCard.AuthorizeCallback { invokeEnterPinStart(enterPinCallback) }
    }

    fun finishStartTransaction(
        finishAdapter: PosLinkStartTransactionFinishAdapter,
        response: InputAccount.InputAccountResponse
    ) {
        // Only the fields chosen by inputAccountResponseSummary are logged, and they are logged
        // before any conversion takes place.
        AppLogger.logDebug( finishAdapter, inputAccountResponseSummary(response))
        val resultCode = response.resultCode
        val resultMessage = response.resultTxt
        // The entry mode depends on both values: the same entryMode can map differently depending
        // on contactlessTransactionPath.
        val entryMode =
            PosLinkEntryMode.lookup(
                response.entryMode,
                response.contactlessTransactionPath
            )
        val cvm = response.cvm
        val maskedPAN = response.maskedPAN
        val serviceCode = response.serviceCode
        val cardholder = response.cardholder
        val expiry = response.expiry
        // The arguments are passed by position, so their order here must match the CardDetails
        // constructor: cardholder, expiry, masked PAN, service code.
        val cardDetails = CardDetails(
            cardholder, expiry, maskedPAN, serviceCode
        )
        val emvDetails = EmvDetails(
            response.emvData, response.authorizationResult, response.encryptedSensitiveTLVData,
            response.ksn, response.onlinePINFlag, response.track1Data, response.track2Data
        )
        // The adapter is called for every result code, errors included; callers must inspect
        // resultCode and resultMessage themselves.
        finishAdapter.onFinish(
            PosLinkTransactionResponse(
                cardDetails, emvDetails, entryMode, cvm,
                resultCode, resultMessage
            )
        )
    }

    fun finishAuthorizeCard(
        finishAdapter: PosLinkAuthorizeFinishAdapter,
        response: AuthorizeCard.AuthorizeResponse
    ) {
        val emvData = response.emvData
        val encryptedPinBlock = response.pinBlock
        val ksn = response.ksn
        val authorizationResult = response.authorizationResult
        val pinBypassStatus = response.pinBypassStatus
        // The bypass status becomes true only for the exact string "1"; "0", null or any other
        // text gives false. The result code and text are passed on unfiltered.
        finishAdapter.onFinish(
            PosLinkAuthorizeCardResponse(
                emvData, encryptedPinBlock, ksn, authorizationResult,
                ("1" == pinBypassStatus), response.cvm,
                response.resultCode, response.resultTxt
            )
        )
    }

    fun invokeEnterPinStart(enterPinCallback: PosLinkEnterPinCallback) {
        enterPinCallback.onEnterPinStart()
    }

    /**
     * The summary is built by plain concatenation, and every value is placed inside quotes, so a
     * null field appears as "null" in quotes rather than as a JSON null.
     */
    private fun inputAccountResponseSummary(response: InputAccount.InputAccountResponse): String {
        return "{\"" + response.javaClass.simpleName + "\":{" +
            "\"resultCode\":\"" + response.resultCode + "\", " +
            "\"resultTxt\":\"" + response.resultTxt + "\", " +
            "\"entryMode\":\"" + response.entryMode + "\", " +
            "\"contactlessTransactionPath\":\"" + response.contactlessTransactionPath + "\", " +
            "\"cvm\":\"" + response.cvm + "\", " +
            "\"maskedPAN\":\"" + response.maskedPAN + "\", " +
            "\"authorizationResult\":\"" + response.authorizationResult + "\", " +
            "\"onlinePINFlag\":\"" + response.onlinePINFlag + "\"" +
            "}}"
    }
}
