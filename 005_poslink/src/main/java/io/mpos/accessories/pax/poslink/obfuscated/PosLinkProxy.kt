/*
 * Routes the POSLink full-integration steps through one place that trace-logs each request before
 * calling the library's static entry point. The steps are input account, authorize, complete
 * online EMV, get PIN block and remove card. The asynchronous steps report through the
 * BasePOSLinkCallback and the stage callback they are given, while completeOnlineEmv returns its
 * response directly. Only inputAccount brackets its call with caller-supplied lock and unlock
 * functions. The proxy also holds the RemoveCard instance that RemoveCardStageManager fetches
 * through getRemoveCard to answer a remove-card warning.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context

import com.pax.poslink.CommSetting
import com.pax.poslink.aidl.BasePOSLinkCallback
import com.pax.poslink.fullIntegration.AuthorizeCard
import com.pax.poslink.fullIntegration.CompleteOnlineEMV
import com.pax.poslink.fullIntegration.GetPINBlock
import com.pax.poslink.fullIntegration.InputAccount
import com.pax.poslink.fullIntegration.RemoveCard

class PosLinkProxy : RemoveCardProvider {

    val inputAccount: InputAccount = InputAccount.getInstance()
    /**
     * Handed out by getRemoveCard, so the remove-card warning is answered on this instance.
     */
    private val removeCard = RemoveCard.getInstance()

    fun inputAccount(context: Context,
                     request: InputAccount.InputAccountRequest,
                     commSetting: CommSetting,
                     finishAdapter: BasePOSLinkCallback<InputAccount.InputAccountResponse>,
                     stageManager: InputAccount.InputAccountCallback,
                     startLock: () -> Unit,
                     endUnlock: () -> Unit) {
        // Taken before the PAX call; endUnlock runs from the completion callback, or from the
        // catch when starting fails.
        startLock()
        try {
            logTrace("PosLinkProxy", "inputAccount: ${ReflectiveObjectFormatter.formatObject(request)}")
            logTrace("PosLinkProxy", "\"TerminalConfiguration\":${ReflectiveObjectFormatter.formatObject(request.terminalConfiguration)}")
            // The lambda routes completion through finishInputAccount, so the lock is released
            // before the caller's adapter sees the response.
            InputAccount.inputAccountWithEMV(context, request, commSetting, { response: InputAccount.InputAccountResponse ->
                finishInputAccount(endUnlock, finishAdapter, response)
            }, stageManager)
        } catch (exception: Exception) {
            // Releases the lock so that a failure while logging or starting does not leave it
            // held. The exception is then rethrown wrapped with a message, and the caller must
            // still handle it.
            endUnlock()
            throw RuntimeException("Input account failed", exception)
        }
    }

    fun authorizeCard(context: Context, request: AuthorizeCard.AuthorizeRequest, commSetting: CommSetting, finishAdapter: BasePOSLinkCallback<AuthorizeCard.AuthorizeResponse>, stageManager: AuthorizeCard.AuthorizeCallback) {
        // Unlike the other steps, this log formats the request wrapped in an array.
        logTrace("PosLinkProxy", "authorize: ${ReflectiveObjectFormatter.formatObject(arrayOf(request))}")
        logTrace("PosLinkProxy", "\"TerminalConfiguration\":${ReflectiveObjectFormatter.formatObject(request.terminalConfiguration)}")
        AuthorizeCard.authorize(context, request, commSetting, finishAdapter, stageManager)
    }

    fun completeOnlineEmv(context: Context, request: CompleteOnlineEMV.CompleteOnlineEMVRequest, commSetting: CommSetting): CompleteOnlineEMV.CompleteOnlineEMVResponse {
        logTrace("PosLinkProxy", "completeOnline: ${ReflectiveObjectFormatter.formatObject(request)}")
        // The response comes back from this call directly. The !! turns a null response into a
        // NullPointerException thrown to the caller.
        val response = CompleteOnlineEMV.completeOnlineEMV(context, request, commSetting)!!
        logTrace("PosLinkProxy", "completeOnline: ${ReflectiveObjectFormatter.formatResponse(response)}")
        return response
    }

    fun removeCard(context: Context, request: RemoveCard.RemoveCardRequest, commSetting: CommSetting, finishAdapter: BasePOSLinkCallback<RemoveCard.RemoveCardResponse>, removeCardCallback: RemoveCard.RemoveCardCallback) {
        logTrace("PosLinkProxy", "removeCard: ${ReflectiveObjectFormatter.formatObject(request)}")
        RemoveCard.removeCard(context, request, commSetting, finishAdapter, removeCardCallback)
    }

    fun getPinBlock(context: Context, request: GetPINBlock.GetPINBlockRequest, commSetting: CommSetting, finishAdapter: BasePOSLinkCallback<GetPINBlock.GetPINBlockResponse>, stageManager: GetPINBlock.GetPINBlockCallback) {
        // The request carries the card number, so card-number-like digit runs are masked.
        logTrace("PosLinkProxy", "getPINBlock: ${LuhnMasker.maskLuhnNumbers(ReflectiveObjectFormatter.formatObject(request))}")
        GetPINBlock.getPinBlock(context, request, commSetting, finishAdapter, stageManager)
    }

    override fun getRemoveCard(): RemoveCard = removeCard

    companion object {

        /**
         * Unlock comes before onFinish, so the lock is already free if the adapter starts the next
         * step or throws.
         */
        private fun finishInputAccount(endUnlock: () -> Unit, finishAdapter: BasePOSLinkCallback<InputAccount.InputAccountResponse>, inputAccountResponse: InputAccount.InputAccountResponse) {
            endUnlock()
            finishAdapter.onFinish(inputAccountResponse)
        }
    }
}
