/*
 * Gives callers one object through which they obtain the PAX PosLink features as the interfaces in
 * the api package. Each create method builds a concrete implementation from its arguments and
 * returns it behind its interface. Most handlers need a PosLinkCommSettingsWrapper, so a caller
 * usually builds one with createPosLinkCommSettingsWrapper first. It then passes that wrapper to
 * the config, version, transaction, card, PIN, MOTO and EBT factories. The remaining members call
 * the PosLink SDK directly to read the serial number, abort account input, and switch or check
 * kiosk mode through the navigation and status bars.
 */
package io.mpos.accessories.pax.poslink

import android.content.Context

import com.pax.poslink.fullIntegration.InputAccount
import com.pax.poslink.peripheries.DeviceModel
import com.pax.poslink.peripheries.MiscSettings

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper
import io.mpos.accessories.pax.poslink.api.PosLinkConfigUpdater
import io.mpos.accessories.pax.poslink.api.PosLinkEbtInteraction
import io.mpos.accessories.pax.poslink.api.PosLinkKeyboardLayoutManager
import io.mpos.accessories.pax.poslink.api.PosLinkMotoInteraction
import io.mpos.accessories.pax.poslink.api.PosLinkPrinter
import io.mpos.accessories.pax.poslink.api.PosLinkPrinterFormatter
import io.mpos.accessories.pax.poslink.api.PosLinkVersionCollector
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkDetectCardHandler
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkOnlineAuthorizedHandler
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkRemoveCardHandler
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkRequestPinHandler
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkStartTransactionHandler
import io.mpos.accessories.pax.poslink.api.model.PosLinkActiveInterface
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkTransactionHandlerImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkCommSettings
import io.mpos.accessories.pax.poslink.obfuscated.PaxDetectCardHandler
import io.mpos.accessories.pax.poslink.obfuscated.PaxConfigUpdater
import io.mpos.accessories.pax.poslink.obfuscated.PaxVersionCollector
import io.mpos.accessories.pax.poslink.obfuscated.PaxEbtInteraction
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkKeyboardLayout
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkMotoInteractionImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkOnlineAuthorizedHandlerImpl
import io.mpos.accessories.pax.poslink.obfuscated.LogInstaller
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkPrintFormatter
import io.mpos.accessories.pax.poslink.obfuscated.PaxPosLinkPrinter
import io.mpos.accessories.pax.poslink.obfuscated.PaxRemoveCardHandler
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkPinBlockHandler

import kotlin.jvm.JvmStatic

object PosLinkApiWrapper {

    @JvmStatic
    fun installLogger(context: Context, debug: Boolean) {
        LogInstaller.configureLogging(context, debug)
    }

    /**
     * Printer, formatter and keyboard layout factories are the only ones that take no comm
     * settings wrapper.
     */
    fun createPrinter(context: Context): PosLinkPrinter = PaxPosLinkPrinter(context)

    fun createPrinterFormatter(): PosLinkPrinterFormatter = PosLinkPrintFormatter()
    fun createKeyboardLayoutManager(context: Context): PosLinkKeyboardLayoutManager = PosLinkKeyboardLayout(context)

    /**
     * The timeout is handed over as the caller's string, with no parsing or range check here.
     */
    fun createPosLinkCommSettingsWrapper(commTimeout: String): PosLinkCommSettingsWrapper =
        PosLinkCommSettings(commTimeout)

    /**
     * The config updater and version collector receive the same context and wrapper the caller
     * passes, so one wrapper can be shared across them.
     */
    fun createConfigUpdater(context: Context, commSettingWrapper: PosLinkCommSettingsWrapper): PosLinkConfigUpdater =
        PaxConfigUpdater(context, commSettingWrapper)

    fun createVersionCollector(context: Context, commSettingWrapper: PosLinkCommSettingsWrapper): PosLinkVersionCollector =
        PaxVersionCollector(context, commSettingWrapper)

