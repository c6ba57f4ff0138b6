/*
 * MOTO stage prompts, with the same seven methods as PosLinkInputAccountCallback, declared
 * separately.
 */
package io.mpos.accessories.pax.poslink.api

interface PosLinkMotoInteractionCallback {

  fun onInputAccountStart()
  fun onEnterExpiryDate()
  fun onEnterZip()
  fun onEnterCVV()

  fun onSelectEMVApp(apps: List<String>)
  fun onProcessing(code: String?, msg: String?)
  fun onWarnRemoveCard()
}
