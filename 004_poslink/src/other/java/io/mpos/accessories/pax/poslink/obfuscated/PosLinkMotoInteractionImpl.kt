/*
 * Runs manual card entry for MOTO and gift card workflows on the terminal through the POSLink
 * InputAccount API. start builds an InputAccountRequest for the chosen workflow and launches
 * inputAccountWithEMV, which reports the final response to a finish callback and interim events to
 * an interaction adapter. The caller then drives the entry steps: a secure input area for the card
 * number, expiry, a secure area for the CVV, and zip, each finished through a step adapter around
 * its callback. An optional UI configuration, stored by updateSecureFieldUiConfiguration, styles
 * every secure area that is opened after it is set. The final response yields card details only
 * when its result code is OK.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pax.poslink.aidl.BasePOSLinkCallback
import com.pax.poslink.fullIntegration.InputAccount
import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper
import io.mpos.accessories.pax.poslink.api.PosLinkMotoFinishCallback
import io.mpos.accessories.pax.poslink.api.PosLinkMotoInteraction
import io.mpos.accessories.pax.poslink.api.PosLinkMotoInteractionCallback
import io.mpos.accessories.pax.poslink.api.PosLinkMotoSecureInputWatcher
import io.mpos.accessories.pax.poslink.api.PosLinkMotoStepCallback
import io.mpos.accessories.pax.poslink.api.model.PosLinkErrors
import io.mpos.accessories.pax.poslink.api.model.PosLinkMotoCardDetails
import io.mpos.accessories.pax.poslink.api.model.PosLinkScreenCoordinates
import io.mpos.accessories.pax.poslink.api.model.PosLinkSecureFieldUiConfiguration
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionType
import io.mpos.accessories.pax.poslink.api.model.PosLinkWorkflowType
import java.io.ByteArrayOutputStream
import java.util.Locale

class PosLinkMotoInteractionImpl(private val commSettings: PosLinkCommSettingsWrapper) :
    PosLinkMotoInteraction {
    /**
     * Obtained once at construction from InputAccount.getInstance(). Every step method and abort
     * act on this reference, whereas start calls InputAccount's static entry point.
     */
    private val inputAccount: InputAccount

    /**
     * Stays null until updateSecureFieldUiConfiguration is called. While it is null, secure input
     * areas receive only their position and size, with no image, padding, stroke or corner radius.
     */
    private var secureFieldUiConfiguration: PosLinkSecureFieldUiConfiguration? = null

    init {
        inputAccount = InputAccount.getInstance()
    }

    override fun updateSecureFieldUiConfiguration(configuration: PosLinkSecureFieldUiConfiguration) {
        this.secureFieldUiConfiguration = configuration
    }

    override fun start(
        context: Context,
        workflowType: PosLinkWorkflowType,
        transactionType: PosLinkTransactionType,
        tagList: String,
        interactionCallback: PosLinkMotoInteractionCallback,
        finishCallback: PosLinkMotoFinishCallback
    ) {
        val request: InputAccount.InputAccountRequest
        // Only MOTO and GIFT_CARD are accepted. Any other workflow throws IllegalArgumentException
        // before any SDK call is made.
        when (workflowType) {
            // In MOTO, every card reading mode is off (contactless, contact EMV, swipe and
            // fallback swipe) and only manual entry is on. The expiry, CVV and zip prompts are
            // enabled, and the account length must be between 12 and 19. transactionType is
            // ignored here, so the request is always a SALE.
            PosLinkWorkflowType.MOTO -> {
                request = InputAccount.InputAccountRequest()
                request.setEdcType("CREDIT")
                request.setTransType("SALE")
                request.setCashBackAmt("0")
                request.setContactlessEntryFlag("0")
                request.setContactEMVEntryFlag("0")
                request.setMagneticSwipeEntryFlag("0")
                request.setFallbackSwipeEntryFlag("0")
                request.setManualEntryFlag("1")
                request.setExpiryDatePrompt("1")
                request.setCVVPrompt("1")
                request.setZipPrompt("1")
                request.setKeySLot("1")
                request.setEncryptionFlag("1")
                request.setTrackDataSentinel("1")
                request.setPaddingChar("0")
                request.setAmount("4100")
                request.setTagList(tagList)
                request.setTimeOut(1200)
                request.setMinAccountLength(12)
                request.setMaxAccountLength(19)
            }

            // Gift card entry is also manual-only, but the expiry, CVV and zip prompts are off.
            // Only a maximum account length is set, with no minimum.
            PosLinkWorkflowType.GIFT_CARD -> {
                request = InputAccount.InputAccountRequest()
                request.setEdcType("GIFT")

                val transactionTypeString: String
                // Any transaction type other than the four listed falls back to "SALE".
                transactionTypeString = when (transactionType) {
                    PosLinkTransactionType.SALE -> "SALE"
                    PosLinkTransactionType.ACTIVATE -> "ACTIVATE"
                    PosLinkTransactionType.CASHOUT -> "CASHOUT"
                    PosLinkTransactionType.INQUIRY -> "INQUIRY"
                    else -> "SALE"
                }

                request.setTransType(transactionTypeString)

                request.setCashBackAmt("0")
                request.setContactlessEntryFlag("0")
                request.setContactEMVEntryFlag("0")
                request.setMagneticSwipeEntryFlag("0")
                request.setFallbackSwipeEntryFlag("0")
                request.setManualEntryFlag("1")
                request.setExpiryDatePrompt("0")
                request.setCVVPrompt("0")
                request.setZipPrompt("0")
                request.setKeySLot("1")
                request.setEncryptionFlag("1")
                request.setTrackDataSentinel("1")
                request.setPaddingChar("0")
                request.setAmount("4100")
                request.setTagList(tagList)
                request.setTimeOut(1200)
                request.setMaxAccountLength(19)
            }

            else -> {
                throw IllegalArgumentException("Unsupported transaction workflow type: $workflowType")
            }
        }

        // Gift card input first aborts any pending input account operation
        if (workflowType === PosLinkWorkflowType.GIFT_CARD) {
            InputAccount.getInstance().abort()
        }

        // The request travels with the wrapper's comm settings. responseCallback receives the
        // final response, and the interaction callback is wrapped in InputAccountCallbackAdapter
        // for the SDK.
        InputAccount.inputAccountWithEMV(
            context, request, commSettings.commSetting,
            PosLinkMotoInteractionImpl.Companion.responseCallback(finishCallback),
            InputAccountCallbackAdapter(interactionCallback)
        )
    }

    override fun startEnterCardNumber(
        context: Context, coordinates: PosLinkScreenCoordinates,
        inputWatcher: PosLinkMotoSecureInputWatcher, imageResource: Int
    ) {
        val inputAreaParams = InputAccount.InputAreaParams()
        inputAreaParams.height = coordinates.height
        inputAreaParams.width = coordinates.width
        inputAreaParams.offsetX = coordinates.x
        inputAreaParams.offsetY = coordinates.y

        secureFieldUiConfiguration?.let {
            // The icon is decoded and attached only when a UI configuration exists; otherwise
            // imageResource is unused. The image is sent to the SDK as PNG bytes.
            val imageDrawable = BitmapFactory.decodeResource(context.resources, imageResource)
            val stream = ByteArrayOutputStream()
            imageDrawable.compress(Bitmap.CompressFormat.PNG, 100, stream)
            inputAreaParams.leftImg = stream.toByteArray()
            // Both image sides derive from the area's height, so the icon is square. For example,
            // a height of 120 gives a 48 by 48 image, since 120 × 0.4 = 48.
            inputAreaParams.imgHeight = (coordinates.height * 0.4).toInt()
            inputAreaParams.imgWidth = (coordinates.height * 0.4).toInt()

            inputAreaParams.paddingBottom = it.paddingBottom
            inputAreaParams.paddingTop = it.paddingTop
            inputAreaParams.paddingLeft = it.paddingLeft
            inputAreaParams.paddingRight = it.paddingRight
            inputAreaParams.strokeColor = it.strokeColor
            inputAreaParams.strokeWidth = it.strokeWidth
            inputAreaParams.cornerRadius = it.cornerRadius
        }

        inputAccount.sendInputArea(
            inputAreaParams, CardNumberInputWatcherAdapter(inputWatcher)
        )
    }

    override fun finishEnterCardNumber(callback: PosLinkMotoStepCallback) {
        // The card number is passed as an empty string, so this code never handles the digits
        // typed into the secure area opened by startEnterCardNumber.
        inputAccount.handleInputCardNum("", CardNumberStepAdapter(callback))
    }

    override fun setExpiryDate(month: Int, year: Int, callback: PosLinkMotoStepCallback) {
        // For month 3 and year 2027, the sent value is "03" + "27" = "0327". Only the last two
        // digits of the year are kept.
        val yearStr = (year % 100).toString()
        // month needs to have 2 digits
        val monthStr = String.format(Locale.US, "%02d", month)

        inputAccount.handleInputExpiry(monthStr + yearStr, ExpiryStepAdapter(callback))
    }

    /**
     * This area is set up like the card number area, with the same styling from the UI
     * configuration, but it never gets an icon.
     */
    override fun startEnterCvv(coordinates: PosLinkScreenCoordinates, inputWatcher: PosLinkMotoSecureInputWatcher) {
        val inputAreaParams = InputAccount.InputAreaParams()
        inputAreaParams.height = coordinates.height
        inputAreaParams.width = coordinates.width
        inputAreaParams.offsetX = coordinates.x
        inputAreaParams.offsetY = coordinates.y

        secureFieldUiConfiguration?.let {
            inputAreaParams.paddingBottom = it.paddingBottom
            inputAreaParams.paddingTop = it.paddingTop
            inputAreaParams.paddingLeft = it.paddingLeft
            inputAreaParams.paddingRight = it.paddingRight
            inputAreaParams.strokeColor = it.strokeColor
            inputAreaParams.strokeWidth = it.strokeWidth
            inputAreaParams.cornerRadius = it.cornerRadius
        }

        inputAccount.sendInputArea(
            inputAreaParams, CvvInputWatcherAdapter(inputWatcher)
        )
    }

    override fun finishEnterCvv(callback: PosLinkMotoStepCallback) {
        // As with the card number, the CVV is passed as empty text; the CVV value itself never
        // passes through this method.
        inputAccount.handleInputCVV("", CvvStepAdapter(callback))
    }

    override fun finishZipInput(callback: PosLinkMotoStepCallback) {
        inputAccount.handleInputZip("", ZipStepAdapter(callback))
    }

    override fun abort() {
        inputAccount.abort()
    }

    companion object {
        /**
         * This wraps the finish callback so that every InputAccountResponse goes to
         * handleInputAccountResponse.
         */
        fun responseCallback(callback: PosLinkMotoFinishCallback): BasePOSLinkCallback<*> {
            return BasePOSLinkCallback<InputAccount.InputAccountResponse> { response ->
                handleInputAccountResponse(callback, response)
            }
        }

        fun handleInputAccountResponse(
            callback: PosLinkMotoFinishCallback,
            response: InputAccount.InputAccountResponse
        ) {
            // Any result but OK (abort, timeout, error) is reported only through onAborted; no card
            // details are produced.
            if (response.resultCode != PosLinkErrors.PosLinkError.OK.code) {
                callback.onAborted()
                return
            }

            // On success, the card details carry only the encrypted sensitive TLV data, the KSN
            // and the masked PAN.
            callback.onFinish(
                PosLinkMotoCardDetails(
                    response.encryptedSensitiveTLVData,
                    response.ksn,
                    response.maskedPAN
                )
            )
        }
    }
}
