/*
 * One MOTO step's outcome: a typed result, or nullable code and message.
 */
package io.mpos.accessories.pax.poslink.api

interface PosLinkMotoStepCallback<T> {
  fun onSuccess(result: T)
  fun onFailure(code: String?, message: String?)
}
