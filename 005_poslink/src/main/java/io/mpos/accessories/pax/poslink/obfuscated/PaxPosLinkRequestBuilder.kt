/*
 * Fills PAX POSLink full-integration request objects through their setters and returns them to the
 * caller. Those requests cover card account input for credit, gift and EBT cards, card
 * authorization, and completing an online EMV transaction. buildFullInputAccountRequest starts
 * from buildInputAccountRequest and then adds amounts, an optional zero CVM limit and currency and
 * date settings. buildAuthorizeCardRequest shares applyCurrencyAndDateTime for the same terminal
 * configuration fields. Private helpers turn domain enums into the SDK's string codes, format the
 * transaction timestamp and check accessibility state. The object holds no state between calls, so
 * its methods need no particular call order.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager

import com.pax.poslink.fullIntegration.AuthorizeCard
import com.pax.poslink.fullIntegration.CompleteOnlineEMV
import com.pax.poslink.fullIntegration.InputAccount
import com.pax.poslink.fullIntegration.TerminalConfiguration

import io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface
import io.mpos.accessories.pax.poslink.api.model.PosLinkAuthorizationResponse
import io.mpos.accessories.pax.poslink.api.model.PosLinkPinPadType
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionStatus
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds PaxPosLink SDK full-integration request objects.
 */
internal object PaxPosLinkRequestBuilder {

    /**
     * Each card entry flag follows the interfaces set: contactless follows NFC, contact chip
     * follows ICC and swipe follows MAGSTRIPE. An empty set turns all three off and leaves manual
     * entry, which is always flagged true, as the remaining mode. The transaction type is RETURN
     * for refunds and SALE otherwise. The amount and cashback written here are fixed values, and
     * buildFullInputAccountRequest overwrites both.
     */
    fun buildInputAccountRequest(
        interfaces: Set<PosLinkActiveInterface>,
        isRefund: Boolean,
        extendedPinEntryWindow: Boolean,
        tdol: String
    ): InputAccount.InputAccountRequest {
        val request = InputAccount.InputAccountRequest()
        request.setEdcType("CREDIT")
        request.setTransType(if (isRefund) "RETURN" else "SALE")
        request.setAmount("1")
        request.setCashBackAmt("0")

        // Card entry modes follow the active interfaces
        request.setContactlessEntryFlag(ReflectiveObjectFormatter.toFlag(interfaces.contains(PosLinkActiveInterface.NFC)))
        request.setContactEMVEntryFlag(ReflectiveObjectFormatter.toFlag(interfaces.contains(PosLinkActiveInterface.ICC)))
        request.setMagneticSwipeEntryFlag(ReflectiveObjectFormatter.toFlag(interfaces.contains(PosLinkActiveInterface.MAGSTRIPE)))
        request.setFallbackSwipeEntryFlag(ReflectiveObjectFormatter.toFlag(false))
        request.setManualEntryFlag(ReflectiveObjectFormatter.toFlag(true))
        request.setExpiryDatePrompt(ReflectiveObjectFormatter.toFlag(true))
        request.setCVVPrompt(ReflectiveObjectFormatter.toFlag(true))
        request.setZipPrompt(ReflectiveObjectFormatter.toFlag(false))

        request.setKeySLot("1")
        request.setEncryptionFlag(ReflectiveObjectFormatter.toFlag(true))
        request.setTrackDataSentinel(ReflectiveObjectFormatter.toFlag(true))
        request.setPaddingChar("0")
        request.setTagList(tdol)

        // Base timeout of 1200, extended by 300 when extendedPinEntryWindow is true
        val baseTimeout = 1200
        val extendedTimeout = 300
        // The timeout is 1200, or 1500 when extendedPinEntryWindow is true.
        request.setTimeOut(baseTimeout + if (extendedPinEntryWindow) extendedTimeout else 0)
        return request
    }

