/*
 * Stand-in for the terminal library's card authorization session (PIN / offline decision) (replacement). The card session itself (the terminal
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

public class AuthorizeCard {

    private static final AuthorizeCard INSTANCE = new AuthorizeCard();

    public static AuthorizeCard getInstance() {
        return INSTANCE;
    }

    public static void authorize(Context context, AuthorizeRequest request, CommSetting commSetting,
                                 BasePOSLinkCallback<AuthorizeResponse> callback, AuthorizeCallback authorizeCallback) {
    }

    public void handleInputPinStart(EnterPinCallBackExpand enterPinCallBack, FullIntegrationBase.CurrentStepCallback stepCallback) {
    }

    public interface AuthorizeCallback {
        void onEnterPin();
    }

    public abstract static class EnterPinCallBackExpand {
        public void onAddedPinCharacter() {
        }

        public void onClearPin() {
        }

        public void onTouchPINPad() {
        }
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
