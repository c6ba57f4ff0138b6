/*
 * Combines card, EMV and entry mode details; the cvm, result code and text may be null.
 */
package io.mpos.accessories.pax.poslink.api.model

data class PosLinkTransactionResponse(
    val cardDetails: CardDetails,
    val emvDetails: EmvDetails,
    val entryMode: PosLinkEntryMode,
    val cvm: String?,
    override val resultCode: String?,
    override val resultTxt: String?,
) : PosLinkLoggableResponse
