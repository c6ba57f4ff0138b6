/*
 * Runs a two-step card transaction on a PAX terminal through PosLinkProxy: startTransaction reads
 * the card with an InputAccount request, then authorize collects the PIN with an AuthorizeCard
 * request. Both steps use the amounts, merchant name and id, timeout and EMV flag fixed at
 * construction, and both pass them to EbtRequestDefaults.configureTerminal. Results come back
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
    public final String merchantId;
    public final String merchantName;
    public final Function0 onFinished;
    public final Function0 onStarted;
    public final boolean pinBypassEnabled;
    public final Set tags;
    public final boolean manualEntryAllowed;
    public final String tagList;
    /**
     * Goes only into the terminal configuration; the authorize request's own timeout is computed
     * separately.
     */
    public final long timeoutMillis;
    public final boolean skipCvmLimit;

    @Override
    public void startTransaction(boolean customerPresent, @NotNull PosLinkStartTransactionFinishAdapter finishAdapter, @NotNull PosLinkInputAccountCallback watcher) {
        // Starts from the defaults built from tags, manualEntryAllowed, customerPresent and
        // tagList; the amounts are set on top of them.
        InputAccount.InputAccountRequest request = EbtRequestDefaults.buildInputAccountRequest(this.tags, this.manualEntryAllowed, customerPresent, this.tagList);
        request.setAmount(this.amount);
        request.setCashBackAmt(this.cashBackAmount);
        TerminalConfiguration configuration = request.getTerminalConfiguration();
        // Written only when skipCvmLimit is true; otherwise the CVM limit stays as
        // buildInputAccountRequest left it.
        if (this.skipCvmLimit) {
            configuration.setTransactionCVMLimit("0");
        }
        // The configuration is read again from the request, and configureTerminal receives it
        // along with merchantName, merchantId, timeoutMillis and emvEnabled.
        configuration = request.getTerminalConfiguration();
        String terminalName = this.merchantName;
        String terminalId = this.merchantId;
        long timeout = this.timeoutMillis;
        boolean emvReadMag = this.emvEnabled;
        EbtRequestDefaults.configureTerminal(terminalName, terminalId, timeout, emvReadMag, configuration);
        Context context = this.context;
        PosLinkCommSettingsWrapper commSettingsWrapper = this.commSettingsWrapper;
        CommSetting commSetting = commSettingsWrapper.getCommSetting();
        // The finish adapter becomes a POSLink callback, the watcher is converted with
        // toPosLinkType, and onStarted and onFinished are passed on unchanged.
        BasePOSLinkCallback basePOSLinkCallback = PosLinkCallbackFactory.INSTANCE.startTransactionCallback(finishAdapter);
        this.helper.inputAccount(context, request, commSetting, basePOSLinkCallback, PosLinkInputAccountCallbackKt.toPosLinkType(watcher), this.onStarted, this.onFinished);
    }

    @Override
    public void authorize(boolean customerPresent, @NotNull PosLinkAuthorizeFinishAdapter finishAdapter, @NotNull PosLinkEnterPinCallback watcher) {
        // The PIN pad type depends on context and customer presence, and it is set on the request
        // only after configureTerminal has run.
        PosLinkPinPadType pinPadType = EbtRequestDefaults.getPinPadType(this.context, customerPresent);
        // Built from scratch, not from EbtRequestDefaults; merchant decision, key slot, PIN
        // algorithm and encryption type are fixed strings.
        AuthorizeCard.AuthorizeRequest request = new AuthorizeCard.AuthorizeRequest();
        request.setAmount(this.amount);
        request.setMerchantDecision("0");
        request.setCashBackAmt(this.cashBackAmount);
        // PIN bypass flag: "4" when bypass is allowed, "0" otherwise
        request.setPinBypassFlag(this.pinBypassEnabled ? "4" : "0");
        request.setKeySlot("2");
        request.setPinAlgorithm("1");
        request.setPinEncryptionType("1");
        request.setTagList(this.tagList);
        // 1500 when the customer is present (300 + 1200), 1200 otherwise; timeoutMillis plays no
        // part here.
        request.setTimeOut((customerPresent ? 300 : 0) + 1200);
        TerminalConfiguration configuration = request.getTerminalConfiguration();
        String terminalName = this.merchantName;
        String terminalId = this.merchantId;
        long timeout = this.timeoutMillis;
        boolean emvReadMag = this.emvEnabled;
        EbtRequestDefaults.configureTerminal(terminalName, terminalId, timeout, emvReadMag, configuration);
        request.setPinpadType(pinPadType.getPosLinkType());
        Context context = this.context;
        CommSetting commSetting = this.commSettingsWrapper.getCommSetting();
        BasePOSLinkCallback basePOSLinkCallback = PosLinkCallbackFactory.INSTANCE.authorizeCardCallback(finishAdapter);
        // Unlike startTransaction, this step passes no onStarted or onFinished hooks, and
        // enterPinCallback wraps the watcher.
        this.helper.authorizeCard(context, request, commSetting, basePOSLinkCallback, PosLinkCallbackFactory.INSTANCE.enterPinCallback(watcher));
    }

    @Override
    public void abort() {
        this.helper.getInputAccount().abort();
    }

    /**
     * Stores every argument unchecked, and each handler gets its own new PosLinkProxy.
     */
    public PosLinkStartTransactionHandlerImpl(@NotNull Context context, @NotNull PosLinkCommSettingsWrapper commSettingsWrapper, @NotNull String amount, @NotNull String cashBackAmount, @NotNull String merchantName, @NotNull String merchantId, long timeoutMillis, boolean emvEnabled, boolean skipCvmLimit, boolean pinBypassEnabled, @NotNull Set tags, boolean manualEntryAllowed, @NotNull String tagList, @NotNull Function0 onStarted, @NotNull Function0 onFinished) {
        super();
        this.context = context;
        this.commSettingsWrapper = commSettingsWrapper;
        this.amount = amount;
        this.cashBackAmount = cashBackAmount;
        this.merchantName = merchantName;
        this.merchantId = merchantId;
        this.timeoutMillis = timeoutMillis;
        this.emvEnabled = emvEnabled;
        this.skipCvmLimit = skipCvmLimit;
        this.pinBypassEnabled = pinBypassEnabled;
        this.tags = tags;
        this.manualEntryAllowed = manualEntryAllowed;
        this.tagList = tagList;
        this.onStarted = onStarted;
        this.onFinished = onFinished;
        this.helper = new PosLinkProxy();
    }
}
