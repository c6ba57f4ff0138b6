/*
 * Step callback that only logs: success and failure each write one TRACE line tagged
 * "SuccessAdapter" with the stage, and nobody else is notified.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.FullIntegrationBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PinEntryFailureCallback implements FullIntegrationBase.CurrentStepCallback {
    @NotNull
    public static final SuccessAdapterCompanion Companion;
    @NotNull
    private static final String TAG;
    @Nullable
    private final PaymentStage stage;

    static {
        Companion = new SuccessAdapterCompanion();
        TAG = "SuccessAdapter";
    }

    /**
     * stage may be null, and string concatenation then prints it as "null".
     */
    public PinEntryFailureCallback(@Nullable PaymentStage stage) {
        this.stage = stage;
    }

    public void onSuccess() {
        AppLogger.logTrace(TAG, "Success:" + this.stage);
    }

    public void onFail(@org.jetbrains.annotations.NotNull String errCode, @org.jetbrains.annotations.NotNull String errMsg) {
        // Example: a null stage failing with code "E1" and message "busy" logs
        // "FAIL:null(E1,busy)".
        AppLogger.logTrace(TAG, "FAIL:" + this.stage + '(' + errCode + ',' + errMsg + ')');
    }
}
