/*
 * Stage prompts for account input; PosLinkInputAccountStageManager implements them, and
 * toPosLinkType adapts them to the SDK callback.
 */
package io.mpos.accessories.pax.poslink.api

interface PosLinkInputAccountCallback {
  fun onInputAccountStart()

  fun onSelectEMVApp(list: List<String>)

  fun onProcessing(code: String?, msg: String?)

  fun onEnterExpiryDate()

  fun onEnterZip()

  fun onEnterCVV()

  fun onWarnRemoveCard()

}
