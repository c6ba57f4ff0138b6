/*
 * Holds EBT card data: sred and ksn strings plus a masked PAN.
 */
package io.mpos.accessories.pax.poslink.api.model

data class PosLinkEbtCardDetails(
        val sred: String,
        val ksn: String,
        val maskedPan: String
)
