/*
 * Relays secure-entry keystroke events from the terminal's input area to a
 * PosLinkMotoSecureInputWatcher, one call per added or deleted character. Only the fact of a
 * change is passed on, never the character itself, so the watcher can track a count but not the
 * content.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.InputAccount;

import io.mpos.accessories.pax.poslink.api.PosLinkMotoSecureInputWatcher;

import org.jetbrains.annotations.NotNull;

public final class InputAreaCallback implements InputAccount.EnterSecurityCallBack {
    public final PosLinkMotoSecureInputWatcher watcher;

    public InputAreaCallback(@NotNull PosLinkMotoSecureInputWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onAddedSecurityCharacter() {
        watcher.onAddedSecurityCharacter();
    }

    @Override
    public void onDeletedSecurityCharacter() {
        watcher.onDeletedSecurityCharacter();
    }
}
