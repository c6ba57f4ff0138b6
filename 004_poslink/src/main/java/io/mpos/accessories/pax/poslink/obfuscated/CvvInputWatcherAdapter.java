/*
 * Passes POSLink's secure-entry notifications to PosLinkMotoSecureInputWatcher: each masked
 * character added or deleted triggers the matching call, which takes no arguments, so the watcher
 * only learns that the count changed.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.fullIntegration.InputAccount;

import io.mpos.accessories.pax.poslink.api.PosLinkMotoSecureInputWatcher;

public final class CvvInputWatcherAdapter implements InputAccount.EnterSecurityCallBack {
    public final PosLinkMotoSecureInputWatcher watcher;
    public final void onAddedSecurityCharacter() {
        this.watcher.onAddedSecurityCharacter();
    }
    public final void onDeletedSecurityCharacter() {
        this.watcher.onDeletedSecurityCharacter();
    }

    public CvvInputWatcherAdapter(PosLinkMotoSecureInputWatcher watcher) {
        this.watcher = watcher;
    }
}
