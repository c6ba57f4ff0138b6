/*
 * Turns the SDK's finish adapters and PIN callback into POSLink callback objects, so that POSLink
 * results reach the app's own response models. Each public adapt function wraps its argument in a
 * lambda. When POSLink delivers a response, the matching handler reads the fields it needs, groups
 * them into card, EMV or authorization models, and passes one result to the adapter's onFinish.
 * The start path also writes a debug line first, and the PIN path only signals that PIN entry
 * began.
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

private fun toStartCallback(callback: PosLinkStartTransactionFinishAdapter): BasePOSLinkCallback<InputAccount.InputAccountResponse> {
    return BasePOSLinkCallback { response ->
        handleStartResponse(callback, response as InputAccount.InputAccountResponse?)
    }
}

private fun toAuthorizeCallback(adapter: PosLinkAuthorizeFinishAdapter): BasePOSLinkCallback<AuthorizeCard.AuthorizeResponse> {
    return BasePOSLinkCallback { response ->
        handleAuthorizeResponse(adapter, response as AuthorizeCard.AuthorizeResponse)
    }
}

private fun toPinCallback(callback: PosLinkEnterPinCallback): AuthorizeCard.AuthorizeCallback {
    // Whatever POSLink reports at this point, the app only learns that PIN entry started.
    return AuthorizeCard.AuthorizeCallback { notifyEnterPinStart(callback) }
}

private fun handleStartResponse(
    adapter: PosLinkStartTransactionFinishAdapter,
    response: InputAccount.InputAccountResponse?
) {
    // The debug line is hand-built JSON holding just the result code, result text, entry mode and
    // CVM, so card holder, PAN, track and EMV data are not part of this log line.
    adapter.logDebugFor(
        "{\"" + response!!.javaClass.simpleName + "\":{" +
                "\"resultCode\":\"" + response.resultCode + "\", " +
                "\"resultTxt\":\"" + response.resultTxt + "\", " +
                "\"entryMode\":\"" + response.entryMode + "\", " +
                "\"cvm\":\"" + response.cvm + "\"}}"
    )
    val errorCode = response.resultCode
    val errorMessage = response.resultTxt
    // The entry mode is resolved from the raw entry mode together with the contactless transaction
    // path, not from entryMode alone.
    val entryMode = PosLinkEntryMode.lookup(response.entryMode, response.contactlessTransactionPath)
    val cvmMethod = response.cvm
    val cardMaskedPan = response.maskedPAN
    val serviceCode = response.serviceCode
    val cardHolder = response.cardholder
    val expiry = response.expiry
    val cardDetails = CardDetails(
        cardHolder, expiry,
        cardMaskedPan, serviceCode
    )
    val emvDetails = EmvDetails(
        response.emvData, response.authorizationResult,
        response.encryptedSensitiveTLVData, response.ksn, response.onlinePINFlag,
        response.track1Data, response.track2Data
    )
    // Result code and text travel alongside the details and are not checked here, so a failed read
    // still reaches onFinish and the adapter has to judge success.
    adapter.onFinish(
        PosLinkTransactionResponse(
            cardDetails, emvDetails, entryMode,
            cvmMethod, errorCode, errorMessage
        )
    )
}

private fun handleAuthorizeResponse(adapter: PosLinkAuthorizeFinishAdapter, authResponse: AuthorizeCard.AuthorizeResponse) {
    val encryptedEmvData = authResponse.emvData
    val encryptedPin = authResponse.pinBlock
    val pinKsn = authResponse.ksn
    val authResult = authResponse.authorizationResult
    // Only the exact string "1" counts as a bypassed PIN; null or any other value yields false.
    val bypassPin = ReflectiveObjectFormatter.parseFlag(authResponse.pinBypassStatus)
    val cvmMethod = authResponse.cvm
    val errorCode = authResponse.resultCode
    val errorMessage = authResponse.resultTxt
    adapter.onFinish(
        PosLinkAuthorizeCardResponse(
            encryptedEmvData, encryptedPin, pinKsn, authResult,
            bypassPin, cvmMethod, errorCode, errorMessage
        )
    )
}

private fun notifyEnterPinStart(callback: PosLinkEnterPinCallback) {
    callback.onEnterPinStart()
}

fun adaptStart(finishAdapter: PosLinkStartTransactionFinishAdapter): BasePOSLinkCallback<InputAccount.InputAccountResponse> {
    return toStartCallback(finishAdapter)
}

fun adaptAuthorize(finishAdapter: PosLinkAuthorizeFinishAdapter): BasePOSLinkCallback<AuthorizeCard.AuthorizeResponse> {
    return toAuthorizeCallback(finishAdapter)
}

fun adaptEnterPin(enterPinCallback: PosLinkEnterPinCallback): AuthorizeCard.AuthorizeCallback {
    return toPinCallback(enterPinCallback)
}
