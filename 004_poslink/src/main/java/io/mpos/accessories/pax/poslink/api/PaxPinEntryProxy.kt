/*
 * Starts PIN entry; library failures arrive as code and text.
 */
package io.mpos.accessories.pax.poslink.api

interface PaxPinEntryProxy {

    fun handleInputPinStart(pinEntryCallback: PaxPinEntryCallback, onFailure: (String, String) -> Unit)
}
