/*
 * Starts PIN entry on the SDK's GetPINBlock singleton, wrapping the caller's PaxPinEntryCallback
 * in GetPinBlockPinEntryCallback and tagging the stage as EnterPin.
 */
package io.mpos.accessories.pax.poslink.api

import com.pax.poslink.fullIntegration.GetPINBlock

import io.mpos.accessories.pax.poslink.obfuscated.PaymentStage
import io.mpos.accessories.pax.poslink.obfuscated.StageCallbackAdapter

class GetPINBlockProxy : PaxPinEntryProxy {
    override fun handleInputPinStart(
        pinEntryCallback: PaxPinEntryCallback,
        onFailure: (String, String) -> Unit,
    ) {
        GetPINBlock.getInstance().handleInputPinStart(
            GetPinBlockPinEntryCallback(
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
