/*
 * Runs a card transaction on a PAX terminal in two POSLink calls: reading the card, then
 * authorizing it. Amounts, currency, timestamp and policy flags are fixed at construction. Each
 * call combines them with the accessibility flag into a request built by PaxPosLinkRequestBuilder.
 * It then hands that request to one shared PosLinkProxy, together with the caller's adapters
 * converted to POSLink callback types. Abort goes through the same proxy.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context
import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper
import io.mpos.accessories.pax.poslink.api.PosLinkEnterPinCallback
import io.mpos.accessories.pax.poslink.api.PosLinkInputAccountCallback
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkAuthorizeFinishAdapter
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkStartTransactionFinishAdapter
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkStartTransactionHandler
import io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface
import io.mpos.accessories.pax.poslink.api.toPosLinkType

class PosLinkTransactionHandlerImpl(
    private val context: Context,
    private val commSettingsWrapper: PosLinkCommSettingsWrapper,
    private val transactionAmount: String,
    private val cashbackAmount: String,
    private val currencyCode: String,
    private val currencyExponent: String,
    private val createdTimestamp: Long,
    private val forceEnableOnlinePin: Boolean,
    private val forceZeroCvmLimit: Boolean,
    private val isAllowPinBypass: Boolean,
    private val interfaces: Set<PosLinkActiveInterface>,
    private val isRefund: Boolean,
    private val tdol: String,
    private val startLock: () -> Unit,
    private val endUnlock: () -> Unit
) : PosLinkStartTransactionHandler {

    /**
     * Created once per handler and reused by startTransaction, authorize and abort, so all three
     * work against the same proxy instance.
     */
    private val transactionProcess = PosLinkProxy()

    override fun startTransaction(
        isAccessibilityModeEnabled: Boolean,
        finishAdapter: PosLinkStartTransactionFinishAdapter,
        inputAccountCallback: PosLinkInputAccountCallback
    ) {
        // The accessibility-mode flag comes per call rather than from the constructor, so the same
        // handler can build requests for either mode.
        val inputAccountRequest = PaxPosLinkRequestBuilder.buildFullInputAccountRequest(
            transactionAmount, cashbackAmount, currencyCode, currencyExponent, createdTimestamp, forceEnableOnlinePin,
            forceZeroCvmLimit, interfaces, isRefund, isAccessibilityModeEnabled, tdol
        )
        // startLock and endUnlock are only forwarded here; this class never calls them itself.
        transactionProcess.inputAccount(
            context, inputAccountRequest,
            commSettingsWrapper.commSetting, adaptStart(finishAdapter),
            inputAccountCallback.toPosLinkType(), startLock,
            endUnlock
        )
    }

    override fun authorize(
        isAccessibilityModeEnabled: Boolean,
        finishAdapter: PosLinkAuthorizeFinishAdapter,
        enterPinCallback: PosLinkEnterPinCallback
    ) {
        // Unlike the start request, this one leaves out interfaces, isRefund and
        // forceZeroCvmLimit, but adds isAllowPinBypass and a PIN pad type chosen from the context
        // and the accessibility mode.
        val authorizeRequest = PaxPosLinkRequestBuilder.buildAuthorizeCardRequest(
            transactionAmount, cashbackAmount, isAccessibilityModeEnabled, isAllowPinBypass, currencyCode, currencyExponent,
            createdTimestamp, forceEnableOnlinePin, tdol,
            PaxPosLinkRequestBuilder.selectPinPadType(context, isAccessibilityModeEnabled)
        )
        transactionProcess.authorizeCard(
            context, authorizeRequest,
            commSettingsWrapper.commSetting, adaptAuthorize(finishAdapter), adaptEnterPin(enterPinCallback)
        )
    }

    override fun abort() {
        // Only the proxy's inputAccount member is aborted; the authorize call has no abort path in
        // this class.
        transactionProcess.inputAccount.abort()
    }
}