    /**
     * Forwards all fifteen arguments unchanged and in declaration order, so a new parameter must
     * be added both to this signature and to the constructor call. Amounts, currency code and
     * exponent stay strings here, and the startLock and endUnlock lambdas are passed through
     * uninvoked.
     */
    fun createPosLinkStartTransactionHandler(
        context: Context,
        commSettingsWrapper: PosLinkCommSettingsWrapper,
        transactionAmount: String,
        cashbackAmount: String,
        currencyCode: String,
        currencyExponent: String,
        createdTimestamp: Long,
        forceEnableOnlinePin: Boolean,
        forceZeroCvmLimit: Boolean,
        isAllowPinBypass: Boolean,
        interfaces: Set<PosLinkActiveInterface>,
        isRefund: Boolean,
        tdol: String,
        startLock: () -> Unit,
        endUnlock: () -> Unit,
    ): PosLinkStartTransactionHandler =
        PosLinkTransactionHandlerImpl(
            context,
            commSettingsWrapper,
            transactionAmount,
            cashbackAmount,
            currencyCode,
            currencyExponent,
            createdTimestamp,
            forceEnableOnlinePin,
            forceZeroCvmLimit,
            isAllowPinBypass,
            interfaces,
            isRefund,
            tdol,
            startLock,
            endUnlock,
        )

    /**
     * Forwards its seven arguments positionally, with the same lock and unlock lambda pair as the
     * transaction handler factory.
     */
    fun createDetectCardHandler(
        context: Context,
        commSettingsWrapper: PosLinkCommSettingsWrapper,
        interfaces: Set<PosLinkActiveInterface>,
        isRnibEnabled: Boolean,
        tdol: String,
        startLock: () -> Unit,
        endUnlock: () -> Unit,
    ): PosLinkDetectCardHandler =
        PaxDetectCardHandler(context, commSettingsWrapper, interfaces, isRnibEnabled, tdol, startLock, endUnlock)

    /**
     * Remove card, PIN and online authorization handlers all take just the context and the shared
     * comm settings wrapper.
     */
    fun createRemoveCardHandler(
        context: Context,
        commSettingsWrapper: PosLinkCommSettingsWrapper,
    ): PosLinkRemoveCardHandler = PaxRemoveCardHandler(context, commSettingsWrapper)

    fun createPosLinkRequestPinHandler(
        context: Context,
        commSettingsWrapper: PosLinkCommSettingsWrapper,
    ): PosLinkRequestPinHandler = PosLinkPinBlockHandler(context, commSettingsWrapper)

    fun createPosLinkOnlineAuthorizedHandler(
        context: Context,
        commSettingsWrapper: PosLinkCommSettingsWrapper,
    ): PosLinkOnlineAuthorizedHandler = PosLinkOnlineAuthorizedHandlerImpl(context, commSettingsWrapper)

    /**
     * MOTO and EBT interactions are built from the comm settings wrapper alone, without a context.
     */
    fun createPosLinkMotoInteraction(
        commSettingsWrapper: PosLinkCommSettingsWrapper,
    ): PosLinkMotoInteraction = PosLinkMotoInteractionImpl(commSettingsWrapper)

    fun createPosLinkEbtInteraction(
        commSettingsWrapper: PosLinkCommSettingsWrapper,
    ): PosLinkEbtInteraction = PaxEbtInteraction(commSettingsWrapper)

    /**
     * Returns whatever DeviceModel.getSN reports for this context, with no caching.
     */
    fun getSerialNumber(context: Context): String = DeviceModel.getSN(context)

    /**
     * Aborts the SDK's InputAccount singleton and discards the result, unlike onAborted in
     * PosLinkInputAccountStageManager, which logs whether the abort succeeded.
     */
    fun forceAbort() {
        InputAccount.getInstance().abort()
    }

    /**
     * Each setter receives the negation of enable, so setKioskMode(ctx, true) passes false four
     * times and disables and hides both bars, navigation bar first and then status bar.
     */
    fun setKioskMode(context: Context, enable: Boolean) {
        MiscSettings.setNavigationBarEnable(context, !enable)
        MiscSettings.setNavigationBarVisible(context, !enable)
        MiscSettings.setStatusBarEnable(context, !enable)
        MiscSettings.setStatusBarVisible(context, !enable)
    }

    /**
     * Reports kiosk mode when any one of the four flags is off, so a partly applied state counts
     * too. For example, a hidden status bar with a fully shown navigation bar still returns true.
     */
    fun isKioskMode(context: Context): Boolean =
        !MiscSettings.isNavigationBarVisible(context) ||
                !MiscSettings.isNavigationBarEnable(context) ||
                !MiscSettings.isStatusBarEnable(context) ||
                !MiscSettings.isStatusBarVisible(context)
}
