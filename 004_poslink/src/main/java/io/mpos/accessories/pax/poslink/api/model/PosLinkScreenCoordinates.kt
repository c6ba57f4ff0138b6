/*
 * A screen rectangle given as x, y, width and height integers, unchecked.
 */
package io.mpos.accessories.pax.poslink.api.model

data class PosLinkScreenCoordinates(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