    /**
     * Takes the entry flags, tag list and timeout from buildInputAccountRequest and then replaces
     * its fixed amount and cashback with the caller's values. That replacement must come after the
     * base call, because the base always writes its own amounts. The terminal configuration then
     * gets the optional zero CVM limit, followed by currency, date, time and kernel selection.
     */
    fun buildFullInputAccountRequest(
        transactionAmount: String,
        cashbackAmount: String,
        currencyCode: String,
        currencyExponent: String,
        transactionDateMillis: Long,
        allowNoPinSignatureScenario: Boolean,
        forceZeroCvmLimit: Boolean,
        interfaces: Set<PosLinkActiveInterface>,
        isRefund: Boolean,
        extendedPinEntryWindow: Boolean,
        tdol: String
    ): InputAccount.InputAccountRequest {
        val request = buildInputAccountRequest(
            interfaces = interfaces,
            isRefund = isRefund,
            extendedPinEntryWindow = extendedPinEntryWindow,
            tdol = tdol
        )
        request.setAmount(transactionAmount)
        request.setCashBackAmt(cashbackAmount)
        val terminalConfiguration = request.getTerminalConfiguration()
        applyCvmLimit(forceZeroCvmLimit, terminalConfiguration)
        applyCurrencyAndDateTime(
            currencyCode = currencyCode,
            currencyExponent = currencyExponent,
            transactionDateMillis = transactionDateMillis,
            allowNoPinSignatureScenario = allowNoPinSignatureScenario,
            terminalConfiguration = request.getTerminalConfiguration(),
        )
        return request
    }

    /**
     * Currency code and exponent are written as given. Date and time both come from the same
     * timestamp, so the two fields describe one instant. The EMV kernel selection is set to
     * CvmMode.ALL only when allowNoPinSignatureScenario is true; otherwise this method leaves that
     * field untouched.
     */
    fun applyCurrencyAndDateTime(
        currencyCode: String,
        currencyExponent: String,
        transactionDateMillis: Long,
        allowNoPinSignatureScenario: Boolean,
        terminalConfiguration: TerminalConfiguration
    ) {
        terminalConfiguration.setCurrencyCode(currencyCode)
        terminalConfiguration.setCurrencyExponent(currencyExponent)
        terminalConfiguration.setTransactionDate(formatDate(transactionDateMillis))
        terminalConfiguration.setTransactionTime(formatTime(transactionDateMillis))
        if (allowNoPinSignatureScenario) {
            terminalConfiguration.setEmvKernelConfigurationSelection(CvmMode.ALL.codeText)
        }
    }

    /**
     * The online result code comes from mapOnlineResultCode and the response code passes through
     * unchanged. Null issuer authentication data or issuer scripts are sent as empty strings
     * instead of null.
     */
    fun buildCompleteOnlineEmvRequest(
        authorizationResponse: PosLinkAuthorizationResponse,
        hasTransactionResult: Boolean,
        transactionStatus: PosLinkTransactionStatus,
        tdol: String
    ): CompleteOnlineEMV.CompleteOnlineEMVRequest {
        val request = CompleteOnlineEMV.CompleteOnlineEMVRequest()
        request.setOnlineAuthorizationResult(mapOnlineResultCode(hasTransactionResult, transactionStatus))
        request.setResponseCode(authorizationResponse.responseCode)
        request.setIssuerAuthenticationData(authorizationResponse.issuerAuthenticationData.nullToEmpty())
        request.setIssuerScript1(authorizationResponse.issuerScript1.nullToEmpty())
        request.setIssuerScript2(authorizationResponse.issuerScript2.nullToEmpty())
        request.setTagList(tdol)
        return request
    }

    /**
     * Builds a credit SALE with chip, contactless, swipe and fallback entry off, and manual entry
     * with expiry, CVV and ZIP prompts on. It accepts account lengths from 12 to 19, and it writes
     * the raw "0" and "1" strings instead of calling toFlag.
     */
    fun buildDefaultInputAccountRequest(tdol: String): InputAccount.InputAccountRequest {
        val request = InputAccount.InputAccountRequest()
        request.setEdcType("CREDIT")
        request.setTransType("SALE")
        request.setCashBackAmt("0")
        request.setContactlessEntryFlag("0")
        request.setContactEMVEntryFlag("0")
        request.setMagneticSwipeEntryFlag("0")
        request.setFallbackSwipeEntryFlag("0")
        request.setManualEntryFlag("1")
        request.setExpiryDatePrompt("1")
        request.setCVVPrompt("1")
        request.setZipPrompt("1")
        request.setKeySLot("1")
        request.setEncryptionFlag("1")
        request.setTrackDataSentinel("1")
        request.setPaddingChar("0")
        request.setAmount("4100")
        request.setTagList(tdol)

        request.setTimeOut(1200)
        request.setMinAccountLength(12)
        request.setMaxAccountLength(19)
        return request
    }

