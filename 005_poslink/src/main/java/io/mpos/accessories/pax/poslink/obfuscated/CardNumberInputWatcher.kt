/*
 * Relays card-number secure-field keystroke events to a PosLinkMotoSecureInputWatcher. The events
 * carry no characters, only that one was added or deleted, so the watcher can track length alone.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.fullIntegration.InputAccount
import io.mpos.accessories.pax.poslink.api.PosLinkMotoSecureInputWatcher

/**
 * Adapter that converts POSLink [EnterSecurityCallBack] into [PosLinkMotoSecureInputWatcher].
 */
class CardNumberInputWatcher(private val inputWatcher: PosLinkMotoSecureInputWatcher) :
    InputAccount.EnterSecurityCallBack {

    override fun onAddedSecurityCharacter() {
        inputWatcher.onAddedSecurityCharacter()
    }

    override fun onDeletedSecurityCharacter() {
        inputWatcher.onDeletedSecurityCharacter()
    }
}
