/*
 * Secure field styling: a string stroke color, plus integer stroke width, corner radius and
 * paddings.
 */
package io.mpos.accessories.pax.poslink.api.model

data class PosLinkSecureFieldUiConfiguration(
    val strokeColor: String,
    val strokeWidth: Int,
    val cornerRadius: Int,
    val paddingLeft: Int,
    val paddingRight: Int,
    val paddingTop: Int,
    val paddingBottom: Int,
)
