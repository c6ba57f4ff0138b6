/*
 * Stand-in for the terminal library's PIN block session (replacement). The card session itself (the terminal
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

public class GetPINBlock {

    private static final GetPINBlock INSTANCE = new GetPINBlock();

    public static GetPINBlock getInstance() {
        return INSTANCE;
    }

    public static void getPinBlock(Context context, GetPINBlockRequest request, CommSetting commSetting,
                                   BasePOSLinkCallback<GetPINBlockResponse> callback, GetPINBlockCallback getPINBlockCallback) {
    }

    public void handleInputPinStart(EnterPinCallBackExpand enterPinCallBack, FullIntegrationBase.CurrentStepCallback stepCallback) {
    }

    public interface GetPINBlockCallback {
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

    public static class GetPINBlockRequest extends BaseRequest<GetPINBlockResponse> {
        private String transType;
        private String accountNumber;
        private String keySlot;
        private String pinAlgorithm;
        private String pinBypassFlag;
        private String pinpadType;
        private int timeOut100ms;

        public void setTransType(String transType) {
            this.transType = transType;
        }

        public void setAccountNumber(String accountNumber) {
            this.accountNumber = accountNumber;
        }

        public void setKeySlot(String keySlot) {
            this.keySlot = keySlot;
        }

        public void setPinAlgorithm(String pinAlgorithm) {
            this.pinAlgorithm = pinAlgorithm;
        }

        public void setPinBypassFlag(String pinBypassFlag) {
            this.pinBypassFlag = pinBypassFlag;
        }

        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        public void setTimeOut100ms(int timeOut100ms) {
            this.timeOut100ms = timeOut100ms;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.NullPinFlag = pinBypassFlag;
            request.KeySlot = keySlot;
            request.PinAlgorithm = pinAlgorithm;
            request.TimeOut = String.valueOf(timeOut100ms);
            return request;
        }
    }

    public static class GetPINBlockResponse extends BaseResponse {
        String pinBlock;
        String kSN;

        public String getPinBlock() {
            return pinBlock;
        }

        public String getKSN() {
            return kSN;
        }
    }
}
