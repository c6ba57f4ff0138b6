/*
 * Receives PIN keypad events relayed by the PaxPinEntryProxy implementations.
 */
package io.mpos.accessories.pax.poslink.api

interface PaxPinEntryCallback {
    fun onAddedPinCharacter()
    fun onClearPin()
    fun onTouchPINPad()
}
