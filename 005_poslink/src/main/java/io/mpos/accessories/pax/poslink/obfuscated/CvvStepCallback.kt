/*
 * Relays the CVV step result to a PosLinkMotoStepCallback; library success carries no value, so
 * Unit is sent, and failure's two strings pass through unchanged.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.fullIntegration.FullIntegrationBase
import io.mpos.accessories.pax.poslink.api.PosLinkMotoStepCallback

/**
 * Adapter that converts POSLink [CurrentStepCallback] into [PosLinkMotoStepCallback].
 */
class CvvStepCallback(
    private val callback: PosLinkMotoStepCallback<Unit>
) : FullIntegrationBase.CurrentStepCallback {

    override fun onSuccess() = callback.onSuccess(Unit)

    override fun onFail(code: String?, message: String?) = callback.onFailure(code, message)
}
