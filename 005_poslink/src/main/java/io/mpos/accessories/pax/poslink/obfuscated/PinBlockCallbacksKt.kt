/*
 * Connects the library's PIN callbacks to the PAX POSLink SDK callback types. Finished PIN-block
 * results are logged and copied into a PosLinkGetPinBlockResponse for the finish adapter.
 * Start-of-entry notifications are forwarded to onEnterPinStart.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.aidl.BasePOSLinkCallback
import com.pax.poslink.fullIntegration.GetPINBlock

import io.mpos.accessories.pax.poslink.api.PosLinkEnterPinCallback
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkRequestPinFinishAdapter
import io.mpos.accessories.pax.poslink.api.model.PosLinkGetPinBlockResponse

/**
 * Inside the SDK lambda, this refers to the extension receiver, so each SDK result goes to the
 * adapter that was wrapped.
 */
fun PosLinkRequestPinFinishAdapter.wrapFinishAdapter(): BasePOSLinkCallback<GetPINBlock.GetPINBlockResponse> {
    return BasePOSLinkCallback { response ->
        deliverPinBlockResponse(
            this,
            response as GetPINBlock.GetPINBlockResponse?,
        )
    }
}

fun PosLinkEnterPinCallback.wrapEnterPinCallback(): GetPINBlock.GetPINBlockCallback {
    return GetPINBlock.GetPINBlockCallback { notifyEnterPinStart(this) }
}

/**
 * The formatted response is logged first. Then pin block, KSN, result code and result text are
 * passed, in that order, to the PosLinkGetPinBlockResponse constructor.
 */
private fun deliverPinBlockResponse(adapter: PosLinkRequestPinFinishAdapter, response: GetPINBlock.GetPINBlockResponse?) {
    logDebug("RequestPinFinishAdapter", ReflectiveObjectFormatter.formatResponse(response!!))
    adapter.onFinish(
        PosLinkGetPinBlockResponse(
            response.getPinBlock(),
            response.getKSN(),
            response.getResultCode(),
            response.getResultTxt(),
        ),
    )
}

private fun notifyEnterPinStart(callback: PosLinkEnterPinCallback) {
    callback.onEnterPinStart()
}
