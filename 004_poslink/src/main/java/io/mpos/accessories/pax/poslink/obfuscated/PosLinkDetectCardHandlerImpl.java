/*
 * Starts a card read by building an InputAccount request from the handler's fixed settings and
 * running it through a PosLinkProxy. The terminal's result goes through DetectCardCallbacks to the
 * caller's finish adapter. The onStart and onFinish hooks surround each read.
 */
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
 * Reads a card through POSLink InputAccount with the card interfaces, RNIB flag and tag list fixed
 * at construction.
 */
public final class PosLinkDetectCardHandlerImpl implements PosLinkDetectCardHandler {
    public final boolean isRnibEnabled;
    public final String tagList;
    public final Set interfaces;
    public final Context context;
    public final PosLinkCommSettingsWrapper commSettingsWrapper;
    public final Function0 onFinish;
    public final Function0 onStart;
    /**
     * Each handler creates its own proxy at construction, and abort works through it.
     */
    public final PosLinkProxy proxy;

    public PosLinkDetectCardHandlerImpl(final Context context, final PosLinkCommSettingsWrapper commSettingsWrapper, final Set interfaces, final boolean isRnibEnabled, final String tagList, final Function0 onStart, final Function0 onFinish) {
        this.context = context;
        this.commSettingsWrapper = commSettingsWrapper;
        this.interfaces = interfaces;
        this.isRnibEnabled = isRnibEnabled;
        this.tagList = tagList;
        this.onStart = onStart;
        this.onFinish = onFinish;
        this.proxy = new PosLinkProxy();
    }

    @Override
    public final void detectCard(final PosLinkDetectCardFinishAdapter posLinkDetectCardFinishAdapter, final PosLinkInputAccountCallback posLinkInputAccountCallback) {
        // The second argument is always false for reads made by this handler.
        final InputAccount.InputAccountRequest request = RequestHelper.buildInputAccountRequest(this.interfaces, false, this.isRnibEnabled, this.tagList);
        // The proxy runs onStart before sending the request and onFinish before the finish adapter
        // receives the response. Per-step events go through the converted input-account callback.
        this.proxy.inputAccount(this.context, request, this.commSettingsWrapper.getCommSetting(), DetectCardCallbacks.createCallback(posLinkDetectCardFinishAdapter), PosLinkInputAccountCallbackKt.toPosLinkType(posLinkInputAccountCallback), this.onStart, this.onFinish);
    }

    @Override
    public final void abort() {
        // Cancels through the InputAccount obtained from this handler's proxy.
        this.proxy.getInputAccount().abort();
    }
}
