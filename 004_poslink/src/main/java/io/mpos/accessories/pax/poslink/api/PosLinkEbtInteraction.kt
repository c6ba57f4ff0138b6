/*
 * Declares how a caller drives EBT card entry: start registers one callback for stage prompts and
 * one for the final card details or abort, while expiry entry and input completion report through
 * PosLinkEbtStepCallback.
 */
package io.mpos.accessories.pax.poslink.api

import android.content.Context
import io.mpos.accessories.pax.poslink.api.model.PosLinkScreenCoordinates
import io.mpos.accessories.pax.poslink.api.model.PosLinkSecureFieldUiConfiguration
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionType
import io.mpos.accessories.pax.poslink.api.model.PosLinkWorkflowType

interface PosLinkEbtInteraction {

  fun updateSecureFieldUiConfiguration(configuration: PosLinkSecureFieldUiConfiguration)

  fun start(
    context: Context,
    workflowType: PosLinkWorkflowType,
    transactionType: PosLinkTransactionType,
    tdol: String,
    ebtInteractionCallback: PosLinkEbtInteractionCallback,
    ebtFinishCallback: PosLinkEbtFinishCallback
  )

  /**
   * The watcher gets a notice per added or deleted character, not the characters themselves.
   */
  fun startEnterCardNumber(
    context: Context,
    screenCoordinates: PosLinkScreenCoordinates,
    inputWatcher: PosLinkMotoSecureInputWatcher,
    imageResource: Int
  )

  fun setExpiryDate(
    month: Int,
    year: Int,
    callback: PosLinkEbtStepCallback<Unit>
  )

  fun finishInput(callback: PosLinkEbtStepCallback<Unit>)

  fun abort()

}
