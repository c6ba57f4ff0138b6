/*
 * Gathers the fixed settings used to build PosLink account-input requests, configure the terminal
 * and pick a PIN-pad mode, plus a mapping from transaction status to a status-code string. All
 * methods are static and hold no state. INSTANCE only gives callers one object to reach them
 * through, and the private constructor prevents any other instance.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.fullIntegration.TerminalConfiguration;

import io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface;
import io.mpos.accessories.pax.poslink.api.model.PosLinkPinPadType;
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionStatus;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class RequestHelper {

    @NotNull public static final RequestHelper INSTANCE = new RequestHelper();

    /**
     * With hasTransactionResult true, PENDING and APPROVED give "0", DECLINED gives "1" and any
     * other status gives "2". With hasTransactionResult false the status is only logged and the
     * result is always "2". For example, (true, DECLINED) returns "1" and (false, APPROVED) returns
     * "2".
     */
    @NotNull public static String toStatusCode(boolean hasTransactionResult, @NotNull PosLinkTransactionStatus transactionStatus) {
        AppLogger.logTrace("RequestHelper", "Transaction status: " + transactionStatus);

        if (hasTransactionResult) {
            switch (transactionStatus) {
                case PENDING:
                case APPROVED:
                    return "0";
                case DECLINED:
                    return "1";
                default:
                    return "2";
            }
        } else {
            return "2";
        }
    }

    /**
     * Each entry flag is "1" exactly when the set holds the matching PosLinkActiveInterface (NFC,
     * ICC or MAGSTRIPE). An empty set turns off all three, which leaves manual entry, always on
     * here, as the only path.
     */
    @NotNull public static InputAccount.InputAccountRequest buildInputAccountRequest(@NotNull Set interfaces, boolean isRefund, boolean isAccessibilityModeEnabled, @NotNull String tagList) {
        InputAccount.InputAccountRequest request = new InputAccount.InputAccountRequest();
        request.setEdcType("CREDIT");
        request.setTransType((isRefund ? "RETURN" : "SALE"));
        request.setAmount("1");
        request.setCashBackAmt("0");
        request.setContactlessEntryFlag((interfaces.contains(PosLinkActiveInterface.NFC) ? "1" : "0"));
        request.setContactEMVEntryFlag((interfaces.contains(PosLinkActiveInterface.ICC) ? "1" : "0"));
        request.setMagneticSwipeEntryFlag((interfaces.contains(PosLinkActiveInterface.MAGSTRIPE) ? "1" : "0"));
        request.setFallbackSwipeEntryFlag("0");
        request.setManualEntryFlag("1");
        request.setExpiryDatePrompt("1");
        request.setCVVPrompt("1");
        request.setZipPrompt("0");
        request.setKeySLot("1");
        request.setEncryptionFlag("1");
        request.setTrackDataSentinel("1");
        request.setPaddingChar("0");
        // The tagList string goes into the tag list unchanged.
        request.setTagList(tagList);
        // The base timeout is 1200, raised by 300 to 1500 when isAccessibilityModeEnabled is true;
        // the PIN request uses the same pair.
        request.setTimeOut(1200 + (isAccessibilityModeEnabled ? 300 : 0));
        return request;
    }

    public static void configureTerminal(@NotNull String currencyCode, @NotNull String currencyExponent, long transactionTime, boolean withScheme, @NotNull TerminalConfiguration terminalConfig) {
        terminalConfig.setCurrencyCode(currencyCode);
        terminalConfig.setCurrencyExponent(currencyExponent);

        Locale locale = Locale.UK;
        // Date and time both come from the same epoch-millisecond value, in the JVM default time
        // zone. Locale.UK keeps the output independent of the device locale, giving six digits as
        // yyMMdd for the date and HHmmss for the time.
        String formattedDate = new SimpleDateFormat("yyMMdd", locale).format(new Date(transactionTime));
        terminalConfig.setTransactionDate(formattedDate);
        String formattedTime = new SimpleDateFormat("HHmmss", locale).format(new Date(transactionTime));
        terminalConfig.setTransactionTime(formattedTime);
        // When withScheme is false, the kernel selection on terminalConfig is left as it was.
        if (withScheme) {
            terminalConfig.setEmvKernelConfigurationSelection(CvmMode.ALL.getCodeText());
        }
    }

    /**
     * When isAccessibilityModeEnabled is true, this always returns AccessibilityMode without
     * consulting the system.
     */
    @NotNull public static PosLinkPinPadType getPinPadType(@NotNull Context context, boolean isAccessibilityModeEnabled) {
        if (!isAccessibilityModeEnabled) {
            AccessibilityManager accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // A missing accessibility service, or accessibility being switched off, means Normal.
            if (accessibilityManager == null || !accessibilityManager.isEnabled()) {
                return PosLinkPinPadType.Normal;
            }

            // Only spoken-feedback services switch the pin pad to accessibility mode
            Collection enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
            if (enabledServices.isEmpty()) {
                return PosLinkPinPadType.Normal;
            }
        }

        return PosLinkPinPadType.AccessibilityMode;
    }

    private RequestHelper() {
        // No op.
    }
}
