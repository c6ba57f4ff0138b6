/*
 * Bridges a PosLink step outcome to PosLinkEbtStepCallback: success becomes onSuccess, and failure
 * passes its code and message through unchanged.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.FullIntegrationBase;

import io.mpos.accessories.pax.poslink.api.PosLinkEbtStepCallback;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class ExpiryInputCallback implements FullIntegrationBase.CurrentStepCallback {
    public final PosLinkEbtStepCallback callback;

    public ExpiryInputCallback(@NotNull PosLinkEbtStepCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        // The step yields no value, so the Kotlin-typed callback receives Unit.INSTANCE.
        callback.onSuccess(Unit.INSTANCE);
    }

    @Override
    public void onFail(String code, String message) {
        callback.onFailure(code, message);
    }
}
