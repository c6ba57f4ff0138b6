/*
 * Forwards each input-account progress event from POSLink's InputAccountCallback to the method of
 * the same name on PosLinkMotoInteractionCallback. Each event makes exactly one call, with its
 * arguments unchanged, so prompts for account start, expiry, ZIP, CVV, EMV app choice, processing
 * and card removal reach the listener in the order the terminal raises them.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.InputAccount;

import io.mpos.accessories.pax.poslink.api.PosLinkMotoInteractionCallback;

import java.util.List;

public final class InputAccountCallbackAdapter implements InputAccount.InputAccountCallback {
    public final PosLinkMotoInteractionCallback interactionCallback;

    @Override
    public void onInputAccountStart() {
        this.interactionCallback.onInputAccountStart();
    }

    @Override
    public void onEnterExpiryDate() {
        this.interactionCallback.onEnterExpiryDate();
    }

    @Override
    public void onEnterZip() {
        this.interactionCallback.onEnterZip();
    }

    @Override
    public void onEnterCVV() {
        this.interactionCallback.onEnterCVV();
    }

    @Override
    public void onSelectEMVApp(@org.jetbrains.annotations.NotNull List list) {
        // The application list is handed over as the same List object, neither copied nor
        // converted.
        this.interactionCallback.onSelectEMVApp(list);
    }

    @Override
    public void onProcessing(@org.jetbrains.annotations.NotNull String code, @org.jetbrains.annotations.NotNull String msg) {
        // Code and message keep their positions.
        this.interactionCallback.onProcessing(code, msg);
    }

    @Override
    public void onWarnRemoveCard() {
        this.interactionCallback.onWarnRemoveCard();
    }

    public InputAccountCallbackAdapter(PosLinkMotoInteractionCallback interactionCallback) {
        super();
        this.interactionCallback = interactionCallback;
    }
}
