/*
 * Serves a PIN-block request by building a GetPINBlock request from the caller's account number,
 * bypass choice and timeout option. It hands that request, along with the stored comm setting and
 * both wrapped callbacks, to a PosLinkProxy. The transaction type is always SALE. The outcome
 * reaches the caller through finishAdapter instead of a return value, and enterPinCallback hears
 * when PIN entry starts.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context

import com.pax.poslink.fullIntegration.GetPINBlock

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper
import io.mpos.accessories.pax.poslink.api.PosLinkEnterPinCallback
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkRequestPinFinishAdapter
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkRequestPinHandler

/**
 * Provides PIN block request entry point for PaxPosLink integration.
 */
internal class PosLinkPinBlockHandler(
    private val context: Context,
    private val commSettingsWrapper: PosLinkCommSettingsWrapper
) : PosLinkRequestPinHandler {
    /**
     * One proxy is created for each handler and reused on every getPinBlock call.
     */
    private val pinRequester = PosLinkProxy()

    override fun getPinBlock(
        accountNumber: String?,
        pinBypassFlag: Boolean,
        extendedPinEntryWindow: Boolean,
        finishAdapter: PosLinkRequestPinFinishAdapter,
        enterPinCallback: PosLinkEnterPinCallback
    ) {
        val request = GetPINBlock.GetPINBlockRequest()
        request.setTransType("SALE")
        request.setAccountNumber(accountNumber)

        request.setKeySlot("2")

        request.setPinAlgorithm("1")
        request.setPinBypassFlag(ReflectiveObjectFormatter.toFlag(pinBypassFlag))

        // 1200 100ms ticks = 120 seconds (2 minutes)
        // When extendedPinEntryWindow is true, 300 ticks (30 seconds) are added
        val baseTimeout = 1200
        val extendedTimeout = 300
        // With the extended window the total is 1500 ticks, or 150 seconds.
        request.setTimeOut100ms(baseTimeout + if (extendedPinEntryWindow) extendedTimeout else 0)
        // Uses the same rule as the authorization path, so requesting the extended window also
        // switches to the accessibility PIN pad.
        request.setPinpadType(
            PaxPosLinkRequestBuilder
                .selectPinPadType(context, extendedPinEntryWindow)
                .posLinkType,
        )

        pinRequester.getPinBlock(
            context,
            request,
            commSettingsWrapper.commSetting,
            finishAdapter.wrapFinishAdapter(),
            enterPinCallback.wrapEnterPinCallback(),
        )
    }
}
