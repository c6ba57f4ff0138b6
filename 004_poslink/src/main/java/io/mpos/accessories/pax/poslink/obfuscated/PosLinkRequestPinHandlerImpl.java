/*
 * Requests a PIN block for a given card number from the PAX terminal via PosLink's GetPINBlock
 * command. getPinBlock fills a fixed request, picks the PIN-pad mode through RequestHelper,
 * and sends it through the handler's own PosLinkProxy. The result goes to the finish adapter and
 * keypad events go to the enter-PIN callback, each wrapped by PinCallbacks.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import android.content.Context;

import com.pax.poslink.fullIntegration.GetPINBlock;

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.PosLinkEnterPinCallback;
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkRequestPinFinishAdapter;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkRequestPinHandler;

import org.jetbrains.annotations.NotNull;

public final class PosLinkRequestPinHandlerImpl implements PosLinkRequestPinHandler {
    public final Context context;
    public final PosLinkCommSettingsWrapper commSettingsWrapper;
    public final PosLinkProxy transactor;

    public PosLinkRequestPinHandlerImpl(@NotNull Context context,
                                        @NotNull PosLinkCommSettingsWrapper commSettingsWrapper) {
        this.context = context;
        this.commSettingsWrapper = commSettingsWrapper;
        this.transactor = new PosLinkProxy();
    }

    @Override
    public void getPinBlock(String pan, boolean allowBypass, boolean isAccessibilityModeEnabled, @NotNull PosLinkRequestPinFinishAdapter finishAdapter, @NotNull PosLinkEnterPinCallback enterPinCallback) {
        GetPINBlock.GetPINBlockRequest request = new GetPINBlock.GetPINBlockRequest();
        request.setTransType("SALE");
        request.setAccountNumber(pan);
        request.setKeySlot("2");
        request.setPinAlgorithm("1");
        // PIN bypass is offered only when allowBypass is set.
        request.setPinBypassFlag((allowBypass ? "1" : "0"));
        // The value is in 100 ms units, so 1200 is 120 seconds, and 1500 (when
        // isAccessibilityModeEnabled is true) is 150 seconds.
        request.setTimeOut100ms(1200 + (isAccessibilityModeEnabled ? 300 : 0));
        request.setPinpadType(RequestHelper.INSTANCE.getPinPadType(context, isAccessibilityModeEnabled).getPosLinkType());

        transactor.getPinBlock(context,
                request,
                commSettingsWrapper.getCommSetting(),
                PinCallbacks.callback(finishAdapter),
                PinCallbacks.enterPinCallback(enterPinCallback));
    }
}
