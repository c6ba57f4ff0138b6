/*
 * Gives the rest of the program one entry point to the PAX PosLink library. It sets up the
 * library's logging, builds printers, formatters, keyboard layouts, config updaters, version
 * collectors and the transaction-step handlers behind the api interfaces, and makes a few
 * device-level library calls directly. Most factories take a PosLinkCommSettingsWrapper, so one
 * instance from createPosLinkCommSettingsWrapper can be handed to many handlers. The
 * start-transaction and detect-card factories also receive startLock and endUnlock lambdas, which
 * they pass unchanged to the handlers they build.
 */
package io.mpos.accessories.pax.poslink

import android.content.Context
import com.pax.poslink.LogSetting
import com.pax.poslink.fullIntegration.InputAccount
import com.pax.poslink.peripheries.DeviceModel
import com.pax.poslink.peripheries.MiscSettings
import com.pax.poslink.util.LogStaticWrapper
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
import io.mpos.accessories.pax.poslink.obfuscated.AppLogger
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkStartTransactionHandlerImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkVersionCollectorImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkMotoInteractionImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkOnlineAuthorizedHandlerImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkLogger
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkCommSettings
import io.mpos.accessories.pax.poslink.obfuscated.PrintFormatterWrapper
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkConfigUpdaterImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkPrinterImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkDetectCardHandlerImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkRemoveCardHandlerImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkRequestPinHandlerImpl
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkKeyboardLayout
import io.mpos.accessories.pax.poslink.obfuscated.InputAccountEbtInteraction

/**
 * Holds no state of its own: every member either constructs a new object or calls straight into
 * the library, so calls can be repeated freely.
 */
