/*
 * Runs a manual-entry EBT card capture on a PAX terminal through POSLink's InputAccount API. start
 * sends the request with the comm settings from commSettingsWrapper and wires up two callbacks:
 * the final response goes to handleAccountResponse, and AccountInputCallback receives interaction
 * events. startEnterCardNumber places the secure card-number field, setExpiryDate forwards the
 * expiry, and abort cancels. The only mutable state is secureFieldUiConfiguration, which is read
 * when the input area is sent, so it must be set before startEnterCardNumber to have any effect.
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

internal class InputAccountEbtInteraction(val commSettingsWrapper: PosLinkCommSettingsWrapper) : PosLinkEbtInteraction {

    /**
     * startEnterCardNumber, setExpiryDate and abort act through this instance, while start uses
     * the static inputAccountWithEMV instead.
     */
    private val inputAccount = InputAccount.getInstance()
    /**
     * Stays null until updateSecureFieldUiConfiguration is called; while null, the input area is
     * sent with its position and size only, with no image, padding or stroke.
     */
    private var secureFieldUiConfiguration: PosLinkSecureFieldUiConfiguration? = null

    override fun updateSecureFieldUiConfiguration(secureFieldUiConfiguration: PosLinkSecureFieldUiConfiguration) {
        this.secureFieldUiConfiguration = secureFieldUiConfiguration
    }

    override fun start(activityContext: Context,
                       workflowType: PosLinkWorkflowType,
                       transactionType: PosLinkTransactionType,
                       tdol: String,
                       interactionCallback: PosLinkEbtInteractionCallback,
                       ebtFinishCallback: PosLinkEbtFinishCallback) {

        // Only the EBT workflow builds a request; every other workflow type throws before
        // anything is sent to the terminal.
        if (workflowType == PosLinkWorkflowType.EBT) {
            val request = InputAccount.InputAccountRequest().apply {
                edcType = "EBT"
                // Only a refund maps to RETURN; every other transaction type, including
                // unknown ones, is sent as SALE.
                transType = when (transactionType) {
                    PosLinkTransactionType.REFUND -> "RETURN"
                    else -> "SALE"
                }
                cashBackAmt = "0"
                // Of the entry flags, only manual entry is set to 1; contactless, EMV, swipe and
                // fallback swipe are all 0. Of the prompts, only expiry is on, and CVV and ZIP are
                // off.
                contactlessEntryFlag = "0"
                contactEMVEntryFlag = "0"
                magneticSwipeEntryFlag = "0"
                fallbackSwipeEntryFlag = "0"
                manualEntryFlag = "1"
                expiryDatePrompt = "1"
                cvvPrompt = "0"
                zipPrompt = "0"
                keySLot = "1"
                encryptionFlag = "1"
                trackDataSentinel = "1"
                paddingChar = "0"
                amount = "4100"
                // The caller's tdol string is passed through unchanged as the tag list.
                tagList = tdol
                timeOut = 1200
                // These two values bound the length of the keyed account number at 12 and 19.
                minAccountLength = 12
                maxAccountLength = 19
            }
            // The InputAccount callback fires once with the final response, while
            // AccountInputCallback carries the interaction events to interactionCallback.
            InputAccount.inputAccountWithEMV(activityContext, request, commSettingsWrapper.commSetting, createInputAccountCallback(ebtFinishCallback), AccountInputCallback(interactionCallback))
        } else {
            throw IllegalArgumentException("Unsupported transaction workflow type: $workflowType")
        }
    }

    override fun startEnterCardNumber(activityContext: Context,
                                      coordinates: PosLinkScreenCoordinates,
                                      inputWatcher: PosLinkMotoSecureInputWatcher,
                                      imageResource: Int) {
        val inputAreaParams = InputAccount.InputAreaParams().apply {
            height = coordinates.height
            width = coordinates.width
            offsetX = coordinates.x
            offsetY = coordinates.y
        }

        // Without a UI configuration this whole block is skipped, so the bitmap is never decoded.
        secureFieldUiConfiguration?.let { uiConfig ->
            val bitmap = BitmapFactory.decodeResource(activityContext.resources, imageResource)
            val outputStream = ByteArrayOutputStream()
            // The resource is re-encoded as PNG at quality 100 because leftImg takes raw image
            // bytes, not a resource id.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)

            inputAreaParams.apply {
                leftImg = outputStream.toByteArray()
                // Width and height are both 40% of the field height, so the icon is square. For
                // example, height 57 gives 22.8, which truncates to 22 × 22.
                imgHeight = (coordinates.height * 0.4).toInt()
                imgWidth = (coordinates.height * 0.4).toInt()
                paddingBottom = uiConfig.paddingBottom
                paddingTop = uiConfig.paddingTop
                paddingLeft = uiConfig.paddingLeft
                paddingRight = uiConfig.paddingRight
                strokeColor = uiConfig.strokeColor
                strokeWidth = uiConfig.strokeWidth
                cornerRadius = uiConfig.cornerRadius
            }
        }

        // The params are sent here whether or not the styling block ran.
        inputAccount.sendInputArea(inputAreaParams, InputAreaCallback(inputWatcher))
    }

    override fun finishInput(callback: PosLinkEbtStepCallback<Unit>) {
        // Nothing is sent to the terminal; success is reported at once.
        callback.onSuccess(Unit)
    }

    override fun setExpiryDate(month: Int, year: Int, callback: PosLinkEbtStepCallback<Unit>) {
        // Expiry is passed on as month followed by the last digits of the year
        val formattedYear = (year % 100).toString()
        val formattedMonth = String.format(Locale.US, "%02d", month)
        inputAccount.handleInputExpiry(formattedMonth + formattedYear, ExpiryInputCallback(callback))
    }

    override fun abort() {
        inputAccount.abort()
    }

    companion object {

        /**
         * Wraps handleAccountResponse so the terminal's response goes to the caller's finish
         * callback.
         */
        private fun createInputAccountCallback(callback: PosLinkEbtFinishCallback): BasePOSLinkCallback<InputAccount.InputAccountResponse> =
            BasePOSLinkCallback { response -> handleAccountResponse(callback, response) }

        private fun handleAccountResponse(callback: PosLinkEbtFinishCallback, response: InputAccount.InputAccountResponse) {
            // Any result but OK (abort, timeout, error) is reported through onAborted, as no card
            // data came; only OK reaches onFinish with the card data the response holds.
            if (response.resultCode != PosLinkErrors.PosLinkError.OK.code) {
                callback.onAborted()
            } else {
                // Card details are built in the order encrypted sensitive TLV data, KSN, then
                // masked PAN.
                callback.onFinish(
                    PosLinkEbtCardDetails(
                        response.encryptedSensitiveTLVData,
                        response.ksn,
                        response.maskedPAN
                    )
                )
            }
        }
    }
}
