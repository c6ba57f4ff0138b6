/*
 * Turns the terminal's card-detection reply into the module's own response type and hands it to a
 * finish adapter. A caller gets a callback from createCallback and passes it to the terminal's
 * input-account call. When the reply arrives, the callback logs it, splits its fields into card
 * data and EMV data, and resolves the entry mode from the raw mode and the contactless path. It
 * then calls onFinish with the result code and text.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.aidl.BasePOSLinkCallback
import com.pax.poslink.fullIntegration.InputAccount

import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkDetectCardFinishAdapter
import io.mpos.accessories.pax.poslink.api.model.CardDetails
import io.mpos.accessories.pax.poslink.api.model.EmvDetails
import io.mpos.accessories.pax.poslink.api.model.PosLinkDetectCardResponse
import io.mpos.accessories.pax.poslink.api.model.PosLinkEntryMode

object DetectCardResponseMapper {

    private fun wrapCallback(finishAdapter: PosLinkDetectCardFinishAdapter): BasePOSLinkCallback<InputAccount.InputAccountResponse> {
        // Each callback captures the adapter it was built for, so separate detections report to
        // separate adapters.
        return BasePOSLinkCallback { response ->
            finishDetectCard(finishAdapter, response)
        }

    }

    private fun finishDetectCard(finishAdapter: PosLinkDetectCardFinishAdapter, response: InputAccount.InputAccountResponse) {
        logDebug("DetectCardFinishAdapter", ReflectiveObjectFormatter.formatResponse(response))
        val resultCode = response.resultCode
        val resultText = response.resultTxt
        val entryMode = PosLinkEntryMode.lookup(response.entryMode, response.contactlessTransactionPath)
        val cardDetails = CardDetails(
            cardholder = response.cardholder,
            expiry = response.expiry,
            maskedPAN = response.maskedPAN,
            serviceCode = response.serviceCode
        )
        val emvDetails = EmvDetails(
            emvData = response.emvData,
            authorizationResult = response.authorizationResult,
            encryptedSensitiveTLVData = response.encryptedSensitiveTLVData,
            ksn = response.ksn,
            onlinePINFlag = response.onlinePINFlag,
            track1 = response.track1Data,
            track2 = response.track2Data,
        )
        // The adapter is called whatever the result code is, so it must check resultCode itself to
        // tell success from failure.
        finishAdapter.onFinish(PosLinkDetectCardResponse(cardDetails, emvDetails, entryMode, resultCode, resultText))
    }

    fun createCallback(finishAdapter: PosLinkDetectCardFinishAdapter): BasePOSLinkCallback<InputAccount.InputAccountResponse> {
        return wrapCallback(finishAdapter)
    }
}
