/*
 * Receives the end of a MOTO interaction: card details or abort.
 */
package io.mpos.accessories.pax.poslink.api

import io.mpos.accessories.pax.poslink.api.model.PosLinkMotoCardDetails

interface PosLinkMotoFinishCallback {
  fun onFinish(result: PosLinkMotoCardDetails)
  fun onAborted()
}
