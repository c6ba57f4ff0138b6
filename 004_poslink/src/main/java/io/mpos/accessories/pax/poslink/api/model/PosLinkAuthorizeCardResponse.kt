/*
 * Carries a card authorization result: hex EMV data (nullable), PIN block, KSN, authorization
 * result, PIN bypass flag, optional CVM and loggable result fields.
 */
package io.mpos.accessories.pax.poslink.api.model

data class PosLinkAuthorizeCardResponse(
        val emvData: String?, // HexString
        val pinBlock: String, // HexString
        val ksn: String, // HexString
        val authorizationResult: String,
        val pinBypassStatus: Boolean,
        val cvm: String?,
        override val resultCode: String?,
        override val resultTxt: String?
) : PosLinkLoggableResponse
