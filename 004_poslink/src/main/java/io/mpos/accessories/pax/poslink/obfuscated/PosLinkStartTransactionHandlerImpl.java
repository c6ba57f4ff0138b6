/*
 * Runs a two-step card transaction on a PAX terminal through PosLinkProxy: startTransaction reads
 * the card with an InputAccount request, then authorize collects the PIN with an AuthorizeCard
 * request. Both steps use the amounts, currency code and exponent, creation time and EMV flag fixed
 * at construction, and both pass them to RequestHelper.configureTerminal. Results come back
 * through callbacks that PosLinkCallbackFactory builds from the caller's finish adapters. abort
 * goes through the client of the PosLinkProxy instance held in helper.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.fullIntegration.AuthorizeCard;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.fullIntegration.TerminalConfiguration;

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.PosLinkEnterPinCallback;
import io.mpos.accessories.pax.poslink.api.PosLinkInputAccountCallback;
import io.mpos.accessories.pax.poslink.api.PosLinkInputAccountCallbackKt;
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkAuthorizeFinishAdapter;
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkStartTransactionFinishAdapter;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkStartTransactionHandler;
import io.mpos.accessories.pax.poslink.api.model.PosLinkPinPadType;

import java.util.Set;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class PosLinkStartTransactionHandlerImpl implements PosLinkStartTransactionHandler {
    /**
     * Both transaction steps and abort go through this instance.
     */
    public final PosLinkProxy helper;
    public final String amount;
    public final String cashBackAmount;
    public final PosLinkCommSettingsWrapper commSettingsWrapper;
    public final Context context;
    public final boolean emvEnabled;
    public final String currencyExponent;
    public final String currencyCode;
    public final Function0 onFinished;
    public final Function0 onStarted;
    public final boolean pinBypassEnabled;
    public final Set interfaces;
    public final boolean isRefund;
    public final String tagList;
    /**
     * Goes only into the terminal configuration, as the transaction date and time.
     */
    public final long createdTimestamp;
    public final boolean skipCvmLimit;

    @Override
    public void startTransaction(boolean isAccessibilityModeEnabled, @NotNull PosLinkStartTransactionFinishAdapter finishAdapter, @NotNull PosLinkInputAccountCallback inputAccountCallback) {
        // Starts from the defaults built from interfaces, isRefund, isAccessibilityModeEnabled and
        // tagList; the amounts are set on top of them.
        InputAccount.InputAccountRequest request = RequestHelper.buildInputAccountRequest(this.interfaces, this.isRefund, isAccessibilityModeEnabled, this.tagList);
        request.setAmount(this.amount);
        request.setCashBackAmt(this.cashBackAmount);
        TerminalConfiguration configuration = request.getTerminalConfiguration();
        // Written only when skipCvmLimit is true; otherwise the CVM limit stays as
        // buildInputAccountRequest left it.
        if (this.skipCvmLimit) {
            configuration.setTransactionCVMLimit("0");
        }
        // The configuration is read again from the request, and configureTerminal receives it
        // along with currencyCode, currencyExponent, createdTimestamp and emvEnabled.
        configuration = request.getTerminalConfiguration();
        RequestHelper.configureTerminal(this.currencyCode, this.currencyExponent, this.createdTimestamp, this.emvEnabled, configuration);
        CommSetting commSetting = this.commSettingsWrapper.getCommSetting();
        // The finish adapter becomes a POSLink callback, inputAccountCallback is converted with
        // toPosLinkType, and onStarted and onFinished are passed on unchanged.
        BasePOSLinkCallback basePOSLinkCallback = PosLinkCallbackFactory.INSTANCE.startTransactionCallback(finishAdapter);
        this.helper.inputAccount(this.context, request, commSetting, basePOSLinkCallback, PosLinkInputAccountCallbackKt.toPosLinkType(inputAccountCallback), this.onStarted, this.onFinished);
    }

    @Override
    public void authorize(boolean isAccessibilityModeEnabled, @NotNull PosLinkAuthorizeFinishAdapter finishAdapter, @NotNull PosLinkEnterPinCallback enterPinCallback) {
        // The PIN pad type depends on context and isAccessibilityModeEnabled, and it is set on the
        // request only after configureTerminal has run.
        PosLinkPinPadType pinPadType = RequestHelper.getPinPadType(this.context, isAccessibilityModeEnabled);
        // Built from scratch, not from RequestHelper; merchant decision, key slot, PIN
        // algorithm and encryption type are fixed strings.
        AuthorizeCard.AuthorizeRequest request = new AuthorizeCard.AuthorizeRequest();
        request.setAmount(this.amount);
        request.setMerchantDecision("0");
        request.setCashBackAmt(this.cashBackAmount);
        // PIN bypass flag: "4" when bypass is allowed, "0" otherwise
        request.setPinBypassFlag(this.pinBypassEnabled ? AutoProcessingMode.ALLOW_BOTH.getValue() : AutoProcessingMode.DISALLOW.getValue());
        request.setKeySlot("2");
        request.setPinAlgorithm("1");
        request.setPinEncryptionType("1");
        request.setTagList(this.tagList);
        // 1500 in accessibility mode (300 + 1200), 1200 otherwise.
        request.setTimeOut((isAccessibilityModeEnabled ? 300 : 0) + 1200);
        TerminalConfiguration configuration = request.getTerminalConfiguration();
        RequestHelper.configureTerminal(this.currencyCode, this.currencyExponent, this.createdTimestamp, this.emvEnabled, configuration);
        request.setPinpadType(pinPadType.getPosLinkType());
        CommSetting commSetting = this.commSettingsWrapper.getCommSetting();
        BasePOSLinkCallback basePOSLinkCallback = PosLinkCallbackFactory.INSTANCE.authorizeCardCallback(finishAdapter);
        // Unlike startTransaction, this step passes no onStarted or onFinished hooks, and
        // PosLinkCallbackFactory.enterPinCallback wraps enterPinCallback.
        this.helper.authorizeCard(this.context, request, commSetting, basePOSLinkCallback, PosLinkCallbackFactory.INSTANCE.enterPinCallback(enterPinCallback));
    }

    @Override
    public void abort() {
        this.helper.getInputAccount().abort();
    }

    /**
     * Stores every argument unchecked, and each handler gets its own new PosLinkProxy.
     */
    public PosLinkStartTransactionHandlerImpl(@NotNull Context context, @NotNull PosLinkCommSettingsWrapper commSettingsWrapper, @NotNull String amount, @NotNull String cashBackAmount, @NotNull String currencyCode, @NotNull String currencyExponent, long createdTimestamp, boolean emvEnabled, boolean skipCvmLimit, boolean pinBypassEnabled, @NotNull Set interfaces, boolean isRefund, @NotNull String tagList, @NotNull Function0 onStarted, @NotNull Function0 onFinished) {
        super();
        this.context = context;
        this.commSettingsWrapper = commSettingsWrapper;
        this.amount = amount;
        this.cashBackAmount = cashBackAmount;
        this.currencyCode = currencyCode;
        this.currencyExponent = currencyExponent;
        this.createdTimestamp = createdTimestamp;
        this.emvEnabled = emvEnabled;
        this.skipCvmLimit = skipCvmLimit;
        this.pinBypassEnabled = pinBypassEnabled;
        this.interfaces = interfaces;
        this.isRefund = isRefund;
        this.tagList = tagList;
        this.onStarted = onStarted;
        this.onFinished = onFinished;
        this.helper = new PosLinkProxy();
    }
}
