/*
 * Relays the zip step result to a PosLinkMotoStepCallback; success becomes onSuccess(Unit) and
 * failure forwards the library's two strings unchanged, in the same order.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.fullIntegration.FullIntegrationBase
import io.mpos.accessories.pax.poslink.api.PosLinkMotoStepCallback

/**
 * Adapter that converts POSLink [CurrentStepCallback] into [PosLinkMotoStepCallback].
 */
class ZipStepCallback(
    private val callback: PosLinkMotoStepCallback<Unit>
) : FullIntegrationBase.CurrentStepCallback {

    override fun onSuccess() = callback.onSuccess(Unit)

    override fun onFail(code: String?, message: String?) = callback.onFailure(code, message)
}
