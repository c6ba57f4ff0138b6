/*
 * Runs the account input stages of a PosLink transaction. The SDK calls the
 * PosLinkInputAccountCallback methods, and each one answers through the shared proxy's
 * inputAccountInstance, tagging failures with a PinEntryFailureCallback for that stage. Card
 * events and EMV app lists go up to abstract methods that a subclass supplies. The subclass
 * answers an app choice through onAppSelected or cancels through onAborted, and every step is
 * logged.
 */
package io.mpos.accessories.pax.poslink.api

import io.mpos.accessories.pax.poslink.api.model.PosLinkContactlessIndicatorState
import io.mpos.accessories.pax.poslink.obfuscated.AppLogger
import io.mpos.accessories.pax.poslink.obfuscated.PinEntryFailureCallback
import io.mpos.accessories.pax.poslink.obfuscated.PinRequestType
import io.mpos.accessories.pax.poslink.obfuscated.PosLinkProxy

abstract class PosLinkInputAccountStageManager : PosLinkInputAccountCallback {

  companion object {
    private const val TAG = "PosLinkInputAccountStageManager"

  }

  abstract fun fallbackToSwipe()
  abstract fun selectEMVApp(list: List<String>)
  abstract fun onCardEvent(contactlessIndicatorState: PosLinkContactlessIndicatorState?)

  /**
   * One proxy per manager; every stage handler uses its inputAccountInstance.
   */
  private val pax = PosLinkProxy()

  override fun onInputAccountStart() {
    AppLogger.log(TAG,"Stage!onInputAccountStart")
    // Events arrive as strings. FALLBACK_SWIPE switches to swipe, and any other event is mapped to
    // an indicator state, which is null for unknown events.
    pax.inputAccountInstance.handleInputAccount(PinEntryFailureCallback(PinRequestType.Start)) { event ->
      AppLogger.log(TAG,"onInputAccountStart:onEvent($event)")
      if (event == "FALLBACK_SWIPE"){
        fallbackToSwipe()
      }else { onCardEvent(event.toContactlessIndicator()) }
    }
  }

  override fun onSelectEMVApp(list: List<String>){
    AppLogger.log(TAG,"Stage!onSelectEMVApp($list)")
    selectEMVApp(list)
  }

  override fun onProcessing(code: String?, msg: String?) {
    AppLogger.log(TAG,"Stage!onProcessing($code,$msg)")
    // The incoming code and message, and any later updates, are only logged here.
    pax.inputAccountInstance.handleProcessing({ updateCode, updateMsg -> AppLogger.log(TAG, "onProcessing:onUpdate($updateCode,$updateMsg)") },
      PinEntryFailureCallback(PinRequestType.Processing))
  }

  override fun onEnterExpiryDate() {
    AppLogger.log(TAG,"Stage!onEnterExpiryDate")
    pax.inputAccountInstance.handleInputExpiry("", PinEntryFailureCallback(PinRequestType.EnterExpiryDate))
  }

  override fun onEnterZip() {
    AppLogger.log(TAG,"Stage!onEnterZip")
    pax.inputAccountInstance.handleInputZip("", PinEntryFailureCallback(PinRequestType.EnterZip))
  }

  override fun onEnterCVV() {
    AppLogger.log(TAG,"Stage!onEnterCVV")
    pax.inputAccountInstance.handleInputCVV("", PinEntryFailureCallback(PinRequestType.EnterCVV))
  }

  override fun onWarnRemoveCard() {
    AppLogger.log(TAG,"Stage!onWarnRemoveCard")
    pax.inputAccountInstance.handleWarnRemoveCard(PinEntryFailureCallback(PinRequestType.WarnRemoveCard))
  }




  fun onAborted(reason: String) {
    // The Boolean result is only logged, so a failed abort is not reported to the caller.
    val result = pax.inputAccountInstance.abort()
    AppLogger.log(TAG,"Abort($reason) ${if (result) "succeeded" else "FAILED"}")
  }

  fun onAppSelected(app: String) {
    pax.inputAccountInstance.handleSelectEMVApp(app, PinEntryFailureCallback(PinRequestType.SelectEMVApp))
  }
}
