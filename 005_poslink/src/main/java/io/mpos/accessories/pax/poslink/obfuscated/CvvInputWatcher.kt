/*
 * Relays CVV secure-field keystroke events to a PosLinkMotoSecureInputWatcher. Each event says
 * only that one character was added or deleted, never which one.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.fullIntegration.InputAccount
import io.mpos.accessories.pax.poslink.api.PosLinkMotoSecureInputWatcher

/**
 * Adapter that converts POSLink [EnterSecurityCallBack] into [PosLinkMotoSecureInputWatcher].
 */
class CvvInputWatcher(private val inputWatcher: PosLinkMotoSecureInputWatcher) :
    InputAccount.EnterSecurityCallBack {

    override fun onAddedSecurityCharacter() {
        inputWatcher.onAddedSecurityCharacter()
    }

    override fun onDeletedSecurityCharacter() {
        inputWatcher.onDeletedSecurityCharacter()
    }
}
