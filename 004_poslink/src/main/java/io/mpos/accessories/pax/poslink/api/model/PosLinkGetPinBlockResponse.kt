/*
 * Carries a PIN block and its ksn, plus the result code and text used for logging.
 */
package io.mpos.accessories.pax.poslink.api.model

data class PosLinkGetPinBlockResponse(
    val pinBlock: String,
    val ksn: String,
    override val resultCode: String,
    override val resultTxt: String,
) : PosLinkLoggableResponse
