/*
 * Stand-in for the terminal library's card removal session (replacement). The session runs on the
 * terminal stand-in (CardSessions); its WARN_REMOVE_CARD state reaches the caller's
 * RemoveCardCallback through the project's step handler (002's InputAccountHandler, whose
 * WARN_REMOVE_CARD step it is), and the caller's handleWarnRemoveCard is that handler's. The
 * answer comes back asynchronously through the BasePOSLinkCallback.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.posproto.aidl.poslink.callback.InputAccountHandler;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoveCard {

    private static final RemoveCard INSTANCE = new RemoveCard();

    public static RemoveCard getInstance() {
        return INSTANCE;
    }

    public static void removeCard(Context context, RemoveCardRequest request, CommSetting commSetting,
                                  BasePOSLinkCallback<RemoveCardResponse> callback, RemoveCardCallback removeCardCallback) {
        LogStaticWrapper.d("RemoveCard");
        InputAccountHandler steps = InputAccountHandler.getInstance();
        StepLink.terminal().removeCard(request.fields(), commSetting, steps, StepLink.account(steps,
                new WarningOnly(removeCardCallback), answer -> callback.onFinish(new RemoveCardResponse(answer))));
    }

    public void handleWarnRemoveCard(FullIntegrationBase.CurrentStepCallback stepCallback) {
        InputAccountHandler.getInstance().handleWarnRemoveCard(stepCallback);
    }

    /** Of the account-input states, a removal session raises only the warning. */
    private static final class WarningOnly implements InputAccountCallback {
        private final RemoveCardCallback callback;

        WarningOnly(RemoveCardCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onWarnRemoveCard() {
            if (callback != null) {
                callback.onWarnRemoveCard();
            }
        }

        @Override
        public void onInputAccountStart() {
        }

        @Override
        public void onEnterExpiryDate() {
        }

        @Override
        public void onEnterZip() {
        }

        @Override
        public void onEnterCVV() {
        }

        @Override
        public void onSelectEMVApp(List<String> emvApps) {
        }

        @Override
        public void onProcessing(String code, String msg) {
        }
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

        Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            StepLink.put(fields, "Message1", message1);
            StepLink.put(fields, "Message2", message2);
            return fields;
        }

        @Override
        protected ManageRequest pack() {
            return new ManageRequest();
        }
    }

    public static class RemoveCardResponse extends BaseResponse {
        RemoveCardResponse(Map<String, String> answer) {
            resultCode = StepLink.value(answer, "ResultCode");
            resultTxt = StepLink.value(answer, "ResultTxt");
        }
    }
}