    /**
     * Gift entry allows manual keying only, with the expiry, CVV and ZIP prompts all flagged
     * false. Only the maximum account length of 19 is set; no minimum is set here.
     */
    fun buildGiftInputAccountRequest(
        transactionType: PosLinkTransactionType,
        tdol: String
    ): InputAccount.InputAccountRequest {
        val request = InputAccount.InputAccountRequest()
        request.setEdcType("GIFT")
        request.setTransType(mapGiftTransactionType(transactionType))
        request.setCashBackAmt("0")
        request.setContactlessEntryFlag("0")
        request.setContactEMVEntryFlag("0")
        request.setMagneticSwipeEntryFlag("0")
        request.setFallbackSwipeEntryFlag("0")
        request.setManualEntryFlag(ReflectiveObjectFormatter.toFlag(true))
        request.setExpiryDatePrompt(ReflectiveObjectFormatter.toFlag(false))
        request.setCVVPrompt(ReflectiveObjectFormatter.toFlag(false))
        request.setZipPrompt(ReflectiveObjectFormatter.toFlag(false))
        request.setKeySLot("1")
        request.setEncryptionFlag(ReflectiveObjectFormatter.toFlag(true))
        request.setTrackDataSentinel(ReflectiveObjectFormatter.toFlag(true))
        request.setPaddingChar("0")
        request.setAmount("4100")
        request.setTagList(tdol)

        request.setTimeOut(1200)
        request.setMaxAccountLength(19)
        return request
    }

    /**
     * EBT entry matches the gift builder except that the expiry prompt is on and the account
     * length is bounded to 12 through 19.
     */
    fun buildEbtInputAccountRequest(
        transactionType: PosLinkTransactionType,
        tdol: String
    ): InputAccount.InputAccountRequest {
        val request = InputAccount.InputAccountRequest()
        request.setEdcType("EBT")
        request.setTransType(mapEbtTransactionType(transactionType))
        request.setCashBackAmt("0")
        request.setContactlessEntryFlag("0")
        request.setContactEMVEntryFlag("0")
        request.setMagneticSwipeEntryFlag("0")
        request.setFallbackSwipeEntryFlag("0")
        request.setManualEntryFlag(ReflectiveObjectFormatter.toFlag(true))
        request.setExpiryDatePrompt(ReflectiveObjectFormatter.toFlag(true))
        request.setCVVPrompt(ReflectiveObjectFormatter.toFlag(false))
        request.setZipPrompt(ReflectiveObjectFormatter.toFlag(false))
        request.setKeySLot("1")
        request.setEncryptionFlag(ReflectiveObjectFormatter.toFlag(true))
        request.setTrackDataSentinel(ReflectiveObjectFormatter.toFlag(true))
        request.setPaddingChar("0")
        request.setAmount("4100")
        request.setTagList(tdol)

        request.setTimeOut(1200)
        request.setMinAccountLength(12)
        request.setMaxAccountLength(19)
        return request
    }

    /**
     * Uses the caller's amounts, PIN-pad type and currency and date settings. The PIN bypass flag
     * is ALLOW_BOTH's code when allowOfflinePinEntry is true and DISALLOW's code otherwise. Unlike
     * buildFullInputAccountRequest, this method never calls applyCvmLimit. The timeout arithmetic
     * matches buildInputAccountRequest: 1200, or 1500 with the extended window.
     */
    fun buildAuthorizeCardRequest(
        transactionAmount: String,
        cashbackAmount: String,
        extendedPinEntryWindow: Boolean,
        allowOfflinePinEntry: Boolean,
        currencyCode: String,
        currencyExponent: String,
        transactionDateMillis: Long,
        allowNoPinSignatureScenario: Boolean,
        tdol: String,
        pinPadType: PosLinkPinPadType
    ): AuthorizeCard.AuthorizeRequest {
        val request = AuthorizeCard.AuthorizeRequest()
        request.setAmount(transactionAmount)
        request.setMerchantDecision("0")
        request.setCashBackAmt(cashbackAmount)
        request.setPinBypassFlag(
            if (allowOfflinePinEntry) {
                OfflineAuthMode.ALLOW_BOTH.code
            } else {
                OfflineAuthMode.DISALLOW.code
            }
        )

        request.setKeySlot("2")

        request.setPinAlgorithm("1")
        request.setPinEncryptionType("1")
        request.setTagList(tdol)

        // Base timeout of 1200, extended by 300 when extendedPinEntryWindow is true
        val baseTimeout = 1200
        val extendedTimeout = 300
        request.setTimeOut(baseTimeout + if (extendedPinEntryWindow) extendedTimeout else 0)
        val terminalConfiguration = request.getTerminalConfiguration()
        applyCurrencyAndDateTime(
            currencyCode = currencyCode,
            currencyExponent = currencyExponent,
            transactionDateMillis = transactionDateMillis,
            allowNoPinSignatureScenario = allowNoPinSignatureScenario,
            terminalConfiguration = terminalConfiguration,
        )
        request.setPinpadType(pinPadType.posLinkType)
        return request
    }

