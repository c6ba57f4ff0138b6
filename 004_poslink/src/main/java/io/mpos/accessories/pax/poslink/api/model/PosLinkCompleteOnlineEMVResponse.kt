/*
 * Carries the completed online EMV outcome: optional hex EMV data, authorization result and
 * loggable result fields.
 */
package io.mpos.accessories.pax.poslink.api.model

data class PosLinkCompleteOnlineEMVResponse(
        val emvData: String?, // HexString
        val authorizationResult: String,
        override val resultCode: String?,
        override val resultTxt: String?
) : PosLinkLoggableResponse
