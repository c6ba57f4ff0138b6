/*
 * Turns a remove-card finish adapter into the library's BasePOSLinkCallback. The callback casts
 * the response to RemoveCardResponse and logs it through the adapter. It then hands over a
 * PosLinkRemoveCardResponse made from the response's result code and text.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.aidl.BasePOSLinkCallback
import com.pax.poslink.fullIntegration.RemoveCard

import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkRemoveCardFinishAdapter
import io.mpos.accessories.pax.poslink.api.model.PosLinkRemoveCardResponse

fun asCallback(finishAdapter: PosLinkRemoveCardFinishAdapter): BasePOSLinkCallback<RemoveCard.RemoveCardResponse> = createCallback(finishAdapter)

private fun createCallback(finishAdapter: PosLinkRemoveCardFinishAdapter): BasePOSLinkCallback<RemoveCard.RemoveCardResponse> {
    // A response of any other type fails the cast with a ClassCastException.
    return BasePOSLinkCallback { response -> finishWith(finishAdapter, response as RemoveCard.RemoveCardResponse) }
}

private fun finishWith(adapter: PosLinkRemoveCardFinishAdapter, response: RemoveCard.RemoveCardResponse) {
    adapter.logDebugFor(ReflectiveObjectFormatter.formatResponse(response))
    adapter.onFinish(PosLinkRemoveCardResponse(response.resultCode, response.resultTxt))
}
