/*
 * Stand-in for the terminal library's account input session (replacement). The session runs on
 * the terminal stand-in (CardSessions); its states reach the caller's InputAccountCallback through
 * the project's step handler (002's InputAccountHandler), whose callback, listener and input-area
 * types the nested types here are, and the caller's answers go through that handler to the
 * terminal. The answer comes back asynchronously through the BasePOSLinkCallback.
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

import java.util.LinkedHashMap;
import java.util.Map;

public class InputAccount {

    private static final InputAccount INSTANCE = new InputAccount();

    public static InputAccount getInstance() {
        return INSTANCE;
    }

    public static void inputAccountWithEMV(Context context, InputAccountRequest request, CommSetting commSetting,
                                           BasePOSLinkCallback<InputAccountResponse> callback,
                                           InputAccountCallback inputAccountCallback) {
        LogStaticWrapper.d("InputAccount " + request.edcType + " " + request.transType);
        InputAccountHandler steps = InputAccountHandler.getInstance();
        StepLink.terminal().inputAccount(request.fields(), commSetting, steps, StepLink.account(steps, inputAccountCallback,
                answer -> callback.onFinish(new InputAccountResponse(answer))));
    }

    public void handleInputAccount(FullIntegrationBase.CurrentStepCallback stepCallback, CardEventListener cardEventListener) {
        InputAccountHandler.getInstance().handleInputAccount(stepCallback, cardEventListener);
    }

    public void handleProcessing(ProcessingMessageUpdateCallback messageUpdateCallback, FullIntegrationBase.CurrentStepCallback stepCallback) {
        InputAccountHandler.getInstance().handleProcessing(messageUpdateCallback, stepCallback);
    }

    public void handleInputExpiry(String expiry, FullIntegrationBase.CurrentStepCallback stepCallback) {
        InputAccountHandler.getInstance().handleInputExpiry(expiry, stepCallback);
    }

    public void handleInputZip(String zip, FullIntegrationBase.CurrentStepCallback stepCallback) {
        InputAccountHandler.getInstance().handleInputZip(zip, stepCallback);
    }

    public void handleInputCVV(String cvv, FullIntegrationBase.CurrentStepCallback stepCallback) {
        InputAccountHandler.getInstance().handleInputCVV(cvv, stepCallback);
    }

    public void handleWarnRemoveCard(FullIntegrationBase.CurrentStepCallback stepCallback) {
        InputAccountHandler.getInstance().handleWarnRemoveCard(stepCallback);
    }

    public void handleSelectEMVApp(String emvApp, FullIntegrationBase.CurrentStepCallback stepCallback) {
        InputAccountHandler.getInstance().handleSelectEMVApp(emvApp, stepCallback);
    }

    public void handleInputCardNum(String cardNum, InputCardNumCallback callback) {
        InputAccountHandler.getInstance().handleInputCardNum(cardNum, callback);
    }

    public boolean sendInputArea(InputAreaParams params, EnterSecurityCallBack callback) {
        return InputAccountHandler.getInstance().sendInputArea(params, callback);
    }

    /** Aborts the account input session that runs; false when none runs. */
    public boolean abort() {
        return StepLink.terminal().abortAccount();
    }

    public interface InputAccountCallback extends com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback {
    }

    public interface CardEventListener extends com.pax.posproto.aidl.poslink.callback.inputaccount.CardEventListener {
    }

    public interface ProcessingMessageUpdateCallback
            extends com.pax.posproto.aidl.poslink.callback.inputaccount.ProcessingMessageUpdateCallback {
    }

    public interface EnterSecurityCallBack extends com.pax.posproto.aidl.poslink.callback.inputaccount.EnterSecurityCallback {
    }

    public interface InputCardNumCallback extends com.pax.posproto.aidl.poslink.callback.inputaccount.InputCardNumCallback {
    }

    /** Size, place and look of the secure field: the step handler's input area. */
    public static class InputAreaParams extends com.pax.posproto.aidl.poslink.callback.inputaccount.InputAreaParams {
    }

    public static class InputAccountRequest extends BaseRequest<InputAccountResponse> {

        private final TerminalConfiguration terminalConfiguration = new TerminalConfiguration();
        private String edcType;
        private String transType;
        private String amount;
        private String cashBackAmt;
        private String contactlessEntryFlag;
        private String contactEMVEntryFlag;
        private String magneticSwipeEntryFlag;
        private String fallbackSwipeEntryFlag;
        private String manualEntryFlag;
        private String expiryDatePrompt;
        private String cVVPrompt;
        private String zipPrompt;
        private String keySLot;
        private String encryptionFlag;
        private String trackDataSentinel;
        private String paddingChar;
        private String tagList;
        private int timeOut;
        private int minAccountLength;
        private int maxAccountLength;

        public String getEdcType() {
            return edcType;
        }

        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public String getTransType() {
            return transType;
        }

        public void setTransType(String transType) {
            this.transType = transType;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getCashBackAmt() {
            return cashBackAmt;
        }

        public void setCashBackAmt(String cashBackAmt) {
            this.cashBackAmt = cashBackAmt;
        }

        public String getContactlessEntryFlag() {
            return contactlessEntryFlag;
        }

        public void setContactlessEntryFlag(String contactlessEntryFlag) {
            this.contactlessEntryFlag = contactlessEntryFlag;
        }

        public String getContactEMVEntryFlag() {
            return contactEMVEntryFlag;
        }

        public void setContactEMVEntryFlag(String contactEMVEntryFlag) {
            this.contactEMVEntryFlag = contactEMVEntryFlag;
        }

        public String getMagneticSwipeEntryFlag() {
            return magneticSwipeEntryFlag;
        }

        public void setMagneticSwipeEntryFlag(String magneticSwipeEntryFlag) {
            this.magneticSwipeEntryFlag = magneticSwipeEntryFlag;
        }

        public String getFallbackSwipeEntryFlag() {
            return fallbackSwipeEntryFlag;
        }

        public void setFallbackSwipeEntryFlag(String fallbackSwipeEntryFlag) {
            this.fallbackSwipeEntryFlag = fallbackSwipeEntryFlag;
        }

        public String getManualEntryFlag() {
            return manualEntryFlag;
        }

        public void setManualEntryFlag(String manualEntryFlag) {
            this.manualEntryFlag = manualEntryFlag;
        }

        public String getExpiryDatePrompt() {
            return expiryDatePrompt;
        }

        public void setExpiryDatePrompt(String expiryDatePrompt) {
            this.expiryDatePrompt = expiryDatePrompt;
        }

        public String getCVVPrompt() {
            return cVVPrompt;
        }

        public void setCVVPrompt(String cVVPrompt) {
            this.cVVPrompt = cVVPrompt;
        }

        public String getZipPrompt() {
            return zipPrompt;
        }

        public void setZipPrompt(String zipPrompt) {
            this.zipPrompt = zipPrompt;
        }

        public String getKeySLot() {
            return keySLot;
        }

        public void setKeySLot(String keySLot) {
            this.keySLot = keySLot;
        }

        public String getEncryptionFlag() {
            return encryptionFlag;
        }

        public void setEncryptionFlag(String encryptionFlag) {
            this.encryptionFlag = encryptionFlag;
        }

        public String getTrackDataSentinel() {
            return trackDataSentinel;
        }

        public void setTrackDataSentinel(String trackDataSentinel) {
            this.trackDataSentinel = trackDataSentinel;
        }

        public String getPaddingChar() {
            return paddingChar;
        }

        public void setPaddingChar(String paddingChar) {
            this.paddingChar = paddingChar;
        }

        public String getTagList() {
            return tagList;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public int getTimeOut() {
            return timeOut;
        }

        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
        }

        public int getMinAccountLength() {
            return minAccountLength;
        }

        public void setMinAccountLength(int minAccountLength) {
            this.minAccountLength = minAccountLength;
        }

        public int getMaxAccountLength() {
            return maxAccountLength;
        }

        public void setMaxAccountLength(int maxAccountLength) {
            this.maxAccountLength = maxAccountLength;
        }

        public TerminalConfiguration getTerminalConfiguration() {
            return terminalConfiguration;
        }

        Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            StepLink.put(fields, "EdcType", edcType);
            StepLink.put(fields, "TransType", transType);
            StepLink.put(fields, "Amount", amount);
            StepLink.put(fields, "CashBackAmt", cashBackAmt);
            StepLink.put(fields, "ContactlessEntryFlag", contactlessEntryFlag);
            StepLink.put(fields, "ContactEMVEntryFlag", contactEMVEntryFlag);
            StepLink.put(fields, "MagneticSwipeEntryFlag", magneticSwipeEntryFlag);
            StepLink.put(fields, "FallbackSwipeEntryFlag", fallbackSwipeEntryFlag);
            StepLink.put(fields, "ManualEntryFlag", manualEntryFlag);
            StepLink.put(fields, "ExpiryDatePrompt", expiryDatePrompt);
            StepLink.put(fields, "CVVPrompt", cVVPrompt);
            StepLink.put(fields, "ZipPrompt", zipPrompt);
            StepLink.put(fields, "KeySLot", keySLot);
            StepLink.put(fields, "EncryptionFlag", encryptionFlag);
            StepLink.put(fields, "TrackDataSentinel", trackDataSentinel);
            StepLink.put(fields, "PaddingChar", paddingChar);
            StepLink.put(fields, "TagList", tagList);
            StepLink.put(fields, "TimeOut", timeOut);
            StepLink.put(fields, "MinAccountLength", minAccountLength);
            StepLink.put(fields, "MaxAccountLength", maxAccountLength);
            terminalConfiguration.fields(fields);
            return fields;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.EDCType = edcType;
            request.ZipCodePrompt = zipPrompt;
            request.KeySlot = keySLot;
            request.TimeOut = String.valueOf(timeOut);
            request.MINAccountLength = String.valueOf(minAccountLength);
            request.MAXAccountLength = String.valueOf(maxAccountLength);
            return request;
        }
    }

    public static class InputAccountResponse extends BaseResponse {
        String entryMode;
        String contactlessTransactionPath;
        String cvm;
        String maskedPAN;
        String serviceCode;
        String cardholder;
        String expiry;
        String emvData;
        String authorizationResult;
        String encryptedSensitiveTLVData;
        String ksn;
        String onlinePINFlag;
        String track1Data;
        String track2Data;

        InputAccountResponse(Map<String, String> answer) {
            resultCode = StepLink.value(answer, "ResultCode");
            resultTxt = StepLink.value(answer, "ResultTxt");
            entryMode = StepLink.value(answer, "EntryMode");
            contactlessTransactionPath = StepLink.value(answer, "ContactlessTransactionPath");
            cvm = StepLink.value(answer, "Cvm");
            maskedPAN = StepLink.value(answer, "MaskedPAN");
            serviceCode = StepLink.value(answer, "ServiceCode");
            cardholder = StepLink.value(answer, "Cardholder");
            expiry = StepLink.value(answer, "Expiry");
            emvData = StepLink.value(answer, "EmvData");
            authorizationResult = StepLink.value(answer, "AuthorizationResult");
            encryptedSensitiveTLVData = StepLink.value(answer, "EncryptedSensitiveTLVData");
            ksn = StepLink.value(answer, "Ksn");
            onlinePINFlag = StepLink.value(answer, "OnlinePINFlag");
            track1Data = StepLink.value(answer, "Track1Data");
            track2Data = StepLink.value(answer, "Track2Data");
        }

        public String getEntryMode() {
            return entryMode;
        }

        public String getContactlessTransactionPath() {
            return contactlessTransactionPath;
        }

        public String getCvm() {
            return cvm;
        }

        public String getMaskedPAN() {
            return maskedPAN;
        }

        public String getServiceCode() {
            return serviceCode;
        }

        public String getCardholder() {
            return cardholder;
        }

        public String getExpiry() {
            return expiry;
        }

        public String getEmvData() {
            return emvData;
        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getEncryptedSensitiveTLVData() {
            return encryptedSensitiveTLVData;
        }

        public String getKsn() {
            return ksn;
        }

        public String getOnlinePINFlag() {
            return onlinePINFlag;
        }

        public String getTrack1Data() {
            return track1Data;
        }

        public String getTrack2Data() {
            return track2Data;
        }
    }
}
