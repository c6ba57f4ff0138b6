/*
 * Declares the nullable result code and text that the loggable response classes override.
 */
package io.mpos.accessories.pax.poslink.api.model

interface PosLinkLoggableResponse {
    val resultCode: String?
    val resultTxt: String?
}
