/*
 * Passes the library's card-number step result to a PosLinkMotoStepCallback: success forwards the
 * returned string, and failure forwards both strings unchanged and in order.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.fullIntegration.InputAccount
import io.mpos.accessories.pax.poslink.api.PosLinkMotoStepCallback

/**
 * Adapter that converts POSLink [InputCardNumCallback] into [PosLinkMotoStepCallback].
 */
class CardNumberStepCallback(
    private val callback: PosLinkMotoStepCallback<String>,
) : InputAccount.InputCardNumCallback {

    override fun onSuccess(cardNumber: String) = callback.onSuccess(cardNumber)

    override fun onFail(code: String?, message: String?) = callback.onFailure(code, message)
}
