/*
 * Turns a POSLink InputAccount result into the app's detect-card response and hands it to a finish
 * adapter. createCallback wraps the adapter in a BasePOSLinkCallback, and finishDetectCard does
 * the conversion. The raw response is first written to the debug log as JSON. Result code and
 * text, entry mode, card details and EMV details are then copied into one
 * PosLinkDetectCardResponse. Only the logged JSON is masked; the copied fields reach the adapter
 * as the terminal sent them.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.fullIntegration.InputAccount;
import com.visa.logger.LogLevel;

import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkDetectCardFinishAdapter;
import io.mpos.accessories.pax.poslink.api.model.CardDetails;
import io.mpos.accessories.pax.poslink.api.model.EmvDetails;
import io.mpos.accessories.pax.poslink.api.model.PosLinkDetectCardResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkEntryMode;

public abstract class DetectCardCallbacks {
    public static final BasePOSLinkCallback createCallback(final PosLinkDetectCardFinishAdapter posLinkDetectCardFinishAdapter) {
        // The cast assumes POSLink passes an InputAccountResponse here; any other response type
        // throws ClassCastException before the adapter is called.
        return response -> finishDetectCard(posLinkDetectCardFinishAdapter, (InputAccount.InputAccountResponse) response);
    }

    public static final void finishDetectCard(final PosLinkDetectCardFinishAdapter posLinkDetectCardFinishAdapter, final InputAccount.InputAccountResponse inputAccountResponse) {
        // Masking runs on the JSON before it is logged, so any 13 to 19 digit Luhn-valid run that
        // starts with 2 to 6 appears as '#' characters.
        final String responseToJson = LuhnMasker.maskLuhnNumbers(PaxObjectDumper.INSTANCE.responseToJson(inputAccountResponse));
        final BaseLogConsumer consumer = BaseLogConsumer.DEFAULT_CONSUMER;
        // With no default consumer the log line is skipped, but the response is still converted
        // and delivered.
        if (consumer != null) {
            consumer.log("DetectCardFinishAdapter", responseToJson, null, LogLevel.DEBUG);
        }
        final String resultCode = inputAccountResponse.getResultCode();
        final String resultTxt = inputAccountResponse.getResultTxt();
        // Entry mode is resolved from two inputs, so a contactless read can map differently
        // depending on its transaction path.
        final PosLinkEntryMode entryMode = PosLinkEntryMode.Companion.lookup(inputAccountResponse.getEntryMode(), inputAccountResponse.getContactlessTransactionPath());
        final String maskedPAN = inputAccountResponse.getMaskedPAN();
        final String serviceCode = inputAccountResponse.getServiceCode();
        final String cardholder = inputAccountResponse.getCardholder();
        final String expiry = inputAccountResponse.getExpiry();
        final CardDetails cardDetails = new CardDetails(cardholder, expiry, maskedPAN, serviceCode);
        final String encryptedSensitiveTLVData = inputAccountResponse.getEncryptedSensitiveTLVData();
        final String emvData = inputAccountResponse.getEmvData();
        final String authorizationResult = inputAccountResponse.getAuthorizationResult();
        final String ksn = inputAccountResponse.getKsn();
        final String onlinePINFlag = inputAccountResponse.getOnlinePINFlag();
        final String track1Data = inputAccountResponse.getTrack1Data();
        final String track2Data = inputAccountResponse.getTrack2Data();
        // The adapter is called exactly once per POSLink response, on whatever thread POSLink uses
        // to deliver it.
        posLinkDetectCardFinishAdapter.onFinish(new PosLinkDetectCardResponse(cardDetails, new EmvDetails(emvData, authorizationResult, encryptedSensitiveTLVData, ksn, onlinePINFlag, track1Data, track2Data), entryMode, resultCode, resultTxt));
    }
}
