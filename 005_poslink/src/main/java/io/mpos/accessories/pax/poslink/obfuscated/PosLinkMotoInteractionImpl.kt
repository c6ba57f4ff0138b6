/*
 * Drives a PAX POSLink keyed card entry. start opens an InputAccount request for a MOTO or
 * gift-card workflow, and the step methods then feed the card number, expiry, CVV and zip into
 * that request. Library callbacks are wrapped in small adapters: session events go to
 * PosLinkMotoInteractionCallback, per-step results go to PosLinkMotoStepCallback, and the final
 * response goes to PosLinkMotoFinishCallback. The only mutable state is the secure-field styling.
 * It is read each time a secure input area is drawn, so it must be set before the entry methods
 * for the styling to apply.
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

class PosLinkMotoInteractionImpl(
    private val commSettingsWrapper: PosLinkCommSettingsWrapper,
) : PosLinkMotoInteraction {

    /**
     * Taken once at construction; every step call and abort goes through this same instance.
     */
    private val inputAccount = InputAccount.getInstance()
    /**
     * Null until updateSecureFieldUiConfiguration is called. While it is null, secure input areas
     * get only size and position, with no image, padding, stroke or corner radius.
     */
    private var secureFieldConfig: PosLinkSecureFieldUiConfiguration? = null

    private fun PosLinkMotoFinishCallback.toFinishCallback() =
        BasePOSLinkCallback<InputAccount.InputAccountResponse> { response ->
            onFinish(response)
        }

    private fun PosLinkMotoInteractionCallback.toAccountCallback() =
        InteractionCallbackAdapter(this@toAccountCallback)

    /**
     * Any result code but OK (abort, timeout, error) becomes onAborted. OK is reported as card
     * details copied from the response's encrypted TLV data, KSN and masked PAN.
     */
    private fun PosLinkMotoFinishCallback.onFinish(
        response: InputAccount.InputAccountResponse,
    ) {
        if (response.resultCode != PosLinkErrors.PosLinkError.OK.code) {
            onAborted()
        } else {
            onFinish(
                PosLinkMotoCardDetails(
                    sred = response.encryptedSensitiveTLVData,
                    ksn = response.ksn,
                    maskedPan = response.maskedPAN,
                )
            )
        }
    }

    override fun updateSecureFieldUiConfiguration(configuration: PosLinkSecureFieldUiConfiguration) {
        secureFieldConfig = configuration
    }

    /**
     * Builds the request for the workflow, then hands it to the library with the comm settings and
     * both callback adapters, through which the library reports from then on.
     */
    override fun start(
        context: Context,
        workflowType: PosLinkWorkflowType,
        transactionType: PosLinkTransactionType,
        tdol: String,
        motoInteractionCallback: PosLinkMotoInteractionCallback,
        motoFinishCallback: PosLinkMotoFinishCallback,
    ) {
        // Only MOTO and GIFT_CARD are accepted; any other workflow throws before anything reaches
        // the terminal, so no callback ever fires.
        val requestData = when (workflowType) {
            PosLinkWorkflowType.MOTO -> PaxPosLinkRequestBuilder.buildDefaultInputAccountRequest(tdol)
            PosLinkWorkflowType.GIFT_CARD -> PaxPosLinkRequestBuilder.buildGiftInputAccountRequest(transactionType, tdol)
            else -> throw IllegalArgumentException("Unsupported transaction workflow type: $workflowType")
        }
        // For gift cards, any pending InputAccount operation is aborted before the new request
        // starts.
        if (workflowType == PosLinkWorkflowType.GIFT_CARD) {
            InputAccount.getInstance().abort()
        }
        InputAccount.inputAccountWithEMV(
            context,
            requestData,
            commSettingsWrapper.commSetting,
            motoFinishCallback.toFinishCallback(),
            motoInteractionCallback.toAccountCallback()
        )
    }

    override fun startEnterCardNumber(
        context: Context,
        screenCoordinates: PosLinkScreenCoordinates,
        inputWatcher: PosLinkMotoSecureInputWatcher,
        imageResId: Int,
    ) {
        // Size and offset come straight from the caller's coordinates and are always sent, whether
        // or not styling exists.
        val inputAreaParams = InputAccount.InputAreaParams()
        inputAreaParams.height = screenCoordinates.height
        inputAreaParams.width = screenCoordinates.width
        inputAreaParams.offsetX = screenCoordinates.x
        inputAreaParams.offsetY = screenCoordinates.y
        // The image resource is decoded and PNG-encoded only when a styling configuration exists;
        // without one, imageResId is ignored.
        secureFieldConfig?.let { configuration ->
            val imgBitmap = BitmapFactory.decodeResource(context.resources, imageResId)
            val stream = ByteArrayOutputStream()
            imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val imgBytes = stream.toByteArray()
            inputAreaParams.leftImg = imgBytes
            // The image is square, with each side 40% of the field height. For example, a field
            // 100 high gets a 40 by 40 image, and the field width plays no part.
            inputAreaParams.imgHeight = (screenCoordinates.height * 0.4).toInt()
            inputAreaParams.imgWidth = (screenCoordinates.height * 0.4).toInt()
            inputAreaParams.paddingBottom = configuration.paddingBottom
            inputAreaParams.paddingTop = configuration.paddingTop
            inputAreaParams.paddingLeft = configuration.paddingLeft
            inputAreaParams.paddingRight = configuration.paddingRight
            inputAreaParams.strokeColor = configuration.strokeColor
            inputAreaParams.strokeWidth = configuration.strokeWidth
            inputAreaParams.cornerRadius = configuration.cornerRadius
        }
        inputAccount.sendInputArea(inputAreaParams, CardNumberInputWatcher(inputWatcher))
    }

    /**
     * Closes the card-number step; the outcome, with the string the library returns, reaches
     * callback through CardNumberStepCallback.
     */
    override fun finishEnterCardNumber(callback: PosLinkMotoStepCallback<String>) {
        inputAccount.handleInputCardNum("", CardNumberStepCallback(callback))
    }

    override fun setExpiryDate(month: Int, year: Int, callback: PosLinkMotoStepCallback<Unit>) {
        // The month is zero-padded to two digits and the year reduced to its last two, e.g. month
        // 3, year 2027 gives 0327.
        val expiry =
            String.format(Locale.US, "%02d", month) + String.format(Locale.US, "%02d", year % 100)
        inputAccount.handleInputExpiry(
            expiry,
            ExpiryStepCallback(callback)
        )
    }

    override fun startEnterCvv(
        screenCoordinates: PosLinkScreenCoordinates,
        inputWatcher: PosLinkMotoSecureInputWatcher,
    ) {
        // Same area setup as the card-number field, but never with an image, so no Context is
        // needed.
        val inputAreaParams = InputAccount.InputAreaParams()
        inputAreaParams.height = screenCoordinates.height
        inputAreaParams.width = screenCoordinates.width
        inputAreaParams.offsetX = screenCoordinates.x
        inputAreaParams.offsetY = screenCoordinates.y
        secureFieldConfig?.let { configuration ->
            inputAreaParams.paddingBottom = configuration.paddingBottom
            inputAreaParams.paddingTop = configuration.paddingTop
            inputAreaParams.paddingLeft = configuration.paddingLeft
            inputAreaParams.paddingRight = configuration.paddingRight
            inputAreaParams.strokeColor = configuration.strokeColor
            inputAreaParams.strokeWidth = configuration.strokeWidth
            inputAreaParams.cornerRadius = configuration.cornerRadius
        }
        inputAccount.sendInputArea(inputAreaParams, CvvInputWatcher(inputWatcher))
    }

    /**
     * Closes the CVV step; success carries no value, so callback receives Unit.
     */
    override fun finishEnterCvv(callback: PosLinkMotoStepCallback<Unit>) {
        inputAccount.handleInputCVV("", CvvStepCallback(callback))
    }

    override fun finishZipInput(callback: PosLinkMotoStepCallback<Unit>) {
        inputAccount.handleInputZip("", ZipStepCallback(callback))
    }

    /**
     * Aborts through the shared instance; a request that then finishes with the ABORTED code
     * reaches the finish callback as onAborted.
     */
    override fun abort() {
        inputAccount.abort()
    }

}
