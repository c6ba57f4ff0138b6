/*
 * Declares how a caller drives MOTO card entry: start registers one callback for stage prompts and
 * one for the final card details or abort, and the remaining methods feed card number, expiry, CVV
 * and zip input, each reporting through PosLinkMotoStepCallback.
 */
package io.mpos.accessories.pax.poslink.api

import android.content.Context
import io.mpos.accessories.pax.poslink.api.model.PosLinkScreenCoordinates
import io.mpos.accessories.pax.poslink.api.model.PosLinkSecureFieldUiConfiguration
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionType
import io.mpos.accessories.pax.poslink.api.model.PosLinkWorkflowType

interface PosLinkMotoInteraction {

  /**
   * Updates the secure field UI configuration.
   */
  fun updateSecureFieldUiConfiguration(configuration: PosLinkSecureFieldUiConfiguration)

  /**
   * Starts the MOTO interaction.
   */
  fun start(
    context: Context,
    workflowType: PosLinkWorkflowType,
    transactionType: PosLinkTransactionType,
    tdol: String,
    motoInteractionCallback: PosLinkMotoInteractionCallback,
    motoFinishCallback: PosLinkMotoFinishCallback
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

  /**
   * Only this finish step yields a String result; the other steps yield Unit.
   */
  fun finishEnterCardNumber(callback: PosLinkMotoStepCallback<String>)

  fun setExpiryDate(month: Int, year: Int, callback: PosLinkMotoStepCallback<Unit>)

  fun startEnterCvv(
    screenCoordinates: PosLinkScreenCoordinates, inputWatcher: PosLinkMotoSecureInputWatcher
  )

  fun finishEnterCvv(callback: PosLinkMotoStepCallback<Unit>)

  fun finishZipInput(callback: PosLinkMotoStepCallback<Unit>)

  fun abort()
}
