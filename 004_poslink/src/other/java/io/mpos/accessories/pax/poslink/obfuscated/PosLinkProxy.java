/*
 * Static wrappers around POSLink full-integration calls that log each request before forwarding
 * it. inputAccount and authorize also log the request's terminal configuration. Instances hold the
 * InputAccount and RemoveCard singletons fetched at construction. inputAccount runs onStart first
 * and routes the result through finishInputAccount, so onFinish always runs before the adapter
 * sees the response. Only getPinBlock masks its logged dump; the other dumps are logged unmasked.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.fullIntegration.AuthorizeCard;
import com.pax.poslink.fullIntegration.CompleteOnlineEMV;
import com.pax.poslink.fullIntegration.GetPINBlock;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.fullIntegration.RemoveCard;
import com.pax.poslink.fullIntegration.TerminalConfiguration;

import kotlin.jvm.functions.Function0;

public final class PosLinkProxy {
    public final InputAccount inputAccountInstance;
    public final RemoveCard removeCardInstance;

    public PosLinkProxy() {
        super();
        this.inputAccountInstance = InputAccount.getInstance();
        this.removeCardInstance = RemoveCard.getInstance();
    }

    /**
     * onFinish runs first, so hooks such as UI teardown complete before the adapter acts on the
     * result.
     */
    public static final void finishInputAccount(final Function0 onFinish, final BasePOSLinkCallback adapter, final InputAccount.InputAccountResponse response) {
        onFinish.invoke();
        adapter.onFinish(response);
    }

    public static void inputAccount(final Context context, final InputAccount.InputAccountRequest request, final CommSetting commSetting, final BasePOSLinkCallback adapter, final InputAccount.InputAccountCallback callback, final Function0 onStart, final Function0 onFinish) {
        try {
            // onStart sits inside the try, so an exception it throws is also wrapped as "Input
            // account failed".
            onStart.invoke();
            AppLogger.log("PosLinkProxy", "inputAccount: " + PaxObjectDumper.dump(request));
            final TerminalConfiguration terminalConfiguration = request.getTerminalConfiguration();
            AppLogger.log("PosLinkProxy", "\"TerminalConfiguration\":" + PaxObjectDumper.dump(terminalConfiguration));
            // The response is cast to InputAccountResponse before finishInputAccount receives it.
            InputAccount.inputAccountWithEMV(context, request, commSetting, response -> finishInputAccount(onFinish, adapter, (InputAccount.InputAccountResponse) response), callback);
        }
        catch (final Exception cause) {
            // Only exceptions raised while this method runs are wrapped; results arrive later
            // through the callbacks.
            throw new RuntimeException("Input account failed", cause);
        }
    }

    /**
     * Unlike inputAccount, this has no start or finish hooks and no exception wrapping.
     */
    public static void authorize(final Context context, final AuthorizeCard.AuthorizeRequest request, final CommSetting commSetting, final BasePOSLinkCallback adapter, final AuthorizeCard.AuthorizeCallback callback) {
        AppLogger.log("PosLinkProxy", "authorize: " + PaxObjectDumper.dump(new AuthorizeCard.AuthorizeRequest[] { request }));
        final TerminalConfiguration terminalConfiguration = request.getTerminalConfiguration();
        AppLogger.log("PosLinkProxy", "\"TerminalConfiguration\":" + PaxObjectDumper.dump(terminalConfiguration));
        AuthorizeCard.authorize(context, request, commSetting, adapter, callback);
    }

    /**
     * Blocks until POSLink returns the response, and logs both the request and the response.
     */
    public static CompleteOnlineEMV.CompleteOnlineEMVResponse completeOnlineEMV(final Context context, final CompleteOnlineEMV.CompleteOnlineEMVRequest completeOnlineEMVRequest, final CommSetting commSetting) {
        AppLogger.log("PosLinkProxy", "completeOnline: " + PaxObjectDumper.dump(completeOnlineEMVRequest));
        final CompleteOnlineEMV.CompleteOnlineEMVResponse completeOnlineEMV = CompleteOnlineEMV.completeOnlineEMV(context, completeOnlineEMVRequest, commSetting);
        AppLogger.log("PosLinkProxy", "completeOnline: " + PaxObjectDumper.dump(completeOnlineEMV));
        return completeOnlineEMV;
    }

    /**
     * The request dump is logged unmasked before removal is started with the given callbacks.
     */
    public static void removeCard(final Context context, final RemoveCard.RemoveCardRequest removeCardRequest, final CommSetting commSetting, final BasePOSLinkCallback basePOSLinkCallback, final RemoveCard.RemoveCardCallback removeCardCallback) {
        AppLogger.log("PosLinkProxy", "removeCard: " + PaxObjectDumper.dump(removeCardRequest));
        RemoveCard.removeCard(context, removeCardRequest, commSetting, basePOSLinkCallback, removeCardCallback);
    }

    public static void getPinBlock(final Context context, final GetPINBlock.GetPINBlockRequest getPINBlockRequest, final CommSetting commSetting, final BasePOSLinkCallback basePOSLinkCallback, final GetPINBlock.GetPINBlockCallback getPINBlockCallback) {
        // The request carries the card number, so card-number-like digit runs are masked.
        AppLogger.log("PosLinkProxy", "getPINBlock: " + LuhnMasker.maskLuhnNumbers(PaxObjectDumper.dump(getPINBlockRequest)));
        GetPINBlock.getPinBlock(context, getPINBlockRequest, commSetting, basePOSLinkCallback, getPINBlockCallback);
    }
}
