/*
 * A response holding only a result code and text, both non-null here.
 */
package io.mpos.accessories.pax.poslink.api.model

data class PosLinkRemoveCardResponse(
    override val resultCode: String,
    override val resultTxt: String,
) : PosLinkLoggableResponse
