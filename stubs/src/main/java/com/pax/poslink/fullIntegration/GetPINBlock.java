/*
 * Stand-in for the terminal library's PIN block session (replacement). The session runs on the
 * terminal stand-in (CardSessions); its ENTER_PIN state reaches the caller's GetPINBlockCallback,
 * and the PIN pad's events the caller's EnterPinCallBackExpand, through the project's step handler
 * (002's GetPinBlockHandler). The answer comes back asynchronously through the
 * BasePOSLinkCallback.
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

public class GetPINBlock {

    private static final GetPINBlock INSTANCE = new GetPINBlock();

    public static GetPINBlock getInstance() {
        return INSTANCE;
    }

    public static void getPinBlock(Context context, GetPINBlockRequest request, CommSetting commSetting,
                                   BasePOSLinkCallback<GetPINBlockResponse> callback, GetPINBlockCallback getPINBlockCallback) {
        LogStaticWrapper.d("GetPINBlock " + request.transType);
        GetPinBlockHandler steps = GetPinBlockHandler.getInstance();
        StepLink.terminal().pinBlock(request.fields(), commSetting, steps, StepLink.pin(steps,
                getPINBlockCallback == null ? null : getPINBlockCallback::onEnterPin,
                answer -> callback.onFinish(new GetPINBlockResponse(answer))));
    }

    public void handleInputPinStart(EnterPinCallBackExpand enterPinCallBack, FullIntegrationBase.CurrentStepCallback stepCallback) {
        GetPinBlockHandler.getInstance().handleInputPinStart(enterPinCallBack, stepCallback);
    }

    public interface GetPINBlockCallback {
        void onEnterPin();
    }

    public abstract static class EnterPinCallBackExpand
            implements com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBackExpand {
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

        Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            StepLink.put(fields, "TransType", transType);
            StepLink.put(fields, "AccountNumber", accountNumber);
            StepLink.put(fields, "KeySlot", keySlot);
            StepLink.put(fields, "PinAlgorithm", pinAlgorithm);
            StepLink.put(fields, "PinBypassFlag", pinBypassFlag);
            StepLink.put(fields, "PinpadType", pinpadType);
            StepLink.put(fields, "TimeOut100ms", timeOut100ms);
            return fields;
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

        GetPINBlockResponse(Map<String, String> answer) {
            resultCode = StepLink.value(answer, "ResultCode");
            resultTxt = StepLink.value(answer, "ResultTxt");
            pinBlock = StepLink.value(answer, "PinBlock");
            kSN = StepLink.value(answer, "KSN");
        }

        public String getPinBlock() {
            return pinBlock;
        }

        public String getKSN() {
            return kSN;
        }
    }
}
