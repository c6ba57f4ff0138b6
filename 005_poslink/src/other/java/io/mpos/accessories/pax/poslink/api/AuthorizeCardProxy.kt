/*
 * Starts PIN entry on the SDK's AuthorizeCard singleton, wrapping the caller's PaxPinEntryCallback
 * in AuthorizeCardPinEntryCallback and tagging the stage as EnterPin.
 */
package io.mpos.accessories.pax.poslink.api

import com.pax.poslink.fullIntegration.AuthorizeCard

import io.mpos.accessories.pax.poslink.obfuscated.PaymentStage
import io.mpos.accessories.pax.poslink.obfuscated.StageCallbackAdapter

class AuthorizeCardProxy : PaxPinEntryProxy {
    override fun handleInputPinStart(
        pinEntryCallback: PaxPinEntryCallback,
        onFailure: (String, String) -> Unit,
    ) {
        AuthorizeCard.getInstance().handleInputPinStart(
            AuthorizeCardPinEntryCallback(
                pinEntryCallback
            ),
            object : StageCallbackAdapter(PaymentStage.EnterPin) {
                // Only failure is overridden, handing the error code and message to onFailure
                // unchanged.
                override fun onFail(errorCode: String, message: String) {
                    onFailure(errorCode, message)
                }
            }
        )
    }
}
