package io.mpos.accessories.pax.poslink.obfuscated;

import android.content.Context;

import com.pax.poslink.fullIntegration.InputAccount;

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.PosLinkInputAccountCallback;
import io.mpos.accessories.pax.poslink.api.PosLinkInputAccountCallbackKt;
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkDetectCardFinishAdapter;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkDetectCardHandler;

import java.util.Set;

import kotlin.jvm.functions.Function0;

/**
 * Reads a card through POSLink InputAccount with the card types, fallback flag and account type
 * fixed at construction.
 */
public final class PosLinkDetectCardHandlerImpl implements PosLinkDetectCardHandler {
    public final boolean allowFallback;
    public final String accountType;
    public final Set cardTypes;
    public final Context context;
    public final PosLinkCommSettingsWrapper commSettingsWrapper;
    public final Function0 onFinish;
    public final Function0 onStart;
    public final PosLinkProxy proxy;

    public PosLinkDetectCardHandlerImpl(final Context context, final PosLinkCommSettingsWrapper commSettingsWrapper, final Set cardTypes, final boolean allowFallback, final String accountType, final Function0 onStart, final Function0 onFinish) {
        this.context = context;
        this.commSettingsWrapper = commSettingsWrapper;
        this.cardTypes = cardTypes;
        this.allowFallback = allowFallback;
        this.accountType = accountType;
        this.onStart = onStart;
        this.onFinish = onFinish;
        // The proxy keeps the InputAccount instance that abort() acts on.
        this.proxy = new PosLinkProxy();
    }

    @Override
    public final void detectCard(final PosLinkDetectCardFinishAdapter posLinkDetectCardFinishAdapter, final PosLinkInputAccountCallback posLinkInputAccountCallback) {
        // The second argument is always false for card detection.
        final InputAccount.InputAccountRequest ebtInputAccount = EbtRequestDefaults.buildInputAccountRequest(this.cardTypes, false, this.allowFallback, this.accountType);
        this.proxy.inputAccount(this.context, ebtInputAccount, this.commSettingsWrapper.getCommSetting(), DetectCardCallbacks.createCallback(posLinkDetectCardFinishAdapter), PosLinkInputAccountCallbackKt.toPosLinkType(posLinkInputAccountCallback), this.onStart, this.onFinish);
    }

    @Override
    public final void abort() {
        // Aborts through the InputAccount instance the proxy obtained, which only ends a read
        // running on that same instance.
        this.proxy.getInputAccount().abort();
    }
}
