/*
 * Receives the end of an EBT interaction: card details or abort.
 */
package io.mpos.accessories.pax.poslink.api

import io.mpos.accessories.pax.poslink.api.model.PosLinkEbtCardDetails

interface PosLinkEbtFinishCallback {
  fun onFinish(result: PosLinkEbtCardDetails)
  fun onAborted()
}
