/*
 * Groups the sred, ksn and masked PAN strings; it has no result fields.
 */
package io.mpos.accessories.pax.poslink.api.model

data class PosLinkMotoCardDetails(
    val sred: String,
    val ksn: String,
    val maskedPan: String,
)
