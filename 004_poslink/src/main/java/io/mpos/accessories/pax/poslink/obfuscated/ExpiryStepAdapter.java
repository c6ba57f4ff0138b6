package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.FullIntegrationBase;

import io.mpos.accessories.pax.poslink.api.PosLinkMotoStepCallback;

import kotlin.Unit;

/**
 * Adapts a POSLink CurrentStepCallback to PosLinkMotoStepCallback: the step yields no value, so
 * success passes Unit.INSTANCE, and failures forward the error code and message unchanged.
 */
public final class ExpiryStepAdapter implements FullIntegrationBase.CurrentStepCallback {
    public final PosLinkMotoStepCallback stepCallback;
    public final void onSuccess() {
        this.stepCallback.onSuccess(Unit.INSTANCE);
    }
    public final void onFail(@org.jetbrains.annotations.NotNull String errCode, @org.jetbrains.annotations.NotNull String errMsg) {
        this.stepCallback.onFailure(errCode, errMsg);
    }

    public ExpiryStepAdapter(PosLinkMotoStepCallback cb) {
        this.stepCallback = cb;
    }
}
