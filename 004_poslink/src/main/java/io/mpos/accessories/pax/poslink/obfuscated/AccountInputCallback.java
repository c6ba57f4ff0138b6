/*
 * Adapts PosLink account-input events to the app's PosLinkEbtInteractionCallback by forwarding
 * each event with its arguments unchanged. Zip and CVV prompt events are dropped, so the app
 * callback never hears of them.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.InputAccount;

import io.mpos.accessories.pax.poslink.api.PosLinkEbtInteractionCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class AccountInputCallback implements InputAccount.InputAccountCallback {
    public final PosLinkEbtInteractionCallback callback;

    public AccountInputCallback(@NotNull PosLinkEbtInteractionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onInputAccountStart() {
        callback.onInputAccountStart();
    }

    @Override
    public void onEnterExpiryDate() {
        callback.onEnterExpiryDate();
    }

    @Override
    public void onEnterZip() {
        // No op.
    }

    @Override
    public void onEnterCVV() {
        // No op.
    }

    @Override
    public void onSelectEMVApp(List<String> apps) {
        callback.onSelectEMVApp(apps);
    }

    /**
     * Both display strings pass through exactly as the terminal sent them, with no check or
     * trimming.
     */
    @Override
    public void onProcessing(String code, String msg) {
        callback.onProcessing(code, msg);
    }

    @Override
    public void onWarnRemoveCard() {
        callback.onWarnRemoveCard();
    }
}
