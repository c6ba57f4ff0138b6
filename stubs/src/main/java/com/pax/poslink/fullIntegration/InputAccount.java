/*
 * Stand-in for the terminal library's account input session (replacement). The card session itself (the terminal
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

import java.util.List;

public class InputAccount {

    private static final InputAccount INSTANCE = new InputAccount();

    public static InputAccount getInstance() {
        return INSTANCE;
    }

    public static void inputAccountWithEMV(Context context, InputAccountRequest request, CommSetting commSetting,
                                           BasePOSLinkCallback<InputAccountResponse> callback,
                                           InputAccountCallback inputAccountCallback) {
    }

    public void handleInputAccount(FullIntegrationBase.CurrentStepCallback stepCallback, CardEventListener cardEventListener) {
    }

    public void handleProcessing(ProcessingMessageUpdateCallback messageUpdateCallback, FullIntegrationBase.CurrentStepCallback stepCallback) {
    }

    public void handleInputExpiry(String expiry, FullIntegrationBase.CurrentStepCallback stepCallback) {
    }

    public void handleInputZip(String zip, FullIntegrationBase.CurrentStepCallback stepCallback) {
    }

    public void handleInputCVV(String cvv, FullIntegrationBase.CurrentStepCallback stepCallback) {
    }

    public void handleWarnRemoveCard(FullIntegrationBase.CurrentStepCallback stepCallback) {
    }

    public void handleSelectEMVApp(String emvApp, FullIntegrationBase.CurrentStepCallback stepCallback) {
    }

    public void handleInputCardNum(String cardNum, InputCardNumCallback callback) {
    }

    public boolean sendInputArea(InputAreaParams params, EnterSecurityCallBack callback) {
        return false;
    }

    public boolean abort() {
        return false;
    }

    public interface InputAccountCallback {
        void onInputAccountStart();

        void onEnterExpiryDate();

        void onEnterZip();

        void onEnterCVV();

        void onSelectEMVApp(List<String> apps);

        void onProcessing(String code, String msg);

        void onWarnRemoveCard();
    }

    public interface CardEventListener {
        void onEvent(String event);
    }

    public interface ProcessingMessageUpdateCallback {
        void onUpdate(String code, String message);
    }

    public interface EnterSecurityCallBack {
        void onAddedSecurityCharacter();

        void onDeletedSecurityCharacter();
    }

    public interface InputCardNumCallback {
        void onSuccess(String maskedPan);

        void onFail(String code, String message);
    }

    public static class InputAreaParams {
        public int height;
        public int width;
        public int offsetX;
        public int offsetY;
        public int imgHeight;
        public int imgWidth;
        public int paddingBottom;
        public int paddingTop;
        public int paddingLeft;
        public int paddingRight;
        public int strokeWidth;
        public int cornerRadius;
        public String strokeColor;
        public byte[] leftImg;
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
