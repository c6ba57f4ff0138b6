/*
 * Asks the PAX terminal, through the PosLink remove-card command, to prompt the customer to take
 * the card out, and reports the outcome. The constructor builds one PosLinkProxy and a
 * RemoveCardWarningCallback tied to it. Every removeCard call reuses both, and the result returns
 * through a RemoveCardCallbackFactory callback into the caller's finish adapter.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import android.content.Context;

import com.pax.poslink.fullIntegration.RemoveCard;

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkRemoveCardFinishAdapter;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkRemoveCardHandler;

import org.jetbrains.annotations.NotNull;

public final class PosLinkRemoveCardHandlerImpl implements PosLinkRemoveCardHandler {

    public final Context context;
    public final PosLinkCommSettingsWrapper commSettingsWrapper;
    public final PosLinkProxy transactor;
    public final RemoveCardWarningCallback progressListener;

    public PosLinkRemoveCardHandlerImpl(@NotNull Context context,
                                        @NotNull PosLinkCommSettingsWrapper commSettingsWrapper) {
        this.context = context;
        this.commSettingsWrapper = commSettingsWrapper;

        transactor = new PosLinkProxy();
        // The warning callback is built on the same proxy that carries the remove-card request.
        progressListener = new RemoveCardWarningCallback(transactor);
    }

    @Override
    public void removeCard(@NotNull PosLinkRemoveCardFinishAdapter finishAdapter) {
        RemoveCard.RemoveCardRequest request = new RemoveCard.RemoveCardRequest();
        // The prompt is split across the request's two message lines.
        request.setMessage1("Please");
        request.setMessage2("remove card.");

        // Comm settings are read from the wrapper on every call rather than kept in a field, so
        // each request uses whatever the wrapper returns at that moment.
        transactor.removeCard(context,
                request,
                commSettingsWrapper.getCommSetting(),
                RemoveCardCallbackFactory.createCallback(finishAdapter),
                progressListener);
    }
}
