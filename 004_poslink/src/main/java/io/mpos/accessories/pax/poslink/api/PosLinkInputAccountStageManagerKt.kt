/*
 * Maps PosLink contactless light status strings to PosLinkContactlessIndicatorState. Both COMPLETE
 * and REMOVE_CARD become COMPLETED, and a null or unlisted string gives null, so callers must
 * accept a null state.
 */
@file:JvmName("PosLinkInputAccountStageManagerKt")

package io.mpos.accessories.pax.poslink.api

import io.mpos.accessories.pax.poslink.api.model.PosLinkContactlessIndicatorState

internal fun String?.toContactlessIndicator() = when (this) {
  "CLSS_LIGHT_STATUS_NOT_READY" -> PosLinkContactlessIndicatorState.OFF
  "CLSS_LIGHT_STATUS_COMPLETE" -> PosLinkContactlessIndicatorState.COMPLETED
  "CLSS_LIGHT_STATUS_IDLE" -> PosLinkContactlessIndicatorState.IDLE
  "CLSS_LIGHT_STATUS_ERROR" -> PosLinkContactlessIndicatorState.ERROR
  "CLSS_LIGHT_STATUS_REMOVE_CARD" -> PosLinkContactlessIndicatorState.COMPLETED
  "CLSS_LIGHT_STATUS_READY_FOR_TXN" -> PosLinkContactlessIndicatorState.WAITING_FOR_CARD
  else -> null
}
