/*
 * Passes the library's card-number step result to a PosLinkMotoStepCallback: success forwards the
 * returned string, and failure forwards both strings unchanged and in order.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.fullIntegration.InputAccount
import io.mpos.accessories.pax.poslink.api.PosLinkMotoStepCallback

/**
 * Adapter that converts PoslLink [InputCardNumCallback] into [PosLinkMotoStepCallback].
 */
class CardNumberStepCallback(
    private val callback: PosLinkMotoStepCallback<String>,
) : InputAccount.InputCardNumCallback {

    override fun onSuccess(p0: String) = callback.onSuccess(p0)

    override fun onFail(p0: String?, p1: String?) = callback.onFailure(p0, p1)
}
