/*
 * Receives a single notice when the PIN entry stage begins.
 */
package io.mpos.accessories.pax.poslink.api

interface PosLinkEnterPinCallback {
    fun onEnterPinStart()
}
