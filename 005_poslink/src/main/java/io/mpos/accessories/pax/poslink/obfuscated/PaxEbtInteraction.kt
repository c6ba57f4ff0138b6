/*
 * Runs an EBT card entry on the terminal. start launches an input-account flow with EMV, after
 * which the caller may place a secure card-number field on screen, send an expiry date, and finish
 * or abort. The sendInputArea, handleInputExpiry and abort calls all go through one shared
 * input-account instance. The final reply goes to a finish callback that reports either card
 * details or an abort, while step replies go to small callback wrappers. A secure-field look set
 * through updateSecureFieldUiConfiguration is kept and applied to later card-number fields.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.pax.poslink.aidl.BasePOSLinkCallback
import com.pax.poslink.fullIntegration.InputAccount

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper
import io.mpos.accessories.pax.poslink.api.PosLinkEbtFinishCallback
import io.mpos.accessories.pax.poslink.api.PosLinkEbtInteraction
import io.mpos.accessories.pax.poslink.api.PosLinkEbtInteractionCallback
import io.mpos.accessories.pax.poslink.api.PosLinkEbtStepCallback
import io.mpos.accessories.pax.poslink.api.PosLinkMotoSecureInputWatcher
import io.mpos.accessories.pax.poslink.api.model.PosLinkEbtCardDetails
import io.mpos.accessories.pax.poslink.api.model.PosLinkErrors
import io.mpos.accessories.pax.poslink.api.model.PosLinkScreenCoordinates
import io.mpos.accessories.pax.poslink.api.model.PosLinkSecureFieldUiConfiguration
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionType
import io.mpos.accessories.pax.poslink.api.model.PosLinkWorkflowType

import java.io.ByteArrayOutputStream
import java.util.Locale

internal class PaxEbtInteraction(
        private val commSettingsWrapper: PosLinkCommSettingsWrapper
) : PosLinkEbtInteraction {

    /**
     * start uses the static inputAccountWithEMV, while the later steps and abort go through this
     * instance.
     */
    private val inputAccount = InputAccount.getInstance()
    /**
     * Null until updateSecureFieldUiConfiguration is called; while null, card-number fields get
     * only size and position, with no image, padding or stroke.
     */
    private var secureFieldUiConfiguration: PosLinkSecureFieldUiConfiguration? = null

    private fun createFinishCallback(onFinishCallback: PosLinkEbtFinishCallback): BasePOSLinkCallback<InputAccount.InputAccountResponse> =
            BasePOSLinkCallback { response ->
                handleEbtResponse(onFinishCallback, response)
            }

    private fun createInteractionCallback(ebtInteractionCallback: PosLinkEbtInteractionCallback) =
            AccountInputCallback(ebtInteractionCallback)

    private fun handleEbtResponse(onFinishCallback: PosLinkEbtFinishCallback, response: InputAccount.InputAccountResponse) {
        // Any result but OK (abort, timeout, error) is routed to onAborted, as no card details
        // came; only OK is reported through onFinish with card details.
        if (response.resultCode != PosLinkErrors.PosLinkError.OK.code) {
            onFinishCallback.onAborted()
        }
        else {
            // Only the encrypted TLV data, ksn and masked PAN are passed on; other reply fields
            // are dropped.
            onFinishCallback.onFinish(
                    PosLinkEbtCardDetails(
                            sred = response.encryptedSensitiveTLVData,
                            ksn = response.ksn,
                            maskedPan = response.maskedPAN))
        }
    }

    override fun updateSecureFieldUiConfiguration(configuration: PosLinkSecureFieldUiConfiguration) {
        secureFieldUiConfiguration = configuration
    }

    override fun start(
            context: Context,
            workflowType: PosLinkWorkflowType,
            transactionType: PosLinkTransactionType,
            tdol: String,
            ebtInteractionCallback: PosLinkEbtInteractionCallback,
            ebtFinishCallback: PosLinkEbtFinishCallback) {
        // Only the EBT workflow is accepted; any other type throws before anything is sent to the
        // terminal.
        if (workflowType == PosLinkWorkflowType.EBT) {
            InputAccount.inputAccountWithEMV(
                    context,
                    PaxPosLinkRequestBuilder.buildEbtInputAccountRequest(transactionType, tdol),
                    commSettingsWrapper.commSetting,
                    createFinishCallback(ebtFinishCallback),
                    createInteractionCallback(ebtInteractionCallback)
            )
        }
        else {
            throw IllegalArgumentException("Unsupported transaction workflow type: $workflowType")
        }
    }

    override fun startEnterCardNumber(
            context: Context,
            screenCoordinates: PosLinkScreenCoordinates,
            inputWatcher: PosLinkMotoSecureInputWatcher,
            imageResId: Int
    ) {
        val params = InputAccount.InputAreaParams().apply {
            height = screenCoordinates.height
            width = screenCoordinates.width
            offsetX = screenCoordinates.x
            offsetY = screenCoordinates.y
            secureFieldUiConfiguration?.let {
                // The image resource is decoded and re-encoded as PNG at quality 100, and leftImg
                // takes the resulting raw bytes.
                leftImg = ByteArrayOutputStream().run {
                    BitmapFactory.decodeResource(context.resources, imageResId)
                            .compress(Bitmap.CompressFormat.PNG, 100, this)
                    this.toByteArray()
                }
                // Image size follows the field height: a field of height 100 gets a 40 by 40
                // image, and toInt drops the fraction, so height 57 gives 22.
                imgHeight = (screenCoordinates.height * 0.4).toInt()
                imgWidth = (screenCoordinates.height * 0.4).toInt()
                paddingBottom = it.paddingBottom
                paddingTop = it.paddingTop
                paddingLeft = it.paddingLeft
                paddingRight = it.paddingRight
                strokeColor = it.strokeColor
                strokeWidth = it.strokeWidth
                cornerRadius = it.cornerRadius
            }
        }
        inputAccount.sendInputArea(params, InputAreaCallback(inputWatcher))
    }

    override fun setExpiryDate(month: Int, year: Int, callback: PosLinkEbtStepCallback<Unit>) {
        // Two digit year: 2027 becomes "27", 2105 becomes "05".
        val shortYear = String.format(Locale.US, "%02d", year % 100)
        // Month is padded to two digits and placed before the year, so month 3 of 2027 is sent as
        // "0327".
        val shortMonth = String.format(Locale.US, "%02d", month)
        inputAccount.handleInputExpiry(
                "$shortMonth$shortYear",
                ExpiryInputCallback(callback)
        )
    }

    override fun finishInput(callback: PosLinkEbtStepCallback<Unit>) {
        // No terminal call is made here; the callback succeeds at once.
        callback.onSuccess(Unit)
    }

    override fun abort() {
        inputAccount.abort()
    }
}
