/*
 * Passes the card number entered on the terminal to PosLinkMotoStepCallback.onSuccess, and
 * forwards any error code and message unchanged to onFailure.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.InputAccount;

import io.mpos.accessories.pax.poslink.api.PosLinkMotoStepCallback;

public final class CardNumberStepAdapter implements InputAccount.InputCardNumCallback {
    public final PosLinkMotoStepCallback callback;
    public final void onSuccess(String cardNumber) {
        this.callback.onSuccess(cardNumber);
    }
    public final void onFail(@org.jetbrains.annotations.NotNull String errCode, @org.jetbrains.annotations.NotNull String errMsg) {
        this.callback.onFailure(errCode, errMsg);
    }

    public CardNumberStepAdapter(PosLinkMotoStepCallback cb) {
        this.callback = cb;
    }
}
