/*
 * Starts a remove-card prompt on the terminal by sending a request with fixed two-line text to
 * this handler's own PosLinkProxy. The stage callback is a RemoveCardStageManager built on that
 * same proxy.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context

import com.pax.poslink.fullIntegration.RemoveCard

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkRemoveCardFinishAdapter
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkRemoveCardHandler

class PaxRemoveCardHandler(private val context: Context, private val commSettingsWrapper: PosLinkCommSettingsWrapper) : PosLinkRemoveCardHandler {

    private val proxy: PosLinkProxy = PosLinkProxy()
    private val stageManager: RemoveCardStageManager

    init {
        stageManager = RemoveCardStageManager(proxy)
    }

    override fun removeCard(finishAdapter: PosLinkRemoveCardFinishAdapter) {
        val request = RemoveCard.RemoveCardRequest()
        request.message1 = "Please"
        request.message2 = "remove card."
        // The final result reaches finishAdapter through the callback built by asCallback, while
        // the warning stages go to stageManager.
        proxy.removeCard(context, request, commSettingsWrapper.commSetting, asCallback(finishAdapter), stageManager)
    }
}
