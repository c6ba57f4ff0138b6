/*
 * Starts card detection on the terminal through a per-handler session and lets the caller abort
 * it. Each detectCard builds an input-account request from the configured interfaces, the
 * isRnibEnabled flag and tdol. It wraps the finish adapter in a mapping callback and passes the
 * lock and unlock functions on to the session call.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper
import io.mpos.accessories.pax.poslink.api.PosLinkInputAccountCallback
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkDetectCardFinishAdapter
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkDetectCardHandler
import io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface
import io.mpos.accessories.pax.poslink.api.toPosLinkType

internal class PaxDetectCardHandler(private val context: Context,
                                    private val commSettingsWrapper: PosLinkCommSettingsWrapper,
                                    private val interfaces: Set<PosLinkActiveInterface>,
                                    private val isRnibEnabled: Boolean,
                                    private val tdol: String,
                                    private val startLock: () -> Unit,
                                    private val endUnlock: () -> Unit) : PosLinkDetectCardHandler {

    /**
     * Created once per handler, so abort acts on the same session object that detectCard started
     * its input-account call on.
     */
    private val session = PosLinkProxy()

    override fun detectCard(finishAdapter: PosLinkDetectCardFinishAdapter, inputAccountCallback: PosLinkInputAccountCallback) {
        val request = PaxPosLinkRequestBuilder.buildInputAccountRequest(interfaces, false, isRnibEnabled, tdol)
        // finishAdapter receives the mapped final reply through this callback, while
        // inputAccountCallback is passed separately after conversion with toPosLinkType.
        val baseCallback = DetectCardResponseMapper.createCallback(finishAdapter)
        session.inputAccount(context, request, commSettingsWrapper.commSetting,
                baseCallback, inputAccountCallback.toPosLinkType(), startLock,endUnlock)
    }

    /**
     * Calling this before detectCard depends on what inputAccount does for an idle session.
     */
    override fun abort() {
        session.inputAccount.abort()
    }
}
