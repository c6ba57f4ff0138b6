/*
 * Relays the expiry step result to a PosLinkMotoStepCallback; the value-less library success is
 * sent as Unit, and failure's two strings are forwarded unchanged.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.fullIntegration.FullIntegrationBase
import io.mpos.accessories.pax.poslink.api.PosLinkMotoStepCallback

/**
 * Adapter that converts POSLink [CurrentStepCallback] into [PosLinkMotoStepCallback].
 */
class ExpiryStepCallback(
    private val callback: PosLinkMotoStepCallback<Unit>
) : FullIntegrationBase.CurrentStepCallback {

    override fun onSuccess() = callback.onSuccess(Unit)

    override fun onFail(code: String?, message: String?) = callback.onFailure(code, message)
}
