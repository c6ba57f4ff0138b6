/*
 * Bundles detected card details, EMV details and entry mode with the loggable result code and
 * text.
 */
package io.mpos.accessories.pax.poslink.api.model

data class PosLinkDetectCardResponse(
        val cardDetails: CardDetails,
        val emvDetails: EmvDetails,
        val entryMode: PosLinkEntryMode,
        override val resultCode: String?,
        override val resultTxt: String?
) : PosLinkLoggableResponse
