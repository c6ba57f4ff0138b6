/*
 * Adapts a PosLinkInputAccountCallback into the PosLink SDK's InputAccountCallback, so the SDK can
 * drive the app's stage handlers; every SDK method passes its arguments unchanged to the wrapped
 * receiver.
 */
@file:JvmName("PosLinkInputAccountCallbackKt")

package io.mpos.accessories.pax.poslink.api

import com.pax.poslink.fullIntegration.InputAccount.InputAccountCallback

internal fun PosLinkInputAccountCallback.toPosLinkType(): InputAccountCallback = object : InputAccountCallback {

  // The this@toPosLinkType label is required because, inside the object, an unqualified call would
  // hit this override itself and recurse.
  override fun onInputAccountStart() = this@toPosLinkType.onInputAccountStart()

  override fun onEnterExpiryDate() = this@toPosLinkType.onEnterExpiryDate()

  override fun onEnterZip() = this@toPosLinkType.onEnterZip()

  override fun onEnterCVV() = this@toPosLinkType.onEnterCVV()

  override fun onSelectEMVApp(apps: List<String>) = this@toPosLinkType.onSelectEMVApp(apps)

  override fun onProcessing(code: String?, msg: String?) = this@toPosLinkType.onProcessing(code, msg)

  override fun onWarnRemoveCard() = this@toPosLinkType.onWarnRemoveCard()
}
