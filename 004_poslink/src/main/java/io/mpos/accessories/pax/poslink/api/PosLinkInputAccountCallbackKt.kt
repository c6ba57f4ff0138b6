@file:JvmName("PosLinkInputAccountCallbackKt")

package io.mpos.accessories.pax.poslink.api

import com.pax.poslink.fullIntegration.InputAccount.InputAccountCallback

/**
 * Adapts this callback to the PosLink SDK type; every SDK call is forwarded unchanged, and the
 * receiver is captured, not copied.
 */
internal fun PosLinkInputAccountCallback.toPosLinkType(): InputAccountCallback = object : InputAccountCallback {

  override fun onInputAccountStart() = this@toPosLinkType.onInputAccountStart()

  override fun onEnterExpiryDate() = this@toPosLinkType.onEnterExpiryDate()

  override fun onEnterZip() = this@toPosLinkType.onEnterZip()

  override fun onEnterCVV() = this@toPosLinkType.onEnterCVV()

  override fun onSelectEMVApp(apps: List<String>) = this@toPosLinkType.onSelectEMVApp(apps)

  // The SDK names its parameters p0 and p1; they are passed on in the same order as code and msg.
  override fun onProcessing(p0: String?, p1: String?) = this@toPosLinkType.onProcessing(p0, p1)

  override fun onWarnRemoveCard() = this@toPosLinkType.onWarnRemoveCard()
}
