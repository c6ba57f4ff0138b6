/*
 * Stand-in for the terminal library's card authorization session (PIN / offline decision)
 * (replacement). The session runs on the terminal stand-in (CardSessions); its ENTER_PIN state
 * reaches the caller's AuthorizeCallback, and the PIN pad's events the caller's
 * EnterPinCallBackExpand, through the project's step handler (002's GetPinBlockHandler). The answer
 * comes back asynchronously through the BasePOSLinkCallback.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.posproto.aidl.poslink.callback.GetPinBlockHandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthorizeCard {

    private static final AuthorizeCard INSTANCE = new AuthorizeCard();

    public static AuthorizeCard getInstance() {
        return INSTANCE;
    }

    public static void authorize(Context context, AuthorizeRequest request, CommSetting commSetting,
                                 BasePOSLinkCallback<AuthorizeResponse> callback, AuthorizeCallback authorizeCallback) {
        LogStaticWrapper.d("AuthorizeCard " + request.amount);
        GetPinBlockHandler steps = GetPinBlockHandler.getInstance();
        StepLink.terminal().authorize(request.fields(), commSetting, steps, StepLink.pin(steps,
                authorizeCallback == null ? null : authorizeCallback::onEnterPin,
                answer -> callback.onFinish(new AuthorizeResponse(answer))));
    }

    public void handleInputPinStart(EnterPinCallBackExpand enterPinCallBack, FullIntegrationBase.CurrentStepCallback stepCallback) {
        GetPinBlockHandler.getInstance().handleInputPinStart(enterPinCallBack, stepCallback);
    }

    public interface AuthorizeCallback {
        void onEnterPin();
    }

    public abstract static class EnterPinCallBackExpand
            implements com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBackExpand {
    }

    public static class AuthorizeRequest extends BaseRequest<AuthorizeResponse> {

        private final TerminalConfiguration terminalConfiguration = new TerminalConfiguration();
        private String amount;
        private String merchantDecision;
        private String cashBackAmt;
        private String pinBypassFlag;
        private String keySlot;
        private String pinAlgorithm;
        private String pinEncryptionType;
        private String tagList;
        private String pinpadType;
        private int timeOut;

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setMerchantDecision(String merchantDecision) {
            this.merchantDecision = merchantDecision;
        }

        public void setCashBackAmt(String cashBackAmt) {
            this.cashBackAmt = cashBackAmt;
        }

        public void setPinBypassFlag(String pinBypassFlag) {
            this.pinBypassFlag = pinBypassFlag;
        }

        public void setKeySlot(String keySlot) {
            this.keySlot = keySlot;
        }

        public void setPinAlgorithm(String pinAlgorithm) {
            this.pinAlgorithm = pinAlgorithm;
        }

        public void setPinEncryptionType(String pinEncryptionType) {
            this.pinEncryptionType = pinEncryptionType;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
        }

        public TerminalConfiguration getTerminalConfiguration() {
            return terminalConfiguration;
        }

        Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            StepLink.put(fields, "Amount", amount);
            StepLink.put(fields, "MerchantDecision", merchantDecision);
            StepLink.put(fields, "CashBackAmt", cashBackAmt);
            StepLink.put(fields, "PinBypassFlag", pinBypassFlag);
            StepLink.put(fields, "KeySlot", keySlot);
            StepLink.put(fields, "PinAlgorithm", pinAlgorithm);
            StepLink.put(fields, "PinEncryptionType", pinEncryptionType);
            StepLink.put(fields, "TagList", tagList);
            StepLink.put(fields, "PinpadType", pinpadType);
            StepLink.put(fields, "TimeOut", timeOut);
            terminalConfiguration.fields(fields);
            return fields;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.NullPinFlag = pinBypassFlag;
            request.KeySlot = keySlot;
            request.PinAlgorithm = pinAlgorithm;
            request.TimeOut = String.valueOf(timeOut);
            return request;
        }
    }

    public static class AuthorizeResponse extends BaseResponse {
        String emvData;
        String pinBlock;
        String ksn;
        String authorizationResult;
        String pinBypassStatus;
        String cvm;

        AuthorizeResponse(Map<String, String> answer) {
            resultCode = StepLink.value(answer, "ResultCode");
            resultTxt = StepLink.value(answer, "ResultTxt");
            emvData = StepLink.value(answer, "EmvData");
            pinBlock = StepLink.value(answer, "PinBlock");
            ksn = StepLink.value(answer, "Ksn");
            authorizationResult = StepLink.value(answer, "AuthorizationResult");
            pinBypassStatus = StepLink.value(answer, "PinBypassStatus");
            cvm = StepLink.value(answer, "Cvm");
        }

        public String getEmvData() {
            return emvData;
        }

        public String getPinBlock() {
            return pinBlock;
        }

        public String getKsn() {
            return ksn;
        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getPinBypassStatus() {
            return pinBypassStatus;
        }

        public String getCvm() {
            return cvm;
        }
    }
}
