/*
 * Stand-in for the terminal library's card removal session (replacement). The card session itself (the terminal
 * stand-in running it, and the steps through the project's step handlers) is written by the
 * card-session work; until then the session calls have the plainest bodies.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

public class RemoveCard {

    private static final RemoveCard INSTANCE = new RemoveCard();

    public static RemoveCard getInstance() {
        return INSTANCE;
    }

    public static void removeCard(Context context, RemoveCardRequest request, CommSetting commSetting,
                                  BasePOSLinkCallback<RemoveCardResponse> callback, RemoveCardCallback removeCardCallback) {
    }

    public void handleWarnRemoveCard(FullIntegrationBase.CurrentStepCallback stepCallback) {
    }

    public interface RemoveCardCallback {
        void onWarnRemoveCard();
    }

    public static class RemoveCardRequest extends BaseRequest<RemoveCardResponse> {
        private String message1;
        private String message2;

        public String getMessage1() {
            return message1;
        }

        public void setMessage1(String message1) {
            this.message1 = message1;
        }

        public String getMessage2() {
            return message2;
        }

        public void setMessage2(String message2) {
            this.message2 = message2;
        }

        @Override
        protected ManageRequest pack() {
            return new ManageRequest();
        }
    }

    public static class RemoveCardResponse extends BaseResponse {
    }
}