object PosLinkApiWrapper {
    @JvmStatic
    fun installLogger(context: Context, debug: Boolean) {
        // In debug mode the library writes DEBUG-level logs under the app's files directory, with
        // the day count passed as the string "10", and its log calls are also routed to
        // PosLinkLogger.
        if (debug) {
            //enable detailed logs of POSLink lib by setting the path

            LogSetting.setOutputPath(context.filesDir.absolutePath)
            LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG)
            LogSetting.setLogDays("10")
            LogSetting.setLogMode(true)

            // A failure to attach PosLinkLogger is caught and logged, so the library's own file
            // logging stays on and installLogger does not throw.
            try {
                LogStaticWrapper.setLogImpl(PosLinkLogger())
            } catch (e: Exception) {
                AppLogger.error("PaxUtils", "Failed to attach our logging system.", e)
            }
        } else {
            // Library logging is switched off, but the output path is still set when filesDir is
            // non-null; when it is null, no path is set.
            LogSetting.setLogMode(false)
            context.filesDir?.let {
                LogSetting.setOutputPath(it.absolutePath)
            }
        }
    }

    /**
     * Each factory below returns a new instance on every call; none is cached here.
     */
    fun createPrinter(context: Context): PosLinkPrinter = PosLinkPrinterImpl(context)

    fun createPrinterFormatter(): PosLinkPrinterFormatter = PrintFormatterWrapper()

    fun createKeyboardLayoutManager(context: Context): PosLinkKeyboardLayoutManager = PosLinkKeyboardLayout(context)

    /**
     * The timeout stays a String and is passed to PosLinkCommSettings unparsed.
     */
    fun createPosLinkCommSettingsWrapper(commTimeout: String): PosLinkCommSettingsWrapper = PosLinkCommSettings(commTimeout)

    fun createConfigUpdater(context: Context, commSettingWrapper: PosLinkCommSettingsWrapper): PosLinkConfigUpdater {
        return PosLinkConfigUpdaterImpl(context, commSettingWrapper)
    }

    fun createVersionCollector(context: Context, commSettingWrapper: PosLinkCommSettingsWrapper): PosLinkVersionCollector {
        return PosLinkVersionCollectorImpl(context, commSettingWrapper)
    }

    /**
     * Amounts, currency code and exponent are taken as Strings and passed on without parsing or
     * validation.
     */
    fun createPosLinkStartTransactionHandler(context: Context,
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
                                             startLock: () -> (Unit),
                                             endUnlock: () -> (Unit)): PosLinkStartTransactionHandler {
        // Arguments go positionally in declared order, and several neighbours share a type (four
        // Strings, three Booleans), so a swap such as forceEnableOnlinePin with forceZeroCvmLimit
        // would still compile but change behaviour.
        return PosLinkStartTransactionHandlerImpl(context,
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
                endUnlock)
    }

    /**
     * Like the start-transaction factory, this passes startLock and endUnlock through unchanged,
     * along with the active interfaces and tdol.
     */
    fun createDetectCardHandler(context: Context,
                                commSettingsWrapper: PosLinkCommSettingsWrapper,
                                interfaces: Set<PosLinkActiveInterface>,
                                isRnibEnabled: Boolean,
                                tdol: String,
                                startLock: () -> (Unit),
                                endUnlock: () -> (Unit)): PosLinkDetectCardHandler {

        return PosLinkDetectCardHandlerImpl(context,
                commSettingsWrapper,
                interfaces,
                isRnibEnabled,
                tdol,
                startLock,
                endUnlock)
    }

    /**
     * Needs only Context and the shared comm settings, like the PIN and online-authorized handlers
     * below.
     */
    fun createRemoveCardHandler(context: Context,
                                commSettingsWrapper: PosLinkCommSettingsWrapper): PosLinkRemoveCardHandler {
        return PosLinkRemoveCardHandlerImpl(context,
                commSettingsWrapper)
    }

    fun createPosLinkRequestPinHandler(context: Context,
                                       commSettingsWrapper: PosLinkCommSettingsWrapper): PosLinkRequestPinHandler {
        return PosLinkRequestPinHandlerImpl(context, commSettingsWrapper)
    }

    fun createPosLinkOnlineAuthorizedHandler(context: Context,
                                             commSettingsWrapper: PosLinkCommSettingsWrapper): PosLinkOnlineAuthorizedHandler {
        return PosLinkOnlineAuthorizedHandlerImpl(context, commSettingsWrapper)
    }

    /**
     * The MOTO and EBT interactions take only comm settings and no Context.
     */
    fun createPosLinkMotoInteraction(commSettingsWrapper: PosLinkCommSettingsWrapper): PosLinkMotoInteraction = PosLinkMotoInteractionImpl(commSettingsWrapper)

    fun createPosLinkEbtInteraction(commSettingsWrapper: PosLinkCommSettingsWrapper): PosLinkEbtInteraction = InputAccountEbtInteraction(commSettingsWrapper)

    /**
     * Reads the device serial directly from the library's DeviceModel.
     */
    fun getSerialNumber(context: Context): String {
        return DeviceModel.getSN(context)
    }

    /**
     * Aborts only the InputAccount singleton; the AuthorizeCard and GetPINBlock singletons used by
     * the PIN proxies are not touched here.
     */
    fun forceAbort() {
        InputAccount.getInstance().abort()
    }

    /**
     * Each of the four bar settings gets !enable: enable=true hides and disables both the
     * navigation bar and the status bar, and false shows and enables them all.
     */
    fun setKioskMode(context: Context, enable: Boolean) {
        MiscSettings.setNavigationBarEnable(context, !enable)
        MiscSettings.setNavigationBarVisible(context, !enable)
        MiscSettings.setStatusBarEnable(context, !enable)
        MiscSettings.setStatusBarVisible(context, !enable)
    }

    /**
     * Returns true if any one of the four flags is off. For example, with only the status bar
     * hidden, the result is true even though setKioskMode(true) was never called.
     */
    fun isKioskMode(context: Context): Boolean {
        return !(MiscSettings.isNavigationBarVisible(context)
                && MiscSettings.isNavigationBarEnable(context)
                && MiscSettings.isStatusBarEnable(context)
                && MiscSettings.isStatusBarVisible(context))
    }
}