    /**
     * Only buildFullInputAccountRequest calls this method; the authorization request never does.
     */
    private fun applyCvmLimit(
        forceZeroCvmLimit: Boolean,
        configuration: TerminalConfiguration
    ) {
        // With forceZeroCvmLimit set, the CVM limit is forced to "0"; otherwise the
        // configuration default stays unchanged.
        if (forceZeroCvmLimit) {
            configuration.setTransactionCVMLimit("0")
        }
    }

    /**
     * Chooses the accessibility PIN pad when the extended window is requested or a spoken-feedback
     * accessibility service is enabled. For example, false with no such service gives Normal,
     * while true gives AccessibilityMode even when no service is enabled.
     */
    fun selectPinPadType(context: Context, extendedPinEntryWindow: Boolean): PosLinkPinPadType {
        val shouldUseAccessibilityPinPad = extendedPinEntryWindow || isAccessibilityEnabled(context)
        return if (shouldUseAccessibilityPinPad) {
            PosLinkPinPadType.AccessibilityMode
        } else {
            PosLinkPinPadType.Normal
        }
    }

    // Helper methods

    private fun mapOnlineResultCode(hasTransactionResult: Boolean, status: PosLinkTransactionStatus): String {
        // The status is logged before the branch, so it is recorded even when hasTransactionResult
        // is false and the status is ignored.
        logTrace("RequestHelper", "Transaction status: $status")
        // APPROVED or PENDING map to "0", DECLINED maps to "1", and every other status maps to
        // "2". Without a transaction result the code is always "2", so false with APPROVED still
        // gives "2".
        return if (hasTransactionResult) {
            when (status) {
                PosLinkTransactionStatus.PENDING,
                PosLinkTransactionStatus.APPROVED -> "0"
                PosLinkTransactionStatus.DECLINED -> "1"
                else -> "2"
            }
        } else {
            "2"
        }
    }

    private fun mapGiftTransactionType(type: PosLinkTransactionType): String {
        // For example, BALANCE_INQUIRY becomes "INQUIRY". Any type without a mapping, such as
        // REFUND, falls back to "SALE".
        return when (type) {
            PosLinkTransactionType.CHARGE -> "SALE"
            PosLinkTransactionType.CASHOUT -> "CASHOUT"
            PosLinkTransactionType.ACTIVATION -> "ACTIVATE"
            PosLinkTransactionType.BALANCE_INQUIRY -> "INQUIRY"
            else -> "SALE"
        }
    }

    private fun mapEbtTransactionType(type: PosLinkTransactionType): String {
        // Only REFUND changes the default: it becomes "RETURN", and every other type is sent as
        // "SALE".
        return when (type) {
            PosLinkTransactionType.CHARGE -> "SALE"
            PosLinkTransactionType.REFUND -> "RETURN"
            else -> "SALE"
        }
    }

    /**
     * Turns a missing issuer value into an empty string so that no null reaches the request.
     */
    private fun String?.nullToEmpty(): String {
        return this ?: ""
    }

    /**
     * Produces six characters: two-digit year, month and day, in the device's default time zone.
     * Creating a new SimpleDateFormat on each call means no instance is shared across calls, which
     * matters because SimpleDateFormat is not thread-safe.
     */
    private fun formatDate(timestampMillis: Long): String = SimpleDateFormat("yyMMdd", Locale.UK).format(Date(timestampMillis))

    /**
     * Uses 24-hour time, so 14:05:09 becomes "140509".
     */
    private fun formatTime(timestampMillis: Long): String = SimpleDateFormat("HHmmss", Locale.UK).format(Date(timestampMillis))

    /**
     * Returns false when the accessibility service is unavailable or disabled. Otherwise it
     * returns true only if at least one enabled service gives spoken feedback, so accessibility
     * services of other kinds never switch the PIN pad.
     */
    private fun isAccessibilityEnabled(context: Context): Boolean {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
                ?: return false
        if (!accessibilityManager.isEnabled) {
            return false
        }

        val enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_SPOKEN,
        )
        return enabledServices.isNotEmpty()
    }
}
